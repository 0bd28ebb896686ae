package com.example.mobilealarm1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.example.mobilealarm1.gui.main.MainActivity;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the phone's part for the tests: launches, follows started activities and services, idles
 * the main looper and takes pictures.
 */
public final class App {

	public static Activity launch() {
		Intent mIntent = new Intent(Intent.ACTION_MAIN);
		mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, mIntent).setup().get();
	}

	/** Starts the activity the given one asked for last. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws Exception {
		Intent mIntent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from, mIntent != null);
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(mIntent.getComponent().getClassName()), mIntent).setup().get();
	}

	/** Runs every service the app asked to start. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Application mApp = RuntimeEnvironment.getApplication();
		for (Intent mIntent = shadowOf(mApp).getNextStartedService(); mIntent != null; mIntent = shadowOf(mApp).getNextStartedService()) {
			Robolectric.buildService((Class<? extends Service>) Class.forName(mIntent.getComponent().getClassName()), mIntent).create().startCommand(0, 1);
		}
	}

	/** Idles the main looper until the condition holds, at most 30 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long mEnd = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < mEnd);
			Thread.sleep(50);
		}
	}

	public static void screenshot(Activity activity, String file) throws Exception {
		View mView = activity.getWindow().getDecorView();
		int mWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int mHeight = activity.getResources().getDisplayMetrics().heightPixels;
		mView.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
		mView.layout(0, 0, mWidth, mHeight);
		Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mView.draw(new android.graphics.Canvas(mBitmap));
		try (FileOutputStream mOut = new FileOutputStream(file)) {
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mOut);
		}
	}
}
