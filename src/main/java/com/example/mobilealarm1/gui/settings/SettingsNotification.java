/*
 * Shows and edits the notification preferences: whether notifications are on, sound, vibration,
 * and whether only unacknowledged alarms or all alarms are notified. onCreate looks up the views,
 * loads each check state from persistent storage and then installs listeners that write every
 * change straight back. The listeners are attached only after the states are loaded, so filling
 * the form triggers no writes. The master notification box decides whether the other controls are
 * enabled, and the two radio buttons always store opposite flags.
 */
package com.example.mobilealarm1.gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

public class SettingsNotification extends Activity implements iSettings {

	// *****************************************************************************************************
	// Global vari... 
	// *****************************************************************************************************
	
	CheckBox cNotification;
	CheckBox cSound;
	CheckBox cVibrating;
	RadioButton cNotAckAlarms;
	RadioButton cAllAlarms;
	
	// *****************************************************************************************************
	// Main methods 
	// *****************************************************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_notification);
		
		init();
		updateFormObjectsStatus();
		setFormObjectsListeners();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_general, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean mResult;
		
		Intent mIntent;

		mIntent = StaticMethods.menuSelector_Settings(this, item);
		// A menu item that maps to another settings screen replaces this one rather than stacking
		// on it; other items fall through to the default handling.
		if (mIntent != null) {

			startActivityForResult(mIntent, 0);
			this.finish();

			mResult = true;
		} else {
			mResult = super.onOptionsItemSelected(item);
		}
		
		return mResult;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back opens the main screen and closes this one, then still passes the key on to the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent mIntent;
	    	mIntent = new Intent(this, MainActivity.class);
	    	startActivityForResult(mIntent,0);
	    	this.finish();
	    }
	    return super.onKeyDown(keyCode, event); 
	}
	
	// *****************************************************************************************************
	// iSetting methods
	// ***************************************************************************************************** 
	
	@Override
	public void init() {
		this.cNotification = (CheckBox) this.findViewById(R.id.SettingsAlarming_Notification_CheckBox);
		this.cSound = (CheckBox) this.findViewById(R.id.SettingsAlarming_Sound_CheckBox);
		this.cVibrating = (CheckBox) this.findViewById(R.id.SettingsAlarming_Vibrating_CheckBox);
		this.cNotAckAlarms = (RadioButton) this.findViewById(R.id.SettingsAlarming_NotAcknowledgeAlarms_RadioButton);
		this.cAllAlarms = (RadioButton) this.findViewById(R.id.SettingsAlarming_AllAlarms_RadioButton);
		
		// The user cannot toggle the master box here. Its value comes only from storage, and its
		// listener runs only when the state is changed in code.
		this.cNotification.setEnabled(false);
	}

	@Override
	public void updateFormObjectsStatus() {
		
		this.cNotification.setChecked((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Enabled, ePersistentDataType.Boolean));
		this.cSound.setChecked((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Sound, ePersistentDataType.Boolean));
		this.cVibrating.setChecked((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Vibrating, ePersistentDataType.Boolean));
		this.cNotAckAlarms.setChecked((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_NotAck, ePersistentDataType.Boolean));
		this.cAllAlarms.setChecked((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_AllAlarms, ePersistentDataType.Boolean));

		// Dependent controls follow the master box: with notifications off, sound, vibration and
		// both alarm choices are greyed out.
		this.cNotAckAlarms.setEnabled(this.cNotification.isChecked());
		this.cAllAlarms.setEnabled(this.cNotification.isChecked());
		this.cSound.setEnabled(this.cNotification.isChecked());
		this.cVibrating.setEnabled(this.cNotification.isChecked());
		
		Vibrator v;
		
	    v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    // On a device without a vibrator the vibration box is disabled whatever the master box
	    // says, and " (N/A)" is appended to its label.
	    if (!v.hasVibrator()) {
	    	this.cVibrating.setEnabled(false);
	    	this.cVibrating.setText(this.cVibrating.getText() + " (N/A)");
	    } else {
	    	this.cVibrating.setEnabled(this.cNotification.isChecked());
	    }
	    
	}

	@Override
	public void setFormObjectsListeners() {
		
		this.cNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Saves the new value and enables or disables the dependent controls to match it.
				PersistentData.set(ePersistentDataKey.Settings_Notification_Enabled, isChecked);

				cNotAckAlarms.setEnabled(isChecked);
				cAllAlarms.setEnabled(isChecked);
				cSound.setEnabled(isChecked);
				cVibrating.setEnabled(isChecked);
			}

		});
		
		this.cSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Notification_Sound, isChecked);
			}

		});
		
		this.cVibrating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Notification_Vibrating, isChecked);
			}

		});	
		
		this.cNotAckAlarms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Writes both keys so they stay opposite. Checking this button stores NotAck true
				// and AllAlarms false, and unchecking it stores the reverse.
				PersistentData.set(ePersistentDataKey.Settings_Notification_NotAck, isChecked);
				PersistentData.set(ePersistentDataKey.Settings_Notification_AllAlarms, !isChecked);
			}

		});
		
		this.cAllAlarms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Mirror of the other radio listener: checking All alarms stores AllAlarms true
				// and NotAck false, and unchecking it writes the reverse.
				PersistentData.set(ePersistentDataKey.Settings_Notification_AllAlarms, isChecked);
				PersistentData.set(ePersistentDataKey.Settings_Notification_NotAck, !isChecked);
			}

		});	
	}
}
