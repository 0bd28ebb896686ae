/*
 * Screen for the log settings that also lists the stored log records. On creation it binds the
 * views, purges records older than the stored number of days, fills the form and list, and then
 * attaches listeners. Filling the form first appends debug records that report whether three
 * services and the GUI refresh thread are running. Only after that are all records fetched into a
 * SimpleCursorAdapter, so those status records appear in the list just shown. cViewBinder formats
 * each row and colours it by log type. Setting changes go straight to PersistentData, and Delete
 * All empties the log database and hides the list.
 */
package com.example.mobilealarm1.gui.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.threads.BackgroundThread_GUI;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.services.SrvPostInfo;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.util.Date;


public class SettingsLog extends Activity implements iSettings {

	/**
	 * Matched by position with cTo: column i is shown in view i, so both arrays must keep the same
	 * order.
	 */
	private static String [] cColumns = {
		"time"	,
		"type"	,
		"text"
    };//cColumns

    /**
     * The layout view ids that receive the cColumns values, in the same order.
     */
    private static int[] cTo = {
    	R.id.SettingsLog_ListView_Time 	,
    	R.id.SettingsLog_ListView_Type	,
    	R.id.SettingsLog_ListView_Text 
    };//cTo 

	
	CheckBox cEnable;
	EditText cLinesPerFile;
	EditText cTimeForStoringData;
	Button   cDeleteAll;
	ListView cListView;

