/*
 * Checks the historical overview. The test switches to it in the database settings, goes online
 * and waits for the stored history. It checks that a new server event is appended at the top.
 * After clearing the static latest-event stamp, a restarted sync must seed the stamp from the
 * database and fetch nothing twice. Then keepLatest trims the table, and clearing the data makes
 * the next sync fetch the whole history again.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.settings.SettingsOverview;
import com.example.mobilealarm1.gui.threads.BackgroundThread_GUI;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.eDss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** The historical overview fetches the events after the newest stored stamp and appends them. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalEventsTest {

	@Test
	public void historicalEventsAreAppended() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.select(mMain, R.id.main_menu_item_settings_database);
		Activity mSettings = App.follow(mMain);
		assertTrue(mSettings instanceof SettingsOverview);
		// Choosing the historical radio button and pressing Back makes the overview show the
		// historical list.
		mSettings.findViewById(R.id.SettingsOverview_HistoricalAlarm_RadioButton).performClick();
		mSettings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain = App.follow(mSettings);
		assertEquals("Historical Overview", ((TextView) mMain.findViewById(R.id.Main_OverviewName_textView)).getText().toString());

		App.watchCursors();
		App.goOnline(mMain);
		// The history holds five events at this point.
		App.waitForRows(5);
		// The new event becomes row 0 and the oldest "HIGH HIGH" event moves to row 5 of six.
		mServer.addAlarm("TANK1.LEVEL;NORMAL;1");
		App.waitForRows(6);
		assertEquals("NORMAL", CurrentAlarmsTest.text(App.row(0), R.id.Main_MobileLayout_AlarmText));
		assertEquals("HIGH HIGH", CurrentAlarmsTest.text(App.row(5), R.id.Main_MobileLayout_AlarmText));

		// A new process seeds the stamp from the newest stored event: nothing is fetched twice
		App.select(mMain, R.id.main_menu_item_switchToOnlineOrOffline);
		App.waitFor("sync stopped", () -> !SrvUpdateDatabase_Sync.isRunning());
		// Clearing the static stamp acts like a fresh process, so the sync has to take the stamp
		// from the newest stored event.
		SrvUpdateDatabase_Sync.cLatestHistoricalEvent = null;
		mServer.addAlarm("PUMP3.PRESSURE;NORMAL;3");
		App.goOnline(mMain);
		// The count is 6 plus the one new event, which shows that nothing already stored was
		// fetched again.
		App.waitForRows(7);

		// Only the newest rows are kept; no cursor was left open
		MainActivity.getDatabaseEvents(eDss.HISTORICAL).keepLatest(2);
		assertEquals("[]", App.leakedCursors());
		Cursor mCursor = MainActivity.getDatabaseEvents(eDss.HISTORICAL).fetchAll(true);
		assertEquals(2, mCursor.getCount());
		mCursor.moveToFirst();
		// The newest row comes first, and its column 8 holds the item name.
		assertEquals("PUMP3.PRESSURE", mCursor.getString(8));
		App.stopAll();

		// Clear data fetches the history again from its first event
		App.waitFor("sync stopped", () -> !SrvUpdateDatabase_Sync.isRunning() && !BackgroundThread_GUI.isRunning());
		App.select(mMain, R.id.main_menu_item_settings_database);
		mSettings = App.follow(mMain);
		mSettings.findViewById(R.id.SettingsOverview_ClearData_Button).performClick();
		mSettings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.follow(mSettings);
		// The services requested after returning to the overview are run by hand.
		App.runServices();
		// With the table empty, the sync starts again from the first event and the full seven rows
		// come back, with the oldest at the bottom.
		App.waitForRows(7);
		assertEquals("HIGH HIGH", CurrentAlarmsTest.text(App.row(6), R.id.Main_MobileLayout_AlarmText));
		App.stopAll();
		mServer.stop();
	}
}
