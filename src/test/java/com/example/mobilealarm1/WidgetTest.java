/*
 * Signs in, goes online and follows the widget's text through the sync. It checks the count of
 * four alarms, the tap's intent, and the marks shown after the server stops and after the sync
 * service is stopped. The server stops first, so the network error shows before the sync ends.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import alarmserver.AlarmServer;

/** The "Alarms" widget shows the count, "*!*" on a network error, "***" when sync stops; a tap opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetTest {

	@Test
	public void widgetFollowsTheSync() throws Exception {
		WidgetHost.install();
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.goOnline(mMain);
		App.waitFor("count on the widget", () -> "4".equals(WidgetHost.text()));

		// Clicking the inflated text view is expected to fire the tap intent, which Robolectric
		// records as the next started activity.
		WidgetHost.view().findViewById(R.id.widget_textView1).performClick();
		Intent mIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mIntent.getComponent().getClassName());

		mServer.stop();
		App.waitFor("network error on the widget", () -> "*!*".equals(WidgetHost.text()));
		SrvUpdateDatabase_Sync.stop();
		App.waitFor("sync stopped on the widget", () -> "***".equals(WidgetHost.text()));
		App.stopAll();
	}
}
