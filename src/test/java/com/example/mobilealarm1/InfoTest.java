/*
 * Checks that errors and user actions reach the server's /MobileAlarmInfo record. The test first
 * checks the SrvPostInfo queue rules on their own. It then fails one sign-in against an
 * unreachable port before signing in properly. After going online, it waits until the server has
 * received the sign-in exception and the acknowledge action for TANK1.LEVEL.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.mobilealarm1.services.SrvPostInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** Exceptions and user actions marked for the server are posted to /MobileAlarmInfo. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	/**
	 * The scan holds the list's lock, because the server adds to cInfos while the test reads it.
	 */
	static boolean received(AlarmServer server, String part) {
		synchronized (server.cInfos) {
			for (String mInfo : server.cInfos) if (mInfo.contains(part)) return true;
		}
		return false;
	}

	@Test
	public void exceptionsAndUserActionsReachTheServer() throws Exception {
		// A repeated error is queued once, after others too, and one without a message as well
		SrvPostInfo.addErrorList("A");
		SrvPostInfo.addErrorList("B");
		SrvPostInfo.addErrorList("B");
		SrvPostInfo.addErrorList(null);
		// The queue keeps insertion order, drops the second "B" and keeps the null entry.
		assertEquals(Arrays.asList("A", "B", null), SrvPostInfo.getErrorList());
		SrvPostInfo.getErrorList().clear();

		final AlarmServer mServer = App.server();
		final Activity mSignIn = App.follow(App.launch());
		// Port 1 is not reachable, so sign-in fails and shows an error on the server address
		// field.
		App.fillSignIn(mSignIn, "operator", "secret", "127.0.0.1:1");
		App.waitFor("server error", () -> ((android.widget.EditText) mSignIn.findViewById(R.id.Settings_Login_ServerAdress_EditText)).getError() != null);
		App.fillSignIn(mSignIn, "operator", "secret", "127.0.0.1:" + mServer.getPort());
		App.waitFor("sign-in", () -> mSignIn.isFinishing());
		Activity mMain = App.follow(mSignIn);

		App.goOnline(mMain);
		// The failed sign-in is posted as an exception once the app is online.
		App.waitFor("exception info", () -> received(mServer, "/Exception/Settings LogIn"));
		App.waitForRows(4);
		AcknowledgeTest.box(App.row(3)).performClick();
		App.waitFor("user action info", () -> received(mServer, "/UserActionAcknowledge/TANK1.LEVEL"));
		// Every info record carries the user name as its prefix.
		assertTrue(received(mServer, "operator: "));
		App.stopAll();
		mServer.stop();
	}
}
