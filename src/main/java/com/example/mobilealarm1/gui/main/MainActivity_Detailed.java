/*
 * Shows the details of one event, picked by the static cKey that must be set before this screen
 * starts. onCreate stops the main screen's GUI thread, looks the event up in the events database
 * for the current data set, fills the text views, wires the acknowledge and jump buttons, then
 * starts BackgroundThread_GUI_Detailed. The static setRelatedGraphicName and enableJumpButton
 * change the jump address and load it into the web view; they use static views assigned in
 * onCreate, so onCreate must have run first. Back and the menu item both return to MainActivity.
 */
package com.example.mobilealarm1.gui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.gui.threads.BackgroundThread_GUI_Detailed;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

public class MainActivity_Detailed extends Activity {
	public static Context cContext;
	/**
	 * With null, onCreate only logs and leaves the views empty.
	 */
	public static String cKey = null;
	private static Button cJumpToRelatedGraphic_Button;
	private static WebView cWebView;
	/**
	 * Used until setRelatedGraphicName replaces it.
	 */
	private static String cRelatedAddress = "https://www.google.com";
	public static String cItemName = "???";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_detailed_layout);
		cContext = this;
		cWebView = (WebView) findViewById(R.id.Main_Detailed_webView1);
		//Update UI stopped
		MainActivity.cBackgroundThread_GUI.stop();
		if (cKey == null){
			MainActivity.getDatabaseLog().add(eLogType.Coded, "MainActivity_Detailed>OnCreate - cKey is null", false, null);
		}
		else{
			Event mCurrentEvent = MainActivity.getDatabaseEvents(PersistentData.getDssName()).getEvent(cKey);
			if (mCurrentEvent == null){
				MainActivity.getDatabaseLog().add(eLogType.Coded, "MainActivity_Detailed>OnCreate - mCurrentEvent is null", false, null);
				// An unknown key opens the main screen, but this activity is not finished here.
				Intent mIntent = new Intent(this, MainActivity.class);
	            startActivityForResult(mIntent, 0);
			}
			else{
				TextView mTextView = (TextView) findViewById(R.id.Main_Detailed_ItemName_Dinamic_TextView);
				cItemName = mCurrentEvent.getItemName();
				mTextView.setText(cItemName);
				
				mTextView = (TextView) findViewById(R.id.Main_Detailed_EventTime_Dinamic_TextView);
				mTextView.setText(MainActivity.cSimpleDateFormat.format(mCurrentEvent.getNameTime()));
				
				mTextView = (TextView) findViewById(R.id.Main_Detailed_ItemStatus_Dinamic_TextView);
				mTextView.setText(mCurrentEvent.getAlarmText());
				
				Button mButton = (Button) findViewById(R.id.Main_Detailed_Acknowledge_Button);
				// The button stays disabled when the event is already acknowledged, online
				// requests are off, or the historical data set is selected.
				if (mCurrentEvent.getAcknowledge() == true || (Boolean)PersistentData.get(ePersistentDataKey.Menu_Online_Request, ePersistentDataType.Boolean) == false || PersistentData.getDssName().equals(eDss.HISTORICAL)){
					mButton.setEnabled(false);
				}
				else{
					mButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabling on the first tap limits it to one request per screen; the
							// request is recorded locally by key, then sent with the item name.
							v.setEnabled(false);
							MainActivity.getDatabaseAcknowledgeRequest().addAcknowledgeRequest(cKey);
							SrvPostAcknowledge.sendKey(cItemName, "");
						}
					});
				}
				
				//Check if Acknowledge has been requested
				if (MainActivity.getDatabaseAcknowledgeRequest().isAcknowledgeRequested(cKey) == true){
					mButton.setBackgroundColor(Color.GRAY);
				}
				
				cJumpToRelatedGraphic_Button = (Button) findViewById(R.id.Main_Detailed_JumpToGraphic_Button);
				cJumpToRelatedGraphic_Button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens whatever address is current at tap time in an external
								// viewer.
								Uri uri = Uri.parse(cRelatedAddress);
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} 
				});
			
				//Starts current Activity UI Update AsynkTask
				new BackgroundThread_GUI_Detailed().execute();
				
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_detailed, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn = false;
        switch (item.getItemId()){
            case R.id.main_detailed_menu_item_main:{
                // Opens the main screen and finishes this one.
                Intent mIntent = new Intent(this, MainActivity.class);
                startActivityForResult(mIntent, 0);
                finish();
                mReturn = true;
                break;
        }
            default:
                mReturn = super.onOptionsItemSelected(item);
        }
        return mReturn;
    }
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if(keyCode == KeyEvent.KEYCODE_BACK){
	   
	   // Finishes and opens the main screen, then still passes the key on to the superclass.
	   finish();
	   Intent mIntent = new Intent(this, MainActivity.class);
	   startActivityForResult(mIntent, 0);
	  }
	  return super.onKeyDown(keyCode, event);
	 }
	
	/**
	 * Enables JavaScript and loads cRelatedAddress into the web view; zoom settings are applied
	 * after the load starts.
	 */
	public static void enableJumpButton(){
		cJumpToRelatedGraphic_Button.setEnabled(true);
		
		WebSettings settings = cWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		cWebView.loadUrl(cRelatedAddress);
		
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
	}
	
	public static void setRelatedGraphicName(String graphicName){
		cRelatedAddress = "http://" + PersistentData.get(ePersistentDataKey.Settings_Login_ServerAddress, ePersistentDataType.String) + "/" + graphicName + "?UserKey=" + PersistentData.get(ePersistentDataKey.Settings_Login_UserKey, ePersistentDataType.String);
		// The address carries the user key, so only the graphic name is logged
		MainActivity.getDatabaseLog().add(eLogType.Info, "Thread " + Thread.currentThread().getId() + " (UI_Detailed) : response related graphic = " + graphicName, false, null);
	}
	
}
