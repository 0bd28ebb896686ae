/*
 * Stores notification choices from the settings screen, then goes online and follows their effects
 * in three places: the widget captured by WidgetHost, the notification with id 0, and the
 * vibrator. It then lowers MainActivity.cAPI to 14 and adds a fifth alarm, so a second
 * notification with id 1 comes through the other path. App.watchCursors is called before going
 * online, and App.leakedCursors is checked at the end, so cursors opened during the sync are
 * covered.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.settings.SettingsNotification;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import alarmserver.AlarmServer;

/**
 * The notification settings and the alerts they set up: sound, vibration and the widget's
 * not-acknowledged count, then the notification on new alarms through both API paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class NotificationSettingsTest {

	@Test
	public void chosenAlertsFollowNewAlarms() throws Exception {
		// The provider is installed first, so that it is in place before the app starts pushing
		// widget views.
		WidgetHost.install();
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.select(mMain, R.id.main_menu_item_settings_notification);
		Activity mSettings = App.follow(mMain);
		assertTrue(mSettings instanceof SettingsNotification);
		CheckBox mNotification = (CheckBox) mSettings.findViewById(R.id.SettingsAlarming_Notification_CheckBox);
		// Notification starts checked and cannot be unchecked, and All alarms is the starting
		// choice.
		assertTrue(mNotification.isChecked() && !mNotification.isEnabled());
		assertTrue(((RadioButton) mSettings.findViewById(R.id.SettingsAlarming_AllAlarms_RadioButton)).isChecked());

		// Choosing Not acknowledged turns All alarms off, as the asserts show; Sound and Vibrating
		// start unchecked, so one click turns each on.
		mSettings.findViewById(R.id.SettingsAlarming_NotAcknowledgeAlarms_RadioButton).performClick();
		mSettings.findViewById(R.id.SettingsAlarming_Sound_CheckBox).performClick();
		mSettings.findViewById(R.id.SettingsAlarming_Vibrating_CheckBox).performClick();
		assertTrue((Boolean) PersistentData.get(ePersistentDataKey.Settings_Notification_NotAck, ePersistentDataType.Boolean));
		assertFalse((Boolean) PersistentData.get(ePersistentDataKey.Settings_Notification_AllAlarms, ePersistentDataType.Boolean));
		assertTrue((Boolean) PersistentData.get(ePersistentDataKey.Settings_Notification_Sound, ePersistentDataType.Boolean));
		assertTrue((Boolean) PersistentData.get(ePersistentDataKey.Settings_Notification_Vibrating, ePersistentDataType.Boolean));

		mSettings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain = App.follow(mSettings);
		// cAPI is the static the notification code reads as the API level; 16 takes the path other
		// than the NotificationCompat one used for 14 and 15.
		MainActivity.cAPI = 16;
		App.watchCursors();
		App.goOnline(mMain);
		// With Not acknowledged chosen, the widget count for the four starting alarms is expected
		// as "+4", where WidgetTest expects plain "4".
		App.waitFor("not acknowledged count", () -> "+4".equals(WidgetHost.text()));

		NotificationManager mManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// getNotification(0) stays null until something is posted with id 0, so it is polled.
		App.waitFor("notification", () -> shadowOf(mManager).getNotification(0) != null);
		Notification mNotice = shadowOf(mManager).getNotification(0);
		assertEquals("New events !", shadowOf(mNotice).getContentTitle().toString());
		// " Total: 4" matches the widget count above.
		assertEquals(" Total: 4", shadowOf(mNotice).getContentText().toString());
		// Sound was turned on, so the notification must carry one.
		assertNotNull(mNotice.sound);

		// The change of count asked for a vibration
		App.waitFor("vibrate service", () -> { App.runServices(); return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 500; });

		// API 14 and 15 take the NotificationCompat path
		MainActivity.cAPI = 14;
		// Id 1 must be unused before the new alarm, so the later non-null result comes from it.
		assertNull(shadowOf(mManager).getNotification(1));
		// A new item in HIGH state makes the server record an ALARM event that is not
		// acknowledged, so the total goes from 4 to 5.
		mServer.addAlarm("MIXER4.SPEED;HIGH;2;Mixer.html");
		App.waitFor("compat notification", () -> shadowOf(mManager).getNotification(1) != null);
		assertEquals(" Total: 5", shadowOf(shadowOf(mManager).getNotification(1)).getContentText().toString());
		// The empty list means every cursor opened since watchCursors has been closed.
		assertEquals("[]", App.leakedCursors());
		App.stopAll();
		mServer.stop();
	}
}
