/*
 * Checks the log settings screen against the log database. The list shows stored rows with their
 * type and colour, and Delete All leaves only its own entry. Typed values survive a reopening, and
 * a keep-time of 0 purges the rest. Unchecking Enabled is stored and disables the fields. A last
 * step nulls the shared preferences around one add call and expects the failure under the
 * "Exception" tag of the Android log.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.settings.SettingsLog;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import alarmserver.AlarmServer;

/** The log settings list the stored entries, purge old ones, delete all, and store what is typed. */
@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {

	/** Types as an on-screen keyboard does, with no key events. */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void logSettingsListAndPurgeEntries() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.select(mMain, R.id.main_menu_item_settings_log);
		Activity mLog = App.follow(mMain);
		assertTrue(mLog instanceof SettingsLog);

		ListView mList = (ListView) mLog.findViewById(R.id.SettingsLog_ListView);
		// The list is expected to hold rows already, from the actions taken since start, with row
		// 0 a UserAction entry drawn in green.
		assertTrue(mList.getAdapter().getCount() > 0);
		// getView with a null convertView makes the adapter build a fresh row, which can be read
		// without the ListView being laid out.
		View mRow = mList.getAdapter().getView(0, null, mList);
		assertEquals("UserAction", ((TextView) mRow.findViewById(R.id.SettingsLog_ListView_Type)).getText().toString());
		assertEquals(Color.GREEN, ((TextView) mRow.findViewById(R.id.SettingsLog_ListView_Text)).getCurrentTextColor());
		assertEquals("100", ((EditText) mLog.findViewById(R.id.SettingsLog_LinesPerFile_EditText)).getText().toString());

		mLog.findViewById(R.id.SettingsLog_DeleteAll_Button).performClick();
		assertEquals(View.INVISIBLE, mList.getVisibility());
		assertFalse(mLog.findViewById(R.id.SettingsLog_DeleteAll_Button).isEnabled());
		Cursor mCursor = MainActivity.getDatabaseLog().fetchAll(true);
		mCursor.moveToFirst();
		assertEquals(1, mCursor.getCount());
		// Column 3 of the cursor is the entry text; the only row left is the one the button itself
		// logged.
		assertEquals("Settings Log : Delete All", mCursor.getString(3));

		// Typed values are stored; days kept 0 purges every older row on the next opening
		type(mLog, R.id.SettingsLog_LinesPerFile_EditText, "250");
		type(mLog, R.id.SettingsLog_TimeForStoringData_EditText, "0");
		// The short sleep moves the clock past the times of the stored rows, so with 0 days kept
		// every one of them counts as older on reopening.
		Thread.sleep(5);
		// Selecting the log item from the log screen itself gives a new instance, which reads its
		// values back from storage.
		App.select(mLog, R.id.settings_alarming_menu_item_settings_log);
		mLog = App.follow(mLog);
		assertEquals("250", ((EditText) mLog.findViewById(R.id.SettingsLog_LinesPerFile_EditText)).getText().toString());
		// Zero rows shows that even the Delete All entry was purged.
		assertEquals(0, ((ListView) mLog.findViewById(R.id.SettingsLog_ListView)).getAdapter().getCount());

		mLog.findViewById(R.id.SettingsLog_Enabled_CheckBox).performClick();
		assertFalse((Boolean) PersistentData.get(ePersistentDataKey.Settings_Log_Enabled, ePersistentDataType.Boolean));
		assertFalse(mLog.findViewById(R.id.SettingsLog_LinesPerFile_EditText).isEnabled());

		// A failing settings lookup inside add goes to the device log, not back into add
		SharedPreferences mPreferences = MainActivity.cSharedPreferences;
		// The static is swapped only around the single add call and restored at once, because
		// every later step reads the same field.
		MainActivity.cSharedPreferences = null;
		MainActivity.getDatabaseLog().add(eLogType.UserAction, "lost", false, null);
		MainActivity.cSharedPreferences = mPreferences;
		// Only the start of the message is matched, since the rest depends on the failure.
		assertTrue(ShadowLog.getLogsForTag("Exception").stream().anyMatch(mLogItem -> mLogItem.msg.startsWith("SQLite LOG (2)")));
		mServer.stop();
	}
}
