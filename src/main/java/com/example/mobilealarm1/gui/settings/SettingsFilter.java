/*
 * Edits the event filter settings and keeps each widget in step with PersistentData. onCreate
 * calls init to find the views, updateFormObjectsStatus to load stored values and set enabled
 * states, and setFormObjectsListeners to write changes back, in that order. Because listeners are
 * attached last, the setChecked calls made while loading cannot fire them and rewrite the stored
 * values. Each filter has a checkbox that enables its text fields; the ASA field is also disabled
 * while the user-profile checkbox is on, and the two acknowledge radio buttons always store
 * opposite values.
 */
package com.example.mobilealarm1.gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

public class SettingsFilter extends Activity implements iSettings {
	/**
	 * Used by the validate button's toasts.
	 */
	Context cContext;
	CheckBox cItemName_Enabled, cAsa_Enabled, cAsaFromUser, cAoi_Enabled, cCollections_Enabled, cPriority_Enabled, cAcknowledge_Enabled;
	RadioButton cNotAcknowledgedAlarms, cAcknowledgedAlarms;
	Button cItemName_Validate;
	EditText cItemName, cAsa, cAoi, cCollections, cPriorityFrom, cPriorityTo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_filter);
		cContext = this;
		init();
		updateFormObjectsStatus();
		setFormObjectsListeners();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_general, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn = false;
		// A non-null intent starts that settings screen and closes this one; null means the item
		// is not handled there, so the superclass decides.
		Intent mIntent = StaticMethods.menuSelector_Settings(this, item);
		if (mIntent != null){
			startActivityForResult(mIntent, 0);
			finish();
			mReturn = true;
		}else{
			mReturn = super.onOptionsItemSelected(item);
		}
		return mReturn;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back opens the main screen and finishes this one; the superclass still receives the
			// key.
			Intent mIntent = new Intent(this, MainActivity.class);
			startActivityForResult(mIntent, 0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void init() {
		cItemName_Enabled				=	(CheckBox) findViewById(R.id.SettingsFilter_ItemName_CheckBox);
		cItemName_Validate				=	(Button)   findViewById(R.id.SettingsFilter_ItemName_Validate_Button);
		cAsa_Enabled					=	(CheckBox) findViewById(R.id.SettingsFilter_Asa_CheckBox);
		cAsaFromUser					=	(CheckBox) findViewById(R.id.SettingsFilter_AsaUserProfile_CheckBox);
		cAoi_Enabled					=	(CheckBox) findViewById(R.id.SettingsFilter_Aoi_CheckBox);
		cCollections_Enabled			=	(CheckBox) findViewById(R.id.SettingsFilter_Collections_Checkbox);
		cPriority_Enabled				=	(CheckBox) findViewById(R.id.SettingsFilter_Priority_CheckBox);
		cAcknowledge_Enabled 			=	(CheckBox) findViewById(R.id.SettingsFilter_Acknowledge_Checkbox);
		cNotAcknowledgedAlarms			=	(RadioButton) findViewById(R.id.SettingsFilter_NotAckAlarms_RadioButton);
		cAcknowledgedAlarms				=	(RadioButton) findViewById(R.id.SettingsFilter_AckAlarms_RadioButton);
		cItemName						=	(EditText) findViewById(R.id.SettingsFilter_ItemName_EditText);
		cAsa							=	(EditText) findViewById(R.id.SettingsFilter_Asa_EditText);
		cAoi							=	(EditText) findViewById(R.id.SettingsFilter_Aoi_EditText);
		cCollections					=	(EditText) findViewById(R.id.SettingsFilter_Collections_EditText);
		cPriorityFrom					=	(EditText) findViewById(R.id.SettingsFilter_PriorityFrom_EditText);
		cPriorityTo						=	(EditText) findViewById(R.id.SettingsFilter_PriorityTo_EditText);
	}

	@Override
	public void updateFormObjectsStatus() {
		// Each stored value comes back as an Object and is cast to the type requested.
		cItemName_Enabled			.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Enabled, ePersistentDataType.Boolean));
		cItemName					.	setText		(	(String)	PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Value, ePersistentDataType.String));
		cAsa_Enabled				.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_ASA_Enabled, ePersistentDataType.Boolean));
		cAsaFromUser				.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_ASAUser_Enabled, ePersistentDataType.Boolean));
		cAsa						.	setText		(	(String)	PersistentData.get(ePersistentDataKey.Settings_Filter_ASA_Value, ePersistentDataType.String));
		cAoi_Enabled				.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_AOI_Enabled, ePersistentDataType.Boolean));
		cAoi						.	setText		(	(String)	PersistentData.get(ePersistentDataKey.Settings_Filter_AOI_Value, ePersistentDataType.String));
		cCollections_Enabled		.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_Collections_Enabled, ePersistentDataType.Boolean));
		cCollections				.	setText		(	(CharSequence)	PersistentData.get(ePersistentDataKey.Settings_Filter_Collections_Value, ePersistentDataType.String));
		cPriority_Enabled			.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_Priority_Enabled, ePersistentDataType.Boolean));
		cPriorityFrom				.	setText		(	(String)	PersistentData.get(ePersistentDataKey.Settings_Filter_PriorityFrom_Value, ePersistentDataType.String));
		cPriorityTo					.	setText		(	(String)	PersistentData.get(ePersistentDataKey.Settings_Filter_PriorityTo_Value, ePersistentDataType.String));
		cAcknowledge_Enabled		.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_Enabled, ePersistentDataType.Boolean));
		cNotAcknowledgedAlarms		.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_NotAcknowledgeAlarms, ePersistentDataType.Boolean));
		cAcknowledgedAlarms			.	setChecked	(	(Boolean)	PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_AcknowledgedAlarms, ePersistentDataType.Boolean));
	
		// Enabled states follow the checkboxes just loaded, using the same rules the listeners
		// apply later.
		cItemName.setEnabled(cItemName_Enabled.isChecked());
		// ASA text is editable only if its filter is on and the user-profile option is off: on
		// with profile on gives disabled.
		cAsa.setEnabled(cAsa_Enabled.isChecked() == true && cAsaFromUser.isChecked() == false);
		cAoi.setEnabled(cAoi_Enabled.isChecked());
		cCollections.setEnabled(cCollections_Enabled.isChecked());
		cPriorityFrom.setEnabled(cPriority_Enabled.isChecked());
		cPriorityTo.setEnabled(cPriority_Enabled.isChecked());
		// Both radio buttons follow the acknowledge checkbox.
		cNotAcknowledgedAlarms.setEnabled(cAcknowledge_Enabled.isChecked());
		cAcknowledgedAlarms.setEnabled(cAcknowledge_Enabled.isChecked());
		
	}

	@Override
	public void setFormObjectsListeners() {
		cItemName_Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each checkbox listener stores the new state first, then updates the fields it
				// gates.
				PersistentData.set(ePersistentDataKey.Settings_Filter_ItemName_Enabled, isChecked);
				cItemName.setEnabled(isChecked);
			}
		});
		StaticMethods.storeOnChange(cItemName, ePersistentDataKey.Settings_Filter_ItemName_Value, true);
		cItemName_Validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts events in the current data set's events database that have the trimmed
				// name.
				String mItemName = cItemName.getText().toString().trim();
				Integer mCount = MainActivity.getDatabaseEvents(PersistentData.getDssName()).getNrOfItemsHaving(mItemName);
				// Only a count above zero stores the trimmed name: 3 shows "3 items" and saves it,
				// 0 shows a toast and logs.
				if (mCount > 0){
					Toast.makeText(cContext, mCount + " items", 2).show();
					PersistentData.set(ePersistentDataKey.Settings_Filter_ItemName_Value, mItemName);
				}
				else{
					Toast.makeText(cContext, "No item !", 2).show();
					MainActivity.getDatabaseLog().add(eLogType.UserAction, "Settings Filter : Validate - no item !", false, null);
				}
			}
		});
		cAcknowledge_Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_Acknowledge_Enabled, isChecked);
				// Reads the checkbox itself, which equals isChecked here.
				cNotAcknowledgedAlarms.setEnabled(cAcknowledge_Enabled.isChecked());
				cAcknowledgedAlarms.setEnabled(cAcknowledge_Enabled.isChecked());
			}
		});
		cNotAcknowledgedAlarms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each radio writes both keys, so the stored pair always stays opposite; whichever
				// listener fires last sets the final pair.
				PersistentData.set(ePersistentDataKey.Settings_Filter_Acknowledge_NotAcknowledgeAlarms, isChecked);
				PersistentData.set(ePersistentDataKey.Settings_Filter_Acknowledge_AcknowledgedAlarms, !isChecked);
			}
		});
		cAcknowledgedAlarms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_Acknowledge_AcknowledgedAlarms, isChecked);
				PersistentData.set(ePersistentDataKey.Settings_Filter_Acknowledge_NotAcknowledgeAlarms, !isChecked);
			}
		});
		cAsa_Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_ASA_Enabled, isChecked);
				// Repeats the ASA rule, reading the profile checkbox for the other half.
				cAsa.setEnabled(isChecked && !cAsaFromUser.isChecked());
			}
		});
		cAsaFromUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_ASAUser_Enabled, isChecked);
				// Checking the profile option disables the ASA text even while the ASA filter is
				// on.
				cAsa.setEnabled(cAsa_Enabled.isChecked() && !isChecked);
			}
		});
		cAoi_Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_AOI_Enabled, isChecked);
				cAoi.setEnabled(isChecked);
			}
		});
		cCollections_Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_Collections_Enabled, isChecked);
				cCollections.setEnabled(isChecked);
			}
		});
		cPriority_Enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PersistentData.set(ePersistentDataKey.Settings_Filter_Priority_Enabled, isChecked);
				cPriorityFrom.setEnabled(isChecked);
				cPriorityTo.setEnabled(isChecked);
			}
		});
		// Bound after loading, like the item name field.
		StaticMethods.storeOnChange(cAsa, ePersistentDataKey.Settings_Filter_ASA_Value, true);
		StaticMethods.storeOnChange(cAoi, ePersistentDataKey.Settings_Filter_AOI_Value, true);
		StaticMethods.storeOnChange(cCollections, ePersistentDataKey.Settings_Filter_Collections_Value, true);
		// Priority bounds are stored under String keys, and this class does no range or order
		// check between them.
		StaticMethods.storeOnChange(cPriorityFrom, ePersistentDataKey.Settings_Filter_PriorityFrom_Value, true);
		StaticMethods.storeOnChange(cPriorityTo, ePersistentDataKey.Settings_Filter_PriorityTo_Value, true);
	}

}
