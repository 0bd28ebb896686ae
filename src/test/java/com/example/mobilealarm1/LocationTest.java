/*
 * Drives the location feature end to end under Robolectric. The test grants location permissions
 * and features, signs in against the local AlarmServer and turns location on from the settings
 * screen. It then feeds a GPS fix through the shadow LocationManager and checks two results: what
 * the server recorded, and the map address the reopened settings screen loads. Order matters:
 * location is set up before going online, and the screen is opened again after the fix so it reads
 * the new position.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.example.mobilealarm1.gui.settings.SettingsLocation;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alarmserver.AlarmServer;

/** With location on and online, a location change reaches the server and the screen's map. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void locationIsReportedAndMapped() throws Exception {
		android.app.Application mApp = RuntimeEnvironment.getApplication();
		// Both permissions are granted before any screen opens, so any permission check the app
		// makes from sign-in on finds them held.
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The shadow PackageManager then reports both location features as present to
		// hasSystemFeature.
		shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.location.network", true);
		final AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);

		App.select(mMain, R.id.main_menu_item_settings_location);
		Activity mLocation = App.follow(mMain);
		assertTrue(mLocation instanceof SettingsLocation);
		// performClick runs the views' own listeners, so the asserts below read what those
		// listeners wrote to PersistentData.
		mLocation.findViewById(R.id.SettingsLocation_Enabled_CheckBox).performClick();
		mLocation.findViewById(R.id.SettingsLocation_GPS_RadioButton).performClick();
		assertTrue((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_GPS, ePersistentDataType.Boolean));
		// "10" is the threshold stored before anything is typed into the area field.
		assertEquals("10", PersistentData.get(ePersistentDataKey.Settings_Location_Threshold, ePersistentDataType.String));
		// Text from an on-screen keyboard, which sends no key events, is stored too
		((EditText) mLocation.findViewById(R.id.SettingsLocation_Area_EditText)).setText("25");
		assertEquals("25", PersistentData.get(ePersistentDataKey.Settings_Location_Threshold, ePersistentDataType.String));
		// Back goes to the activity as a key event, and the screen App.follow returns next is
		// taken as the main one.
		mLocation.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mMain = App.follow(mLocation);

		App.goOnline(mMain);
		Location mFix = new Location(LocationManager.GPS_PROVIDER);
		mFix.setLatitude(48.1);
		mFix.setLongitude(11.5);
		mFix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix only to listeners registered with the shadow
		// LocationManager, so it counts only if the app registered one after going online.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(mFix);
		// The server stores each info post as user name, ": ", then the text, so this expects user
		// operator followed by the provider and the fix as latitude/longitude.
		App.waitFor("location on the server", () -> InfoTest.received(mServer, "operator: GPS 48.1/11.5"));

		App.select(mMain, R.id.main_menu_item_settings_location);
		mLocation = App.follow(mMain);
		// The expected map address carries the same fix as both center and marker;
		// getLastLoadedUrl gives the last address handed to the WebView.
		assertEquals("http://maps.google.com/staticmap?center=48.1,11.5&zoom=14&size=512x512&maptype=mobile&markers=48.1,11.5",
				shadowOf((WebView) mLocation.findViewById(R.id.SettingsLocation_Map_WebView)).getLastLoadedUrl());
		App.stopAll();
		mServer.stop();
	}
}
