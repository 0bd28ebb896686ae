/*
 * Checks the details screen for one alarm. Tapping the TANK1.LEVEL name in the overview opens
 * MainActivity_Detailed. The test checks its texts and the stored event time, then the graphic
 * address loaded into the web view and sent by the jump button. Then the acknowledge button, and
 * finally the two ways back to the overview: the menu item and the Back key.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.main.MainActivity_Detailed;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** Tapping an item name shows its details and the related graphic from the server. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	@Test
	public void itemNameOpensDetailsWithGraphic() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.goOnline(mMain);
		App.waitForRows(4);

		// Tapping the item name, and not the whole row, starts the details activity.
		App.row(3).findViewById(R.id.Main_MobileLayout_ItemName).performClick();
		final Activity mDetails = App.follow(mMain);
		assertTrue(mDetails instanceof MainActivity_Detailed);
		assertEquals("TANK1.LEVEL", ((TextView) mDetails.findViewById(R.id.Main_Detailed_ItemName_Dinamic_TextView)).getText().toString());
		assertEquals("HIGH HIGH", ((TextView) mDetails.findViewById(R.id.Main_Detailed_ItemStatus_Dinamic_TextView)).getText().toString());
		assertTrue(((TextView) mDetails.findViewById(R.id.Main_Detailed_EventTime_Dinamic_TextView)).getText().toString().matches(".*\\d\\d:\\d\\d:\\d\\d"));
		// The stored alarm time, a millisecond count, in a given format
		Event mEvent = MainActivity.getDatabaseEvents(eDss.CURRENT).getEvent(MainActivity_Detailed.cKey);
		// The alarms are raised while the test runs, so the stored time falls on today's date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), mEvent.getTime_String("yyyy-MM-dd"));

		// The jump button is enabled only after the related graphic has been fetched from the
		// server, so the test waits for it.
		App.waitFor("jump button", () -> mDetails.findViewById(R.id.Main_Detailed_JumpToGraphic_Button).isEnabled());
		// The expected address combines the server address, the graphic page and the stored user
		// key as the UserKey query parameter.
		String mAddress = "http://127.0.0.1:" + mServer.getPort() + "/Tank1.html?UserKey=" + PersistentData.get(ePersistentDataKey.Settings_Login_UserKey, ePersistentDataType.String);
		assertEquals(mAddress, shadowOf((WebView) mDetails.findViewById(R.id.Main_Detailed_webView1)).getLastLoadedUrl());
		mDetails.findViewById(R.id.Main_Detailed_JumpToGraphic_Button).performClick();
		// The jump starts an ACTION_VIEW intent whose data is exactly the address loaded in the
		// web view.
		Intent mJump = shadowOf(mDetails).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mJump.getAction());
		assertEquals(mAddress, mJump.getData().toString());

		mDetails.findViewById(R.id.Main_Detailed_Acknowledge_Button).performClick();
		// Acknowledging disables the button and records a request under the same key, before any
		// server answer.
		assertFalse(mDetails.findViewById(R.id.Main_Detailed_Acknowledge_Button).isEnabled());
		assertTrue(MainActivity.getDatabaseAcknowledgeRequest().isAcknowledgeRequested(MainActivity_Detailed.cKey));

		// The menu and Back return to the overview
		assertTrue(App.select(mDetails, R.id.main_detailed_menu_item_main));
		assertTrue(mDetails.isFinishing());
		mMain = App.follow(mDetails);
		assertTrue(mMain instanceof MainActivity);
		App.row(3).findViewById(R.id.Main_MobileLayout_ItemName).performClick();
		Activity mAgain = App.follow(mMain);
		// The Back key also finishes the screen and starts the overview, as the following check
		// shows.
		mAgain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(App.follow(mAgain) instanceof MainActivity);
		App.stopAll();
		mServer.stop();
	}
}
