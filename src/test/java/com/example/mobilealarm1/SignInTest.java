/*
 * Runs the sign-in screen of a fresh start through its error paths and then a success against the
 * local AlarmServer. The same screen is reused for every case, so the error from one case must be
 * gone in the next, as the null password error after the unreachable server shows. Only the last
 * login must store user, password, address, overview address and key in PersistentData.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** Sign in from the start's screen; its error paths stay on the screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInStoresTheKeyAndOpensTheOverview() throws Exception {
		AlarmServer mServer = App.server();
		// getPort reads the port the server actually bound on 127.0.0.1.
		String mAddress = "127.0.0.1:" + mServer.getPort();
		final Activity mSignIn = App.follow(App.launch());
		final EditText mUser = (EditText) mSignIn.findViewById(R.id.Settings_Login_UserName_EditText);
		final EditText mPassword = (EditText) mSignIn.findViewById(R.id.Settings_Login_Password_EditText);
		final EditText mServerField = (EditText) mSignIn.findViewById(R.id.Settings_Login_ServerAdress_EditText);

		// Empty user name: no request, error on the field
		App.fillSignIn(mSignIn, "", "secret", mAddress);
		// The empty field is caught before any request, so the error is there at once without
		// waiting.
		assertEquals(mSignIn.getString(R.string.error_field_required), mUser.getError().toString());

		// Wrong password: the server's message on the password field
		App.fillSignIn(mSignIn, "operator", "wrong", mAddress);
		App.waitFor("password error", () -> mPassword.getError() != null);
		// The server answers "Wrong password", and the app shows it behind an "Error:" prefix.
		assertEquals("Error:Wrong password", mPassword.getError().toString());

		// Unreachable server: error on the server field
		App.fillSignIn(mSignIn, "operator", "secret", "127.0.0.1:1");
		App.waitFor("server error", () -> mServerField.getError() != null);
		assertNull(mPassword.getError());

		// Cancel while signing in: the answer is not taken
		App.fillSignIn(mSignIn, "operator", "secret", mAddress);
		// Cancel comes right after submitting: the form must come back, the status must hide and
		// the stored user name must stay empty, so the answer is dropped.
		mSignIn.findViewById(R.id.Settings_Login_Cancel_Button).performClick();
		App.waitFor("sign-in form back", () -> mSignIn.findViewById(R.id.Settings_Login_LoginForm_ScrollView).getVisibility() == View.VISIBLE
				&& mSignIn.findViewById(R.id.Settings_Login_LoginStatus_LinearLayout).getVisibility() == View.GONE);
		assertFalse(mSignIn.isFinishing());
		assertEquals("", PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String));

		App.fillSignIn(mSignIn, "operator", "secret", mAddress);
		App.waitFor("sign-in", () -> mSignIn.isFinishing());
		// The key is the server's random UUID string, 36 characters with hyphens.
		assertEquals(36, ((String) PersistentData.get(ePersistentDataKey.Settings_Login_UserKey, ePersistentDataType.String)).length());
		// The server builds this address from the request's Host header, so it holds the same host
		// and port the app used.
		assertEquals("http://" + mAddress + "/MobileAlarmOverview", PersistentData.get(ePersistentDataKey.Settings_Login_HTML5_Address, ePersistentDataType.String));
		assertEquals("operator", PersistentData.get(ePersistentDataKey.Settings_Login_UserName, ePersistentDataType.String));
		assertEquals("secret", PersistentData.get(ePersistentDataKey.Settings_Login_Password, ePersistentDataType.String));
		assertEquals(mAddress, PersistentData.get(ePersistentDataKey.Settings_Login_ServerAddress, ePersistentDataType.String));

		// With a key the start shows the overview
		Activity mMain = App.follow(mSignIn);
		assertTrue(mMain instanceof MainActivity);
		assertEquals("Current Overview", ((TextView) mMain.findViewById(R.id.Main_OverviewName_textView)).getText().toString());
		// With the key stored, a further launch must open a screen that has the main list view.
		assertTrue(App.launch().findViewById(R.id.Main_ListView) != null);
		mServer.stop();
	}
}