    /**
     * Returning true tells the adapter this binder has filled the view; false leaves the default
     * binding in place. Cells are read by fixed cursor indexes (1 time, 2 type, 3 text) rather
     * than columnIndex, so the query behind fetchAll must return those columns in those positions.
     */
    SimpleCursorAdapter.ViewBinder cViewBinder = new SimpleCursorAdapter.ViewBinder() {  
        @Override  
        public boolean setViewValue(View v, Cursor cursor, int columnIndex) {  
            boolean mRetVal = false;
            
            // fetch type and set color
            String mType = cursor.getString(2);
        	// Any type other than the four checked below stays black.
        	int mColor = Color.BLACK; 
            if (mType.contentEquals(eLogType.Debug.toString())) {

            	mColor = Color.LTGRAY;  
            } else if (mType.contentEquals(eLogType.Exception.toString())) {
            	
            	mColor = Color.RED;  
            } else if (mType.contentEquals(eLogType.UserAction.toString())) {
            	
            	mColor = Color.GREEN;  
            } else if (mType.contentEquals(eLogType.UserActionAcknowledge.toString())) {
            	
            	mColor = Color.BLUE;  
            }//if            
            
            switch (v.getId()) { 
            	 case R.id.SettingsLog_ListView_Time :  
            		 TextView mTextView0 = (TextView) v;  
                     // format the stored timestamp as date
                     Date date = new Date(Long.valueOf(cursor.getString(1)));  
                     String sDate = MainActivity.cSimpleDateFormat.format(date);  
                     mTextView0.setText(sDate);  
                     mTextView0.setTextColor(mColor);
                     mRetVal = true;
                     break;  
                 case R.id.SettingsLog_ListView_Type :  
                	 TextView mTextView1 = (TextView) v;  
                	 mTextView1.setText(mType);  
                	 mTextView1.setTextColor(mColor);  
                	 mRetVal = true;
                	 break;
                 case R.id.SettingsLog_ListView_Text :  
                	 TextView mTextView2 = (TextView) v;  
                	 mTextView2.setText(cursor.getString(3));  
                	 mTextView2.setTextColor(mColor);  
                	 mRetVal = true;
            		 break;
            }//switch
            return mRetVal;  
        }//setViewValue 
	};//ViewBinder

	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_log);
		this.init();
		
		// delete older
		if (((String)PersistentData.get(ePersistentDataKey.Settings_Log_StoringTime_days, ePersistentDataType.String)).length() > 0) {
			// The cutoff is now minus days in milliseconds; 7 days gives 7*24*60*60*1000 =
			// 604,800,000. The 24L makes the product long: in int arithmetic anything above about
			// 24 days would overflow.
			MainActivity.getDatabaseLog().deleteRecordsOlderThan((new Date()).getTime() - (Integer.valueOf((String)PersistentData.get(ePersistentDataKey.Settings_Log_StoringTime_days, ePersistentDataType.String)).intValue() * 24L * 60 * 60 * 1000));
		}//if
		
		// The purge runs before the list is filled, so purged rows never appear.
		this.updateFormObjectsStatus();
		this.setFormObjectsListeners();
	}//onCreate

	@Override
	protected void onDestroy() {
		// Closes the list's cursor
		((SimpleCursorAdapter) cListView.getAdapter()).changeCursor(null);
		super.onDestroy();
	}//onDestroy
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_general, menu);
		return true;
	}//onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent mIntent = StaticMethods.menuSelector_Settings(this, item);
		boolean mRetVal = true;
		if (mIntent != null) {
			startActivityForResult(mIntent, 0);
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
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
        	Intent 	mIntent;
        	mIntent = new Intent(SettingsLog.this, MainActivity.class);
        	startActivityForResult(mIntent, 0);
        	finish();
        }//if
        return super.onKeyDown(keyCode, event);
    }//onKeyDown	

	
    @Override
    public void init() {
    	cEnable = (CheckBox) findViewById(R.id.SettingsLog_Enabled_CheckBox);
    	cLinesPerFile = (EditText) findViewById(R.id.SettingsLog_LinesPerFile_EditText);
    	cTimeForStoringData = (EditText) findViewById(R.id.SettingsLog_TimeForStoringData_EditText);
    	cDeleteAll = (Button) findViewById(R.id.SettingsLog_DeleteAll_Button);
    	cListView = (ListView) findViewById(R.id.SettingsLog_ListView);    	
    }//init	

    
    @Override
    public void updateFormObjectsStatus() {    	
    	cEnable.setChecked(((Boolean)PersistentData.get(ePersistentDataKey.Settings_Log_Enabled, ePersistentDataType.Boolean)).booleanValue());
    	// Text fields are filled with the stored strings as they are, so an empty value shows an
    	// empty field.
    	cLinesPerFile.setText(PersistentData.get(ePersistentDataKey.Settings_Log_FileSize_lines, ePersistentDataType.String).toString());
    	cTimeForStoringData.setText(PersistentData.get(ePersistentDataKey.Settings_Log_StoringTime_days, ePersistentDataType.String).toString());
    	cLinesPerFile.setEnabled(cEnable.isChecked());
    	cTimeForStoringData.setEnabled(cEnable.isChecked());

    	// These status records are written on every creation of this screen, bracketed by marker
    	// lines, so they build up in the log over time.
    	MainActivity.getDatabaseLog().add(eLogType.Debug, "^^^^^^^^^^^^^^^^^^^^", false, null);
		if (SrvUpdateDatabase_Sync.isRunning()) {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Service1 (UpdateDatabase) : in progress", false, null);			
		} else {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Service1 (UpdateDatabase) : stopped", false, null);			
		}//if
		if (SrvPostAcknowledge.isRunning()) {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Service2 (PostAck) : in progress", false, null);			
		} else {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Service2 (PostAck) : stopped", false, null);			
		}//if
		if (SrvPostInfo.isRunning()) {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Service3 (PostInfo) : in progress", false, null);			
		} else {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Service3 (PostInfo) : stopped", false, null);			
		}//if
		if (BackgroundThread_GUI.isRunning()) {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Therad GUI (Refresh GUI) : in progress", false, null);			
		} else {
	    	MainActivity.getDatabaseLog().add(eLogType.Debug, "Therad GUI (Refresh GUI) : stopped", false, null);			
		}//if
		MainActivity.getDatabaseLog().add(eLogType.Debug, "*******************", false, null);

    	// Flags 0 registers no content observer, so the list does not refresh by itself. A new
    	// adapter is built on every call; onDestroy closes its cursor.
    	SimpleCursorAdapter mSimpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.activity_settings_log_listview, MainActivity.getDatabaseLog().fetchAll(true), cColumns, cTo, 0);  
    	mSimpleCursorAdapter.setViewBinder(cViewBinder);            
        cListView.setAdapter(mSimpleCursorAdapter);
        cListView.setVisibility(View.VISIBLE);
        // A new list always re-enables Delete All, which a previous delete had disabled.
        cDeleteAll.setEnabled(true);
    }//updateFormObjectsStatus

    
    @Override
    public void setFormObjectsListeners() {

    	cEnable.setOnCheckedChangeListener(
    			new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					// Only the two text fields follow the checkbox; the list and Delete All
    					// stay usable while logging is off.
    					PersistentData.set(ePersistentDataKey.Settings_Log_Enabled, isChecked);    							
    					cLinesPerFile.setEnabled(isChecked);
    					cTimeForStoringData.setEnabled(isChecked);
    				}//onCheckedChanged
    			});//setOnCheckedChangeListener
    	
    	
    	// Both fields are stored as raw text on every change. The days are only applied as a
    	// purge the next time the screen is created.
    	StaticMethods.storeOnChange(cLinesPerFile, ePersistentDataKey.Settings_Log_FileSize_lines, false);
    	// A new retention value takes effect only when this screen is next created, since the
    	// purge runs only in onCreate.
    	StaticMethods.storeOnChange(cTimeForStoringData, ePersistentDataKey.Settings_Log_StoringTime_days, false);

    	
    	cDeleteAll.setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// After one delete the button stays disabled until the list is rebuilt, so
    					// repeated clicks do nothing.
    					if (cDeleteAll.isEnabled()) {
            		    	MainActivity.getDatabaseLog().deleteAll();
           					// The list is hidden instead of refilled, so the adapter keeps its old
           					// cursor until onDestroy closes it.
           					cListView.setVisibility(View.INVISIBLE);
           					cDeleteAll.setEnabled(false);
           					// Logged after the wipe, so this record survives it and is the first
           					// entry shown next time.
           					MainActivity.getDatabaseLog().add(eLogType.UserAction, "Settings Log : Delete All", false, null);
    					}//if
    				}//onClick
    		});//setOnClickListener
    	
    }//setFormObjectsListeners

	
}//class
