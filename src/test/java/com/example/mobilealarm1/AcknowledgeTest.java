/*
 * Checks acknowledging an alarm from the list. First, the rules of the SrvPostAcknowledge error
 * queue are tested on their own. Then the test signs in to a local AlarmServer and goes online. It
 * ticks the TANK1.LEVEL row and follows that row through the pending and synced states. Finally,
 * it makes the server answer with an error to check the toast.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import com.example.mobilealarm1.services.SrvPostAcknowledge;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** Ticking an alarm in the list acknowledges it on the server; the next sync shows it checked. */
@RunWith(RobolectricTestRunner.class)
public class AcknowledgeTest {

	/**
	 * Shared with FilterTest and InfoTest, which find the same checkbox in a row view.
	 */
	static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.Main_MobileLayout_Acknowledged);
	}

	@Test
	public void tickedAlarmIsAcknowledged() throws Exception {
		// A repeated error is queued once, an error without a message too
		SrvPostAcknowledge.addErrorList("A");
		SrvPostAcknowledge.addErrorList(null);
		SrvPostAcknowledge.addErrorList("B");
		SrvPostAcknowledge.addErrorList("B");
		// The queue keeps insertion order and drops the second "B", while the null entry is kept
		// as its own item.
		assertEquals(Arrays.asList("A", null, "B"), SrvPostAcknowledge.getErrorList());
		// Clears the queue so that the entries added here are not mixed into the error the server
		// reply produces later.
		SrvPostAcknowledge.getErrorList().clear();

		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.goOnline(mMain);
		App.waitForRows(4);

		// Row 3 holds TANK1.LEVEL, as the check further down shows.
		CheckBox mBox = box(App.row(3));
		mBox.performClick();
		// The click disables the box at once, before any answer from the server.
		assertFalse(mBox.isEnabled());
		// Pending: the row is bound with a green box until the server's answer is synced
		assertEquals(Color.rgb(153, 255, 153), CurrentAlarmsTest.background(box(App.row(3))));

		// The row is fetched again on every check, because App.row builds a fresh view from the
		// adapter's current data.
		App.waitFor("acknowledged row", () -> box(App.row(3)).isChecked());
		assertFalse(box(App.row(3)).isEnabled());
		assertEquals("TANK1.LEVEL", CurrentAlarmsTest.text(App.row(3), R.id.Main_MobileLayout_ItemName));
		assertEquals(Color.rgb(255, 224, 224), CurrentAlarmsTest.background(App.row(3).findViewById(R.id.Main_MobileLayout_ItemName)));

		// A server message with '*' is queued as an error and toasted
		SrvPostAcknowledge.sendKey("NO.SUCH.ITEM", "");
		App.waitFor("error toast", () -> App.toasted("Service2 error"));
		App.stopAll();
		mServer.stop();
	}
}
