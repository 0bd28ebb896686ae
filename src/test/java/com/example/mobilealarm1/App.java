/*
 * Test helpers that act as the phone for Robolectric tests. They launch MainActivity, follow each
 * started activity or service by building it from the recorded intent, and sign in to the test
 * AlarmServer. waitFor drives everything asynchronous by idling the main looper and polling a
 * condition. The order is launch, signIn, goOnline, then waitForRows and row to read the list,
 * with stopAll at the end. watchCursors must be called before leakedCursors, which reports what
 * the StrictMode listener has collected since then.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.SqliteObjectLeakedViolation;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.services.SrvPostInfo;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;

import alarmserver.AlarmServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the phone's part for the tests: launches, follows started activities and services, idles
 * the main looper and takes pictures.
 */
public final class App {

	public static Activity launch() {
		Intent mIntent = new Intent(Intent.ACTION_MAIN);
		mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Builds MainActivity with the same intent the home-screen launcher sends and takes it
		// through the whole create, start and resume sequence.
		return Robolectric.buildActivity(MainActivity.class, mIntent).setup().get();
	}

	/** Starts the activity the given one asked for last. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the shadow's record. Calling follow again
		// therefore takes the next started activity, and the assertion fails when none is left.
		Intent mIntent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from, mIntent != null);
		// The class to build is loaded by name from the intent's component, so follow works for
		// any activity of the app.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(mIntent.getComponent().getClassName()), mIntent).setup().get();
	}

	/** Runs every service the app asked to start. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Application mApp = RuntimeEnvironment.getApplication();
		// Drains the queue of started services one intent at a time, so services started while an
		// earlier one runs are also picked up.
		for (Intent mIntent = shadowOf(mApp).getNextStartedService(); mIntent != null; mIntent = shadowOf(mApp).getNextStartedService()) {
			// Each service is created and given one start command with flags 0 and start id 1, and
			// this runs on the test thread.
			Robolectric.buildService((Class<? extends Service>) Class.forName(mIntent.getComponent().getClassName()), mIntent).create().startCommand(0, 1);
		}
	}

	/** Idles the main looper until the condition holds, at most 30 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long mEnd = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs the tasks posted to the main thread, so updates posted by background
			// threads reach the views before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The condition is checked once more after the deadline before the assertion fails, so
			// a slow final step is still seen.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < mEnd);
			// The pause gives the app's background threads time to progress between polls.
			Thread.sleep(50);
		}
	}

	/** True when a toast starting with the text was shown. */
	public static boolean toasted(String start) {
		for (android.widget.Toast mToast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast's text is read from the shadow's "text" field by reflection. A null text
			// becomes the string "null" and never matches a real prefix.
			if (String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(mToast), "text")).startsWith(start)) return true;
		}
		return false;
	}

	public static void screenshot(Activity activity, String file) throws Exception {
		View mView = activity.getWindow().getDecorView();
		int mWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int mHeight = activity.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out at the display size before drawing, so the
		// bitmap gets a full layout at the screen's dimensions.
		mView.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
		mView.layout(0, 0, mWidth, mHeight);
		Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mView.draw(new android.graphics.Canvas(mBitmap));
		try (FileOutputStream mOut = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mOut);
		}
	}

	public static AlarmServer server() throws Exception {
		return new AlarmServer(0, Paths.get("stubs/alarmserver/users.txt"), Paths.get("stubs/alarmserver/alarms.txt"));
	}

	/** Types into the sign-in form and presses Sign in. */
	public static void fillSignIn(Activity signIn, String user, String password, String server) {
		((EditText) signIn.findViewById(R.id.Settings_Login_UserName_EditText)).setText(user);
		((EditText) signIn.findViewById(R.id.Settings_Login_Password_EditText)).setText(password);
		((EditText) signIn.findViewById(R.id.Settings_Login_ServerAdress_EditText)).setText(server);
		// The click comes after all three fields are set, because signing in reads them.
		signIn.findViewById(R.id.Settings_Login_SignIn_Button).performClick();
	}

	/** Fresh start, signs in as operator and returns the overview that sign-in reopens. */
	public static Activity signIn(AlarmServer server) throws Exception {
		// Launching the app leads to the sign-in activity, which is the first activity started
		// after launch.
		final Activity mSignIn = follow(launch());
		fillSignIn(mSignIn, "operator", "secret", "127.0.0.1:" + server.getPort());
		// The sign-in screen finishes only after the server has accepted the login, and that
		// happens off the test thread.
		waitFor("sign-in", () -> mSignIn.isFinishing());
		// The activity started by the sign-in screen as it finished is the overview.
		return follow(mSignIn);
	}

	/** The activity's options menu, built from its own onCreateOptionsMenu. */
	public static Menu menu(Activity activity) {
		// A PopupMenu supplies an empty Menu without needing an action bar, and the activity then
		// fills it with its own items.
		Menu mMenu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(mMenu);
		return mMenu;
	}

	public static boolean select(Activity activity, int id) {
		// Returns whatever the activity's handler returns for the item with this id.
		return activity.onOptionsItemSelected(menu(activity).findItem(id));
	}

	/** Main menu item 0, then the services the app asked for are run. */
	public static void goOnline(Activity main) throws Exception {
		// The first menu item toggles online mode, and the services this requests are then run by
		// hand.
		select(main, R.id.main_menu_item_switchToOnlineOrOffline);
		runServices();
		waitFor("sync running", () -> SrvUpdateDatabase_Sync.isRunning());
	}

	/** Waits until the overview list shows the given number of rows. */
	public static void waitForRows(final int rows) throws Exception {
		// The adapter is null until the first load, so the count is read only after that check.
		waitFor(rows + " rows", () -> MainActivity.cListView.getAdapter() != null && MainActivity.cListView.getAdapter().getCount() == rows);
	}

	public static View row(int position) {
		// Passing no view to reuse makes the adapter inflate and bind a new row each time, so a
		// row view taken earlier does not follow later data changes.
		return MainActivity.cListView.getAdapter().getView(position, null, MainActivity.cListView);
	}

	/**
	 * Synchronized because the StrictMode listener may add entries from the thread that reports
	 * the leak, while the test thread reads the list.
	 */
	private static final List<String> cLeakedCursors = Collections.synchronizedList(new ArrayList<String>());

	/** From now on StrictMode reports each cursor that is collected without having been closed. */
	public static void watchCursors() {
		// The Runnable::run executor calls the listener directly on the reporting thread. Only
		// leaked-SQLite violations are recorded, by their messages.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, mViolation -> {
			if (mViolation instanceof SqliteObjectLeakedViolation) cLeakedCursors.add(mViolation.getMessage());
		}).build());
	}

	/** The cursors dropped without close since watchCursors, after collecting what is dropped. */
	public static String leakedCursors() throws InterruptedException {
		// Five rounds of collection, finalization and a short pause give leaked cursors the chance
		// to be finalized and reported before the list is read.
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
		// Returns "[]" when no cursor was reported.
		return cLeakedCursors.toString();
	}

	public static void stopAll() {
		SrvUpdateDatabase_Sync.stop();
		SrvPostAcknowledge.stop();
		SrvPostInfo.stop();
		// The GUI background thread exists only after the overview has started it, hence the null
		// check.
		if (MainActivity.cBackgroundThread_GUI != null) MainActivity.cBackgroundThread_GUI.stop();
	}
}
