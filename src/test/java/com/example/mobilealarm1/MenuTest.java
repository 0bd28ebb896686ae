/*
 * Walks the settings menu through a fixed chain of screens and back to the overview. It then
 * checks that Minimize and Back finish the main screen while the sync service keeps running. Exit
 * asks for confirmation: No keeps the app, and Yes stops all three services. Each menu step must
 * finish the current screen before App.follow takes the next one.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.settings.SettingsFilter;
import com.example.mobilealarm1.gui.settings.SettingsLocation;
import com.example.mobilealarm1.gui.settings.SettingsLog;
import com.example.mobilealarm1.gui.settings.SettingsLogin;
import com.example.mobilealarm1.gui.settings.SettingsNotification;
import com.example.mobilealarm1.gui.settings.SettingsOverview;
import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.services.SrvPostInfo;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import alarmserver.AlarmServer;

/** Minimize, Back and Exit from the overview; the settings menu on each settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void minimizeBackExitAndSettingsMenu() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);

		// The settings menu leads from screen to screen and back to the overview
		App.select(mMain, R.id.main_menu_item_settings_database);
		Activity mScreen = App.follow(mMain);
		// Each row pairs the screen expected now with the item to select on it, and the next row
		// names where that item must lead. Traced: database from main gives SettingsOverview, then
		// alarming gives SettingsNotification, log gives SettingsLog, filter gives SettingsFilter,
		// login gives SettingsLogin, database gives SettingsOverview again, and main ends the
		// walk.
		Object[][] mSteps = {
				{ SettingsOverview.class, R.id.settings_alarming_menu_item_settings_alarming },
				{ SettingsNotification.class, R.id.settings_alarming_menu_item_settings_log },
				{ SettingsLog.class, R.id.settings_alarming_menu_item_settings_filter },
				{ SettingsFilter.class, R.id.settings_alarming_menu_item_settings_login },
				{ SettingsLogin.class, R.id.settings_alarming_menu_item_settings_database },
				{ SettingsOverview.class, R.id.settings_alarming_menu_item_main } };
		for (Object[] mStep : mSteps) {
			assertEquals(mStep[0], mScreen.getClass());
			// select must report the item as handled and the screen must be finishing, so an item
			// that opens a screen on top of the old one fails here.
			assertTrue(App.select(mScreen, (Integer) mStep[1]));
			assertTrue(mScreen.isFinishing());
			mScreen = App.follow(mScreen);
		}
		// The last item's target is checked after the loop, since the table only names the screens
		// it leaves.
		assertTrue(mScreen instanceof MainActivity);
		App.select(mScreen, R.id.main_menu_item_settings_location);
		Activity mLocation = App.follow(mScreen);
		assertTrue(mLocation instanceof SettingsLocation);
		App.select(mLocation, R.id.settings_alarming_menu_item_main);
		mMain = App.follow(mLocation);

		// Minimize and Back finish the screen, the services keep running
		App.goOnline(mMain);
		App.select(mMain, R.id.main_menu_item_minimize);
		assertTrue(mMain.isFinishing());
		// Minimize finished the activity, so a fresh one is launched before Back is tried.
		mMain = App.launch();
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mMain.isFinishing());
		assertTrue(SrvUpdateDatabase_Sync.isRunning());

		// Exit asks first; No keeps the app, Yes stops the services
		mMain = App.launch();
		App.select(mMain, R.id.main_menu_item_exit);
		AlertDialog mDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button is No; the dialog is then polled until it closes before the activity
		// is checked.
		mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.waitFor("dialog closed", () -> !mDialog.isShowing());
		assertFalse(mMain.isFinishing());
		App.select(mMain, R.id.main_menu_item_exit);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The lambda needs an effectively final variable and mMain is reassigned above, hence the
		// copy.
		final Activity mExited = mMain;
		App.waitFor("exit", () -> mExited.isFinishing());
		// The services are polled until stopped rather than asserted at once after Yes.
		App.waitFor("services stopped", () -> !SrvUpdateDatabase_Sync.isRunning() && !SrvPostAcknowledge.isRunning() && !SrvPostInfo.isRunning());
		App.stopAll();
		mServer.stop();
	}
}
