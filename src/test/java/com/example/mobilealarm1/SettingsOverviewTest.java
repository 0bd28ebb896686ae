/*
 * Syncs four rows and goes offline, then changes the overview settings. The time format is stored
 * as typed and checked with the Validate button, the mobile layout is chosen and the data is
 * cleared. Finally the app is relaunched online, and a row must show its time in the new format.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.eOverviewLayout;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** Overview settings store the time format, the layout and clear the data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsOverviewTest {

	@Test
	public void overviewSettingsAreStored() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.goOnline(mMain);
		App.waitForRows(4);
		// The switch item turns the sync off, and waiting until it stops keeps a running sync from
		// adding rows after Clear data and spoiling the zero count.
		App.select(mMain, R.id.main_menu_item_switchToOnlineOrOffline);
		App.waitFor("sync stopped", () -> !SrvUpdateDatabase_Sync.isRunning());

		App.select(mMain, R.id.main_menu_item_settings_database);
		Activity mSettings = App.follow(mMain);
		assertTrue(((RadioButton) mSettings.findViewById(R.id.SettingsOverview_CurrentAlarm_RadioButton)).isChecked());
		assertTrue(((RadioButton) mSettings.findViewById(R.id.SettingsOverview_AutomaticLayout_RadioButton)).isChecked());
		EditText mFormat = (EditText) mSettings.findViewById(R.id.SettingsOverview_TimeFormatting_EditText);
		TextView mShown = (TextView) mSettings.findViewById(R.id.SettingsOverview_FormatterValidator_TextView);
		// HH:mm:ss is the format shown before any change.
		assertEquals("HH:mm:ss", mFormat.getText().toString());

		// Typed text is checked and stored without a key event or Validate
		mFormat.setText("HH:mm");
		assertEquals("HH:mm", PersistentData.get(ePersistentDataKey.Settings_Overview_TimeFormatter, ePersistentDataType.String));
		mSettings.findViewById(R.id.SettingsOverview_TimeFormattingValidator_Button).performClick();
		// The button shows a time formatted with the typed pattern, e.g. 09:41 for HH:mm, so only
		// two digits, a colon and two digits are matched.
		assertTrue(mShown.getText().toString().matches("\\d\\d:\\d\\d"));
		// An invalid pattern shows "Error", and the stored value stays at the last valid one,
		// HH:mm.
		mFormat.setText("HH:qq");
		mSettings.findViewById(R.id.SettingsOverview_TimeFormattingValidator_Button).performClick();
		assertEquals("Error", mShown.getText().toString());
		assertEquals("HH:mm", PersistentData.get(ePersistentDataKey.Settings_Overview_TimeFormatter, ePersistentDataType.String));

		mSettings.findViewById(R.id.SettingsOverview_MobileLayout_RadioButton).performClick();
		assertEquals(eOverviewLayout.Mobile, PersistentData.getOverviewLayout());

		mSettings.findViewById(R.id.SettingsOverview_ClearData_Button).performClick();
		// fetchAll(true) on the current events table must find no rows after Clear data.
		assertEquals(0, MainActivity.getDatabaseEvents(eDss.CURRENT).fetchAll(true).getCount());
		assertTrue(App.toasted("Deleted"));

		// The overview takes the new format and layout
		App.select(mSettings, R.id.settings_alarming_menu_item_main);
		App.follow(mSettings);
		// App.follow's result is not kept; a new MainActivity is launched and put online to refill
		// the rows.
		App.goOnline(App.launch());
		App.waitForRows(4);
		// Row 3 is the fourth row; with the mobile layout its time field must show the HH:mm
		// format.
		assertTrue(CurrentAlarmsTest.text(App.row(3), R.id.Main_MobileLayout_Time).matches("\\d\\d:\\d\\d"));
		App.stopAll();
		mServer.stop();
	}
}
