/*
 * Shows and edits the overview settings (current or historical event database, screen layout and
 * time format) and can wipe the stored events. onCreate binds the widgets in init, loads their
 * state from PersistentData in updateFormObjectsStatus, and only then attaches listeners in
 * setFormObjectsListeners. Each listener writes its choice straight to PersistentData; there is no
 * separate save step. A time format is stored only once StaticMethods.isValidFormatter accepts it,
 * and a sample of the current time is shown next to it. Leaving through the menu or the back key
 * opens a new screen and finishes this one.
 */
package com.example.mobilealarm1.gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.eOverviewLayout;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The widget fields below stay null until init has run, so the other two iSettings steps must come
 * after it.
 */
public class SettingsOverview extends Activity implements iSettings {
	
	/**
	 * Kept so the anonymous listeners can hand the activity to Toast.makeText.
	 */
	Context cContext;
	
	RadioButton cCurrentAlarms;
	RadioButton cHistoricalAlarms;
	Button cClearData;
	RadioButton cTablet;
	RadioButton cMobile;
	RadioButton cAutomatic;
	
	EditText cFormatter;
	Button cValidator;
	TextView cValidatorViewer;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_overview);
		
		// The order below matters: stored values are loaded before any listener exists, so
		// setChecked and setText do not fire listeners that would write the loaded values straight
		// back to storage.
		cContext = this;
		
		// Initialize UI
		init();
		// Update values
		updateFormObjectsStatus();
		// Set all listeners
		setFormObjectsListeners();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_general, menu);
		return true;
	}
	
	/**
	 * StaticMethods picks the target for the chosen item. A non-null Intent replaces this screen,
	 * and finish keeps it off the back stack. A null Intent leaves the item to the default
	 * handling, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean mBoolean = true;
		
		Intent mIntent = StaticMethods.menuSelector_Settings(this,item);
		
		if(mIntent!=null){
			
			startActivityForResult(mIntent,0);
			finish();

		}else{
			mBoolean = super.onOptionsItemSelected(item);
		}
		return mBoolean;
	}
	
	/**
	 * The back key always opens MainActivity anew and closes this screen. The key event is still
	 * passed to the default handler and its result returned.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK) { // back button
	        final Intent mIntent = new Intent(this,MainActivity.class);
	        startActivityForResult(mIntent,0);
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void init(){
		
		this.cCurrentAlarms = (RadioButton) findViewById(R.id.SettingsOverview_CurrentAlarm_RadioButton);
		this.cHistoricalAlarms = (RadioButton) findViewById(R.id.SettingsOverview_HistoricalAlarm_RadioButton);
		this.cClearData = (Button) findViewById(R.id.SettingsOverview_ClearData_Button);
		this.cTablet = (RadioButton) findViewById(R.id.SettingsOverview_TabletLayout_RadioButton);
		this.cMobile = (RadioButton) findViewById(R.id.SettingsOverview_MobileLayout_RadioButton);
		this.cAutomatic = (RadioButton) findViewById(R.id.SettingsOverview_AutomaticLayout_RadioButton);
		this.cFormatter = (EditText) findViewById(R.id.SettingsOverview_TimeFormatting_EditText);
		this.cValidator = (Button) findViewById(R.id.SettingsOverview_TimeFormattingValidator_Button);
		this.cValidatorViewer = (TextView) findViewById(R.id.SettingsOverview_FormatterValidator_TextView);
	}
	
	/**
	 * Each radio button is checked only if the stored value matches it, so a stored layout or
	 * database that matches none leaves those buttons unchecked. The stored time format is read as
	 * a String.
	 */
	public void updateFormObjectsStatus(){
		
		cCurrentAlarms.setChecked(PersistentData.getDssName().equals(eDss.CURRENT));
		cHistoricalAlarms.setChecked(PersistentData.getDssName().equals(eDss.HISTORICAL));
		cTablet.setChecked(PersistentData.getOverviewLayout().equals(eOverviewLayout.Tablet));
		cMobile.setChecked(PersistentData.getOverviewLayout().equals(eOverviewLayout.Mobile));
		cAutomatic.setChecked(PersistentData.getOverviewLayout().equals(eOverviewLayout.Automatic));
		cFormatter.setText((String)PersistentData.get( ePersistentDataKey.Settings_Overview_TimeFormatter, ePersistentDataType.String));
		
	}
	
	/**
	 * Each radio listener acts only when its button becomes checked. The button being unchecked in
	 * the same switch writes nothing, so the stored value is always the newly chosen one.
	 */
	public void setFormObjectsListeners(){
		
						
		this.cCurrentAlarms.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if(isChecked)PersistentData.set(ePersistentDataKey.Settings_Overview_DatabaseName,eDss.CURRENT.toString());
	        }
	    });
		
		this.cHistoricalAlarms.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if(isChecked)PersistentData.set(ePersistentDataKey.Settings_Overview_DatabaseName,eDss.HISTORICAL.toString());
	        }
	    });
		
		this.cClearData.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// Deletes current events, historical events and pending acknowledge requests, then
	        	// confirms with a toast and records the action in the log.
	        	MainActivity.getDatabaseEvents(eDss.CURRENT).deleteAll();
	        	// The latest-event markers are set back along with their emptied tables; the
	        	// historical one to 0, as for an empty table, so its first event is fetched again.
	        	SrvUpdateDatabase_Sync.cLatestCurrentEvent = 1L;
	       		MainActivity.getDatabaseEvents(eDss.HISTORICAL).deleteAll();
	       		SrvUpdateDatabase_Sync.cLatestHistoricalEvent = 0L;
	       		MainActivity.getDatabaseAcknowledgeRequest().deleteAll();
	       			       		
	       		Toast mToast = Toast.makeText(cContext,getString(R.string.deleted),2);
	        	mToast.show();
	        	
	        	MainActivity.getDatabaseLog().add(eLogType.UserAction,"Settings Overview : Delete All",false, null);
	        	
	        }
	    });
		
		
		this.cTablet.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if(isChecked)PersistentData.set(ePersistentDataKey.Settings_Overview_Layout,eOverviewLayout.Tablet.toString());
	        }
	    });
		
		this.cMobile.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if(isChecked)PersistentData.set(ePersistentDataKey.Settings_Overview_Layout,eOverviewLayout.Mobile.toString());      	
	        }
	    });
		
		this.cAutomatic.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if(isChecked)PersistentData.set(ePersistentDataKey.Settings_Overview_Layout,eOverviewLayout.Automatic.toString());
	        }
	    });
		
		
		// Runs the same check as the text watcher below, but also shows the sample in a toast and
		// logs a rejected format.
		cValidator.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	
	    		String mInputstring = cFormatter.getEditableText().toString();
	    		
	    		// For example, if "HH:mm" passes, it is saved and the viewer shows the current
	    		// time, such as 14:05, formatted with MainActivity.cLocale.
	    		if(StaticMethods.isValidFormatter(mInputstring)){
	    			
	    			// Save settings
	    			PersistentData.set(ePersistentDataKey.Settings_Overview_TimeFormatter,mInputstring);  
	    			// Present example
	    			cValidatorViewer.setText(new SimpleDateFormat(mInputstring,MainActivity.cLocale).format(new Date()));
	    			Toast mToast = Toast.makeText(cContext,new SimpleDateFormat(mInputstring,MainActivity.cLocale).format(new Date()),4);
	    			mToast.show();
	    			
	    		}else{
	    			
	    			// A rejected format leaves the last stored valid format in place; only the
	    			// viewer shows the error text.
	    			cValidatorViewer.setText(getResources().getString(R.string.error));
	    			Toast mToast = Toast.makeText(cContext,getString(R.string.error),2);
	    			mToast.show();
	       			
	    			MainActivity.getDatabaseLog().add(eLogType.UserAction,"Settings Overview : Validate Error !",false, null);

	    		}
	        }
	    });
		
		// Re-checks the text on every change, from any keyboard, so valid formats are saved while
		// typing, without pressing the button.
		cFormatter.addTextChangedListener(new TextWatcher(){
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
	    		String mInputstring = cFormatter.getEditableText().toString();
	    		
	    		// Unlike the button, this shows no toast and logs nothing. Because it runs after
	    		// every edit, a half-typed format shows the error text until it passes and is then
	    		// saved at once.
	    		if(StaticMethods.isValidFormatter(mInputstring)){
	    			
	    			// Save settings
	    			PersistentData.set(ePersistentDataKey.Settings_Overview_TimeFormatter,mInputstring);  
	    			// Present example
	    			cValidatorViewer.setText(new SimpleDateFormat(mInputstring,MainActivity.cLocale).format(new Date()));
	    			
	    		}else{
	    			
	    			cValidatorViewer.setText(getResources().getString(R.string.error));
	    		}
			}});

	}


}
