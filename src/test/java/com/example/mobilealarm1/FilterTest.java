/*
 * Checks the overview filters. The test signs in, goes online and acknowledges TANK1.LEVEL. In the
 * filter screen it validates item names, with no match and then one match, and sets the ASA and
 * priority filters. It reopens the screen to see the stored values, then returns to the overview
 * to check the filter icon and the row count. A second round turns off the item-name filter and
 * shows only not acknowledged alarms.
 */
package com.example.mobilealarm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/** Item-name and acknowledge filters limit the overview and show the filter icon. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	/**
	 * Back finishes the filter screen, which then starts the overview, and the activity that
	 * follows is returned.
	 */
	static Activity reopen(Activity filter) throws Exception {
		filter.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return App.follow(filter);
	}

	@Test
	public void filtersLimitTheOverview() throws Exception {
		AlarmServer mServer = App.server();
		Activity mMain = App.signIn(mServer);
		App.goOnline(mMain);
		App.waitForRows(4);
		assertEquals(View.INVISIBLE, mMain.findViewById(R.id.Main_Filter_imageView).getVisibility());
		// Acknowledging through the service directly puts TANK1.LEVEL into the acknowledged state
		// that the later filter relies on.
		SrvPostAcknowledge.sendKey("TANK1.LEVEL", "");
		App.waitFor("acknowledged row", () -> AcknowledgeTest.box(App.row(3)).isChecked());

		App.select(mMain, R.id.main_menu_item_settings_filter);
		Activity mFilter = App.follow(mMain);
		mFilter.findViewById(R.id.SettingsFilter_ItemName_CheckBox).performClick();
		EditText mName = (EditText) mFilter.findViewById(R.id.SettingsFilter_ItemName_EditText);
		// Watching starts just before validation, so the leak check covers only the cursors opened
		// by the two validations.
		App.watchCursors();
		mName.setText("NOPE");
		// No item name contains "NOPE", so validating shows the "No item !" toast.
		mFilter.findViewById(R.id.SettingsFilter_ItemName_Validate_Button).performClick();
		assertTrue(App.toasted("No item !"));
		mName.setText("TANK");
		mFilter.findViewById(R.id.SettingsFilter_ItemName_Validate_Button).performClick();
		// The toast reports the match count, and "1 items" means one item contains "TANK".
		assertTrue(App.toasted("1 items"));
		assertEquals("[]", App.leakedCursors());
		assertEquals("TANK", PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Value, ePersistentDataType.String));

		// The ASA, AOI, collections and priority filters are stored and shown again
		mFilter.findViewById(R.id.SettingsFilter_Asa_CheckBox).performClick();
		// Ticking the priority box enables its "from" field, as the next assertion checks.
		mFilter.findViewById(R.id.SettingsFilter_Priority_CheckBox).performClick();
		EditText mFrom = (EditText) mFilter.findViewById(R.id.SettingsFilter_PriorityFrom_EditText);
		assertTrue(mFrom.isEnabled());
		mFrom.setText("2");
		// Selecting this menu item starts the filter screen again, so the follow below shows the
		// values as they were stored.
		App.select(mFilter, R.id.settings_alarming_menu_item_settings_filter);
		mFilter = App.follow(mFilter);
		assertTrue(((CheckBox) mFilter.findViewById(R.id.SettingsFilter_Asa_CheckBox)).isChecked());
		// The AOI filter was never ticked, so it stays unchecked.
		assertFalse(((CheckBox) mFilter.findViewById(R.id.SettingsFilter_Aoi_CheckBox)).isChecked());
		assertEquals("2", ((EditText) mFilter.findViewById(R.id.SettingsFilter_PriorityFrom_EditText)).getText().toString());

		mMain = reopen(mFilter);
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.Main_Filter_imageView).getVisibility());
		// With the name filter "TANK" stored, only the TANK1.LEVEL row remains.
		App.waitForRows(1);
		assertEquals("TANK1.LEVEL", CurrentAlarmsTest.text(App.row(0), R.id.Main_MobileLayout_ItemName));

		// Not acknowledged alarms only, the item-name filter switched off
		App.select(mMain, R.id.main_menu_item_settings_filter);
		mFilter = App.follow(mMain);
		// A second click on the item-name checkbox unticks it.
		mFilter.findViewById(R.id.SettingsFilter_ItemName_CheckBox).performClick();
		mFilter.findViewById(R.id.SettingsFilter_Acknowledge_Checkbox).performClick();
		mFilter.findViewById(R.id.SettingsFilter_NotAckAlarms_RadioButton).performClick();
		mMain = reopen(mFilter);
		// Three of the four rows remain, because TANK1.LEVEL was acknowledged at the start.
		App.waitForRows(3);
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.Main_Filter_imageView).getVisibility());
		App.stopAll();
		mServer.stop();
	}
}
