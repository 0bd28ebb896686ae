/*
 * Runs the main online scenario against a local AlarmServer. The test signs in, goes online and
 * waits for the sync to fill the list. It then checks how rows are rendered and that a refresh
 * closes the cursor it replaces. It also checks that a new server alarm is added, that a stopped
 * server brings the offline icon and an error toast, and that switching offline stops the services
 * without leaking cursors. Last, it parses an event document directly to check how element names
 * in different letter case are read. background and text are helpers that other tests reuse.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.communication.sax.mainPage.EventXMLHandler;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.threads.BackgroundThread_GUI;
import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.services.SrvPostInfo;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.io.StringReader;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import alarmserver.AlarmServer;

/** Going online, the current alarms synced from the server into the list, and going offline. */
@RunWith(RobolectricTestRunner.class)
public class CurrentAlarmsTest {

	static int background(View view) {
		// Only works for views whose background is a ColorDrawable. Any other background throws
		// ClassCastException.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void onlineSyncsCurrentAlarmsIntoTheList() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		// Before going online, the first menu item offers the switch to online mode.
		assertEquals("Online", App.menu(mMain).getItem(0).getTitle().toString());
		// Cursor watching starts before the sync, so every cursor opened from here on counts in
		// the final leak check.
		App.watchCursors();

		App.goOnline(mMain);
		App.waitFor("services", () -> BackgroundThread_GUI.isRunning() && SrvPostInfo.isRunning() && SrvPostAcknowledge.isRunning());
		assertEquals("Offline", App.menu(mMain).getItem(0).getTitle().toString());

		// Four items in alarm or not acknowledged, newest row first
		App.waitForRows(4);
		App.waitFor("online icon", () -> mMain.findViewById(R.id.Main_Online_imageView).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, mMain.findViewById(R.id.Main_Offline_imageView).getVisibility());

		View mRow = App.row(1);
		assertEquals("BOILER2.TEMPERATURE", text(mRow, R.id.Main_MobileLayout_ItemName));
		assertEquals("NORMAL", text(mRow, R.id.Main_MobileLayout_AlarmText));
		// An item back to NORMAL is drawn with green item-name text.
		assertEquals(Color.rgb(0, 128, 0), ((TextView) mRow.findViewById(R.id.Main_MobileLayout_ItemName)).getCurrentTextColor());

		mRow = App.row(3);
		assertEquals("TANK1.LEVEL", text(mRow, R.id.Main_MobileLayout_ItemName));
		assertEquals("HIGH HIGH", text(mRow, R.id.Main_MobileLayout_AlarmText));
		// The time is hh:mm:ss, optionally preceded by "? ", for example "? 12:05:09" or
		// "12:05:09".
		assertTrue(text(mRow, R.id.Main_MobileLayout_Time).matches("(\\? )?\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Color.RED, ((TextView) mRow.findViewById(R.id.Main_MobileLayout_AlarmText)).getCurrentTextColor());
		assertEquals(Color.rgb(255, 200, 200), background(mRow));
		CheckBox mBox = (CheckBox) mRow.findViewById(R.id.Main_MobileLayout_Acknowledged);
		// Both states are checked in one string, so a failure shows both values, for example
		// "false/true".
		assertEquals("enabled/checked", "true/false", mBox.isEnabled() + "/" + mBox.isChecked());

		// A refresh closes the cursor it replaces
		Cursor mShown = MainActivity.cCursor_Events;
		MainActivity.refreshGui_ListView();
		assertTrue(mShown.isClosed());

		// Names longer than 20 characters are shortened on a small screen
		assertEquals("PLANT_NO...ATER.FLOW", text(App.row(0), R.id.Main_MobileLayout_ItemName));

		// A new alarm on the server reaches the list
		mServer.addAlarm("MIXER4.SPEED;HIGH;2;Mixer.html");
		App.waitForRows(5);
		assertEquals("MIXER4.SPEED", text(App.row(0), R.id.Main_MobileLayout_ItemName));

		// Server gone: offline icon and a toast
		mServer.stop();
		App.waitFor("offline icon", () -> mMain.findViewById(R.id.Main_Offline_imageView).getVisibility() == View.VISIBLE);
		App.waitFor("error toast", () -> App.toasted("Service1 error"));

		// Offline stops the services
		App.select(mMain, R.id.main_menu_item_switchToOnlineOrOffline);
		App.waitFor("services stopped", () -> !SrvUpdateDatabase_Sync.isRunning() && !SrvPostInfo.isRunning() && !SrvPostAcknowledge.isRunning());
		// Going offline stores false as the online request.
		assertFalse((Boolean) PersistentData.get(ePersistentDataKey.Menu_Online_Request, ePersistentDataType.Boolean));
		assertEquals("Online", App.menu(mMain).getItem(0).getTitle().toString());
		// The sync passes, refreshes and rows left no cursor open
		assertEquals("[]", App.leakedCursors());
		App.stopAll();

		// Element names in another letter case give the same events
		EventXMLHandler mHandler = new EventXMLHandler();
		SAXParserFactory mFactory = SAXParserFactory.newInstance();
		mFactory.setNamespaceAware(true);
		mFactory.newSAXParser().parse(new InputSource(new StringReader("<events><event><stamp>7</stamp></event><Event><stamp>8</stamp></Event></events>")), mHandler);
		assertEquals("[7, 8]", mHandler.getItemsList().stream().map(Event::getStamp).collect(Collectors.toList()).toString());
	}
}
