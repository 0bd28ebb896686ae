/*
 * Shows and edits the location settings: an enable checkbox, a choice between GPS and network
 * location, a threshold text, and a map of the last known position. onCreate binds the views in
 * init, fills them from PersistentData in updateFormObjectsStatus, and only then attaches
 * listeners. That order matters because setChecked on a box that already has a listener would fire
 * it and write the loaded value straight back to storage. After that, each user change is written
 * to PersistentData at once. The two public static fields are shared with code elsewhere, and the
 * map only appears if cLastLocation was set before the screen is built.
 */
package com.example.mobilealarm1.gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

public class SettingsLocation extends Activity implements iSettings {


	/**
	 * Read only when the form is filled; while it is null no map is loaded and the WebView stays
	 * empty.
	 */
	static public Location cLastLocation 		= null;
	static public Context cContext 				= null;

	CheckBox 	cEnabled;
	RadioButton	cGPS;
	RadioButton	cGSM;
	EditText 	cParameter;
	TextView 	cLiveData;
	WebView 	cMap;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_location);
		// Set on every creation so code elsewhere can reach the current instance through this
		// public static field, until it is destroyed.
		SettingsLocation.cContext = this;
		// Views must be looked up before anything touches them, because the next two calls use
		// these fields directly.
		this.init();
		this.updateFormObjectsStatus();
		// Listeners come last so that loading the stored values above does not trigger writes.
		this.setFormObjectsListeners();
	}//onCreate

	@Override
	protected void onDestroy() {
		// The finished screen is not held by the static field.
		if (SettingsLocation.cContext == this) SettingsLocation.cContext = null;
		super.onDestroy();
	}//onDestroy

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_general, menu);
		return true;
	}//onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns the screen to open for a settings menu item, or null when the item is not one it
		// handles.
		Intent mIntent = StaticMethods.menuSelector_Settings(this, item);
		boolean mRetVal = true;
		if (mIntent != null) {
			startActivityForResult(mIntent, 0);
			// This screen finishes after starting the next one, so it is not left on the back
			// stack.
			finish();
		} else {
			// If we did not handle it, make sure we call the super.
			// We must call the super in other case the standard menu does not work
			mRetVal = super.onOptionsItemSelected(item);
		}//if
				
		return mRetVal;
	}//onOptionsItemSelected
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always reopens MainActivity and finishes this screen, and the key event is still
        // passed to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
        	Intent 	mIntent;
        	mIntent = new Intent(SettingsLocation.this, MainActivity.class);
        	startActivityForResult(mIntent, 0);
        	finish();
        }//if
        return super.onKeyDown(keyCode, event);
    }//onKeyDown	

	
    @Override
    public void init() {
    	cEnabled = (CheckBox) findViewById(R.id.SettingsLocation_Enabled_CheckBox);
    	cGPS = (RadioButton) findViewById(R.id.SettingsLocation_GPS_RadioButton);
    	cGSM = (RadioButton) findViewById(R.id.SettingsLocation_GSM_RadioButton);
    	cParameter = (EditText) findViewById(R.id.SettingsLocation_Area_EditText);
    	cLiveData = (TextView) findViewById(R.id.SettingsLocation_LiveData_TextView);
    	cMap = (WebView) findViewById(R.id.SettingsLocation_Map_WebView);
    }//init	
    
    
    @Override
    public void updateFormObjectsStatus() {    	
    	
    	cEnabled.setChecked((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_Enabled, ePersistentDataType.Boolean));

    	// Both radio states come from separate keys; the listeners below write them as a
    	// complementary pair, so GSM true means GPS false.
    	cGSM.setChecked((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_GSM, ePersistentDataType.Boolean));    	
    	cGPS.setChecked((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_GPS, ePersistentDataType.Boolean));

    	// The threshold is stored and shown as plain text, not as a number.
    	cParameter.setText((CharSequence) PersistentData.get(ePersistentDataKey.Settings_Location_Threshold, ePersistentDataType.String));

    	// The hardware checks below also keep the GPS or network button disabled when the device
    	// lacks that provider.
    	cGSM.setEnabled(cEnabled.isChecked());
    	cGPS.setEnabled(cEnabled.isChecked());
    	cParameter.setEnabled(cEnabled.isChecked());

    	
    	PackageManager mPackageManager = getPackageManager();
    	boolean mIsAvailable;
    	
    	// check GPS 
    	mIsAvailable = mPackageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    	// A missing provider wins over the checkbox: with no GPS hardware the button stays
    	// disabled even when location is enabled.
    	cGPS.setEnabled(mIsAvailable && cEnabled.isChecked());
    	// Appends to the label's current text. Because this method runs once per creation, the
    	// suffix appears once; for example, a label "GPS" becomes "GPS (N/A)".
    	cGPS.setText(mIsAvailable ? cGPS.getText() : cGPS.getText() + " (N/A)");
    	
    	// check network location
    	mIsAvailable = mPackageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    	cGSM.setEnabled(mIsAvailable && cEnabled.isChecked());
    	cGSM.setText(mIsAvailable ? cGSM.getText() : cGSM.getText() + " (N/A)");

    	
        if (cLastLocation != null) {
        	
     	   	// The map is centred on and marked at the same latitude/longitude pair, at zoom 14 and
     	   	// 512x512 pixels.
     	   	String mURI = "http://maps.google.com/staticmap?center=" + cLastLocation.getLatitude() + "," + cLastLocation.getLongitude() + "&zoom=14&size=" + "512x512&maptype=mobile&markers=" + cLastLocation.getLatitude() + "," + cLastLocation.getLongitude();
     	   cMap.loadUrl(mURI);
        }//if	    	
    }//updateFormObjectsStatus

    
    @Override
    public void setFormObjectsListeners() {

    	cEnabled.setOnCheckedChangeListener(
    			new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					PersistentData.set(ePersistentDataKey.Settings_Location_Enabled, isChecked);    							
    					// Only the checkbox decides enabled state here; the provider availability
    					// check above is not repeated.
    					cGSM.setEnabled(isChecked);
    					cGPS.setEnabled(isChecked);
    					cParameter.setEnabled(isChecked);
    				}//onCheckedChanged    				
    			});//setOnCheckedChangeListener
   
        
    	cGPS.setOnCheckedChangeListener(
    			new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					// Writing both keys keeps the stored pair opposite: checking GPS stores
    					// GPS=true and GSM=false.
    					PersistentData.set(ePersistentDataKey.Settings_Location_GPS, isChecked);    							
    					PersistentData.set(ePersistentDataKey.Settings_Location_GSM, !isChecked);    							
    				}//onCheckedChanged    				
    			});//setOnCheckedChangeListener
        
    	
    	cGSM.setOnCheckedChangeListener(
    			new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					// Mirror of the GPS listener: checking network stores GSM=true and
    					// GPS=false.
    					PersistentData.set(ePersistentDataKey.Settings_Location_GSM, isChecked);    							
    					PersistentData.set(ePersistentDataKey.Settings_Location_GPS, !isChecked);    							
    			}//onCheckedChanged
    	});//setOnCheckedChangeListener
    	
    	
    	// Saves the whole text on every change without validation, whichever keyboard typed it.
    	StaticMethods.storeOnChange(cParameter, ePersistentDataKey.Settings_Location_Threshold, false);
    	
    }//setFormObjectsListeners

    
}//class
