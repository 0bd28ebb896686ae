/*
 * Launches the app with nothing stored and expects the sign-in screen, then saves its picture;
 * NATIVE graphics mode makes Robolectric draw real pixels for that file.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.mobilealarm1.gui.settings.SettingsLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app launched as the launcher does; a fresh install shows the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void freshInstallOpensSignIn() throws Exception {
		Activity mSignIn = App.follow(App.launch());
		assertTrue(mSignIn instanceof SettingsLogin);
		App.screenshot(mSignIn, "target/screen.png");
	}
}
