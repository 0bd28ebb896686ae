/*
 * Main screen of an alarm client: it lists alarm events from one of two event databases (current
 * or historical) and lets the user acknowledge alarms. It also starts and stops the background
 * services and shows their status. onCreate either sends a user without a stored login key to the
 * login screen, or builds the row binder, applies first-run defaults, lays out the GUI and, if
 * going online was last requested, starts the sync, info and acknowledge services, the GUI update
 * thread and location updates. Views, databases and the event cursor sit in static fields, so the
 * static refresh methods can redraw the screen. Those methods only work after initGUI has looked
 * up the views they use.
 */
package com.example.mobilealarm1.gui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.StaticMethods;
import com.example.mobilealarm1.gui.settings.SettingsFilter;
import com.example.mobilealarm1.gui.settings.SettingsLocation;
import com.example.mobilealarm1.gui.settings.SettingsLog;
import com.example.mobilealarm1.gui.settings.SettingsLogin;
import com.example.mobilealarm1.gui.settings.SettingsNotification;
import com.example.mobilealarm1.gui.settings.SettingsOverview;
import com.example.mobilealarm1.gui.threads.BackgroundThread_GUI;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvPostAcknowledge;
import com.example.mobilealarm1.services.SrvPostInfo;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.SQLite_Events;
import com.example.mobilealarm1.storage.SQLite_Log;
import com.example.mobilealarm1.storage.SQLite_UserAcknowledgeRequest;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.eOverviewLayout;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Most state is static, so it outlives each instance; onCreate points cContext at the newest
 * instance.
 */
public class MainActivity extends Activity {
	//Global
	public static Context cContext;
	/**
	 * Holds the platform SDK level read in onCreate.
	 */
	public static Integer cAPI;
	/**
	 * Formats each row's event time; onCreate rebuilds it from the stored time pattern.
	 */
	public static SimpleDateFormat cSimpleDateFormat;
	public static Locale cLocale = Locale.ENGLISH;
	public static TimeZone cTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Title view whose text refreshGui_OverviewName sets to the current or historical overview
	 * name.
	 */
	private static TextView cListView_Title;
	public static ListView cListView;
	/**
	 * Built once in onCreate and shared by every blinking row.
	 */
	private static Animation cAnimationBlinking;

	//Cursor - ListView
	public static Cursor cCursor_Events;
	public static SimpleCursorAdapter cSimpleCursorAdapter_Events;
	public static SimpleCursorAdapter.ViewBinder cViewBinderAdapter;

	//Databases
	private static SQLite_Events cDatabase_Current;
	/**
	 * Event databases for the historical and current overviews; each is created only while its
	 * field is null, so both survive later onCreate calls.
	 */
	private static SQLite_Events cDatabase_Historical;
	/**
	 * The log and acknowledge-request databases are created again in every onCreate, because
	 * minimizeApp closes the acknowledge-request one.
	 */
	private static SQLite_Log cDatabase_Log;
	/**
	 * Stores the keys of rows whose acknowledge was sent but is not yet shown as acknowledged in
	 * the event data.
	 */
	private static SQLite_UserAcknowledgeRequest cDatabase_AckRequest;

	//Background Threads - GUI
	public static BackgroundThread_GUI cBackgroundThread_GUI;

	//GUI
	//---------------------------------
	public static LocationManager cLocationManager;
	public static LocationListener cLocationListener;
	public static SharedPreferences cSharedPreferences;

	//ListView
	//--------
	//Mobile
	private static String[] cColumns = {"acknowledge", "time", "itemName", "alarmText" };
	/**
	 * Matched to cColumns by position: the n-th cursor column is bound to the n-th view id, and
	 * the view binder then draws each of those views itself.
	 */
	private static int[] cTo = {R.id.Main_MobileLayout_Acknowledged, R.id.Main_MobileLayout_Time, R.id.Main_MobileLayout_ItemName, R.id.Main_MobileLayout_AlarmText };

	//Image view icons
	//----------------
	public static ImageView cImageView_Online;
	/**
	 * The online, offline and busy icons are assigned only in initGUI; refreshGui_OnlineStatus and
	 * setGui_BusyStatus need them set first.
	 */
	public static ImageView cImageView_Offline;
	public static ImageView cImageView_Busy;

	/**
	 * Screen diagonal in inches; 0 means not measured yet, so getScreenSize runs only once per
	 * process.
	 */
	public static double cScreenSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try
		{
			//Create
			//------
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			
			//Create Animation one time (for performance reason)
			if (cAnimationBlinking==null)
			{
				// Fades from opaque to transparent over 500 ms, then reverses, forever. Each full
				// blink therefore takes about one second.
				cAnimationBlinking = new AlphaAnimation(1, 0);
				cAnimationBlinking.setDuration(500);
				cAnimationBlinking.setInterpolator(new LinearInterpolator());
				cAnimationBlinking.setRepeatCount(Animation.INFINITE);
				cAnimationBlinking.setRepeatMode(Animation.REVERSE);
			}

			cListView_Title= (TextView) findViewById(R.id.Main_OverviewName_textView);
			cListView = (ListView) findViewById(R.id.Main_ListView);

			// The SDK level and context are stored before the databases below, because those are
			// built from cContext.
			cAPI = android.os.Build.VERSION.SDK_INT;
			cContext = this;

			cSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			cDatabase_Log = new SQLite_Log(cContext);
			cDatabase_AckRequest = new SQLite_UserAcknowledgeRequest(cContext);

			if (cDatabase_Historical==null) cDatabase_Historical = new SQLite_Events(cContext,eDss.HISTORICAL.toString());
			if (cDatabase_Current==null) cDatabase_Current = new SQLite_Events(cContext,eDss.CURRENT.toString());

			if (cScreenSize==0) cScreenSize = getScreenSize();

			// A stored pattern is used only if it is non-empty and StaticMethods.isValidFormatter
			// accepts it. Otherwise the fallback pattern is used, whose leading '?' prints as a
			// literal character before the time.
			String mStringFormatter = (String) PersistentData.get(ePersistentDataKey.Settings_Overview_TimeFormatter, ePersistentDataType.String);

			if (mStringFormatter.length()>0 && StaticMethods.isValidFormatter(mStringFormatter))
				cSimpleDateFormat = new SimpleDateFormat(mStringFormatter,cLocale);
			else
				cSimpleDateFormat = new SimpleDateFormat("? HH:mm:ss",cLocale);

			// With no stored user key, only the login screen is started; the binder, initApp,
			// initGUI and the services are all skipped in this call.
			if (((String) PersistentData.get(ePersistentDataKey.Settings_Login_UserKey, ePersistentDataType.String)).length()==0)
			{
				//Show Login Dialog and init others later (because of user interaction)
				Intent mIntent = new Intent(this, SettingsLogin.class);
				startActivityForResult(mIntent, 0);
			}
			else
			{
				//Create
				//------
				cBackgroundThread_GUI = new BackgroundThread_GUI();

				//Init others
				//------------
				cViewBinderAdapter = new SimpleCursorAdapter.ViewBinder() 
				{
					//Called once per bound column of a row
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
					{
						// Each case sets its view itself and returns true. Returning false for
						// other views lets SimpleCursorAdapter do its default binding. The cursor
						// columns read here are key (1), acknowledge flag (6), event type (7),
						// item name (8) and alarm text (9).
						switch (view.getId())
						{
						case R.id.Main_MobileLayout_Acknowledged:
						{
							final CheckBox mCheckBox = (CheckBox) view;
							final String mItemName = cursor.getString(8); //column: itemName
							final String mKey = cursor.getString(1);

							//Set backgroundColor to transparent (otherwise it stays grey after clicking)
							mCheckBox.setBackgroundColor(Color.TRANSPARENT);

							// A green background marks a row whose acknowledge was requested from
							// this device but is not yet acknowledged in the event data.
							if (cDatabase_AckRequest.isAcknowledgeRequested(mKey))
							{
								mCheckBox.setBackgroundColor(Color.rgb(153,255,153));
							}

							// In the current overview, an already acknowledged row is checked and
							// locked. An open one stays clickable only while online is requested.
							if (PersistentData.getDssName().equals(eDss.CURRENT)) {

								if (cursor.getInt(columnIndex)==1) {
									mCheckBox.setChecked(true);
									mCheckBox.setEnabled(false);
								}
								else
								{
									mCheckBox.setChecked(false);
									mCheckBox.setEnabled(true);
								}

								//Disable if NOT online
								if (((Boolean) PersistentData.get(ePersistentDataKey.Menu_Online_Request, ePersistentDataType.Boolean))==false) mCheckBox.setEnabled(false);

								// The listener is attached only to enabled boxes, so acknowledged
								// rows and rows shown while offline cannot send a request.
								if (mCheckBox.isEnabled())
								{
									mCheckBox.setOnClickListener(new View.OnClickListener() 
									{
										@Override
										public void onClick(View v) 
										{
											//Not yet confirmed
											mCheckBox.setEnabled(false);
											mCheckBox.setBackgroundColor(Color.LTGRAY);

											// The service receives the item name, while the local
											// request table stores the row key; that key is what
											// this binder checks on later redraws to paint the box
											// green.
											requestAcknowledge(mItemName);
											cDatabase_AckRequest.addAcknowledgeRequest(mKey);
										}
									});
								}

								return true;
							}
							else if (PersistentData.getDssName().equals(eDss.HISTORICAL)){

								// Historical rows only show their acknowledge state and can never
								// be clicked.
								mCheckBox.setEnabled(false);
								if (cursor.getInt(columnIndex)==1) {
									mCheckBox.setChecked(true);
								}
								else
								{
									mCheckBox.setChecked(false);
								}

								return true;

							}
						}
						case R.id.Main_MobileLayout_Time:
						{
							TextView mTextView = (TextView) view;

							// The event time is taken from the row key (column 1):
							// StaticMethods.getSubstring cuts it out using '/' as separator, and
							// it is parsed with SQLite_Events.DSS_NAME_FORMAT, then reformatted
							// with cSimpleDateFormat.
							Boolean mAcknowledge = cursor.getString(6).contentEquals("1");
							String mEventType = cursor.getString(7);
							String mAlarmText = cursor.getString(9);
							Date mDate = StaticMethods.convertStringToDate(SQLite_Events.DSS_NAME_FORMAT, (StaticMethods.getSubstring(cursor.getString(1),1,'/')));
							
							mTextView.setText(cSimpleDateFormat.format(mDate));
							mTextView.setBackgroundColor(StaticMethods.getColor_Background(mEventType, mAlarmText, mAcknowledge));
							mTextView.setTextColor(StaticMethods.getColor_Text(mEventType));
							// List rows are reused for other cursor positions, so any running
							// blink is cleared before it is started again, and only for
							// unacknowledged events in the current overview.
							mTextView.clearAnimation();

							if (!mAcknowledge && PersistentData.getDssName().equals(eDss.CURRENT))
							{
								view.startAnimation(cAnimationBlinking);
							}

							return true;
						}
						case R.id.Main_MobileLayout_ItemName:
						{
							TextView mTextView = (TextView) view;
							final String mEventType = cursor.getString(7);
							String mItemName = cursor.getString(8);
							Boolean mAcknowledge = cursor.getString(6).contentEquals("1");
							String mAlarmText = cursor.getString(9);
							String mKey = cursor.getString(1);

							// Names are cut to 20 characters in the Mobile layout, and in the
							// Automatic layout when the screen diagonal is under 6 inches. For
							// example, a diagonal of 4.6 inches gets shortened names, while 7
							// inches gets full ones.
							if (PersistentData.getOverviewLayout().equals(eOverviewLayout.Mobile))
							{
								mItemName=StaticMethods.shortenString(mItemName,20);
							}
							else if (PersistentData.getOverviewLayout().equals(eOverviewLayout.Automatic) && cScreenSize<6)
							{
								//Shorten if screen is smaller than 6"
								mItemName=StaticMethods.shortenString(mItemName,20);
							}

							mTextView.setText(mItemName);
							// The key is kept in the tag so the click handler reads the key of
							// whichever row the reused view currently shows.
							mTextView.setTag(mKey);
							
							mTextView.setOnClickListener(new View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									// The detail screen reads its row key from this static field,
									// so it must be set before the activity is started.
									MainActivity_Detailed.cKey = (String) v.getTag();

									Intent mIntent = new Intent(cContext, MainActivity_Detailed.class);

									startActivityForResult(mIntent, 0);
								}
							});

							mTextView.setBackgroundColor(StaticMethods.getColor_Background(mEventType, mAlarmText, mAcknowledge));
							mTextView.setTextColor(StaticMethods.getColor_Text(mEventType));

							return true;
						}
						case R.id.Main_MobileLayout_AlarmText:
						{
							TextView mTextView = (TextView) view;
							
							String mEventType = cursor.getString(7);
							String mAlarmText = cursor.getString(9);
							Boolean mAcknowledge = cursor.getString(6).contentEquals("1");
							
							mTextView.setText(mAlarmText);
							mTextView.setBackgroundColor(StaticMethods.getColor_Background(mEventType, mAlarmText, mAcknowledge));
							mTextView.setTextColor(StaticMethods.getColor_Text(mEventType));

							return true;
						}
						}

						return false;
					}
				};

				//Core functions
				//--------------
				initApp();
				// initApp must run before initGUI: on first start it writes the defaults that the
				// refresh methods read.
				initGUI();

				// Services start only if going online was requested; the menu toggle stores that
				// request, so it carries over to the next start.
				if ((Boolean) PersistentData.get(ePersistentDataKey.Menu_Online_Request, ePersistentDataType.Boolean)) startAll();
			}
		}
		catch (Exception e) 
		{ 
			//Get rid of DB locking problem
			if (e.getMessage() != null && e.getMessage().contains("database is locked")) 
			{
				// On a "database is locked" error, a fresh MainActivity is started to retry setup.
				// The exception is then logged as well, like any other.
				cDatabase_Log.add(eLogType.Debug,"MainActivity (1): database recovery ...",false,e);
				
				//Re-init
				Intent mIntent = new Intent(this, MainActivity.class);
				startActivityForResult(mIntent, 0);
			} 
			
			cDatabase_Log.add(eLogType.Exception,"MainActivity (2):"+e.getMessage(),false,e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		//Online or Offline?
		String mText;
		// The first menu item names the action it will perform: "offline" while the sync service
		// runs, "online" when it does not.
		if (SrvUpdateDatabase_Sync.isRunning())
		{
			mText = this.getResources().getString(R.string.offline);
		}
		else
		{
			mText = this.getResources().getString(R.string.online);
		}

		menu.getItem(0).setTitle(mText);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnValue = true;

		int id = item.getItemId();

		switch (id)
		{
		case R.id.main_menu_item_exit:
		{
			// Exiting needs confirmation; only "Yes" calls exitApp, which also stops all services.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cContext);
			alertDialogBuilder.setTitle("Alarms will be stopped");
			alertDialogBuilder.setMessage("Click yes to exit!").setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int id) {
					exitApp();
				}
			}).setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			break;
		}
		case R.id.main_menu_item_settings_database:
		{
			// Each settings screen is opened and this activity then finishes through minimizeApp,
			// which closes the acknowledge database and the event cursor.
			Intent mIntent = new Intent(this, SettingsOverview.class);
			startActivityForResult(mIntent, 0);
			minimizeApp();
			break;
		}
		case R.id.main_menu_item_switchToOnlineOrOffline:
		{
			// Toggles on whether the sync service is running, and stores the new request so
			// onCreate and the row binder follow it.
			if (SrvUpdateDatabase_Sync.isRunning())
			{
				stopAllServices();
				item.setTitle(this.getResources().getString(R.string.online));
				PersistentData.set(ePersistentDataKey.Menu_Online_Request,false);
			}
			else
			{
				PersistentData.set(ePersistentDataKey.Menu_Online_Request,true);
				startAll();
				item.setTitle(this.getResources().getString(R.string.offline));
			}

			break;
		}
		case R.id.main_menu_item_minimize:
		{
			minimizeApp();
			break;
		}
		case R.id.main_menu_item_settings_log:
		{
			Intent mIntent = new Intent(this, SettingsLog.class);
			startActivityForResult(mIntent, 0);
			minimizeApp();
			break;
		}
		case R.id.main_menu_item_settings_notification:
		{
			Intent mIntent = new Intent(this, SettingsNotification.class);
			startActivityForResult(mIntent, 0);
			minimizeApp();
			break;
		}
		case R.id.main_menu_item_settings_filter:
		{
			Intent mIntent = new Intent(this, SettingsFilter.class);
			startActivityForResult(mIntent, 0);
			minimizeApp();
			break;
		}
		case R.id.main_menu_item_settings_location:
		{
			Intent mIntent = new Intent(this, SettingsLocation.class);
			startActivityForResult(mIntent, 0);
			minimizeApp();
			break;
		}
		case R.id.main_menu_item_settings_login:
		{
			Intent mIntent = new Intent(this, SettingsLogin.class);
			startActivityForResult(mIntent, 0);
			minimizeApp();
			break;
		}
		default:
		{
			returnValue = super.onOptionsItemSelected(item);
		}
		}

		return returnValue;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes this activity's resources first; super.onKeyDown then still handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			minimizeApp();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}	

	//Private functions
	//-----------------
	//Start services
	private void startService_Acknowledge()
	{
		// Each start helper checks the service's isRunning flag first, so repeated calls do not
		// start a service twice.
		if (!SrvPostAcknowledge.isRunning()) startService(new Intent(cContext, SrvPostAcknowledge.class));
	}
	//-----------------
	private void startService_Info()
	{
		if (!SrvPostInfo.isRunning()) startService(new Intent(cContext, SrvPostInfo.class));
	}
	//-----------------
	private void startServices_UpdateDatabase()
	{
		if (!SrvUpdateDatabase_Sync.isRunning()) startService(new Intent(cContext, SrvUpdateDatabase_Sync.class));
	}
	//-----------------
	private void startLocationMonitor()
	{
		// Location updates are requested only when enabled. GPS is preferred; the network provider
		// is used only when GPS is off and GSM is on.
		if  ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_Enabled, ePersistentDataType.Boolean) == true)
		{
			// Updates arrive at most every 1000 ms and only after moving 10 meters.
			Long mTimeToRefresh = 1000L;
			Long mDistanceParameter = 10L;

			cLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			cLocationListener = new MainActivity_LocationListener();

			//Keep value in valid range
			if (mDistanceParameter<1) {
				mDistanceParameter = 10L;
				PersistentData.set(ePersistentDataKey.Settings_Location_Threshold, 10);
			}

			if ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_GPS, ePersistentDataType.Boolean))
			{
				cLocationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER,mTimeToRefresh,mDistanceParameter,cLocationListener);
			}
			else if ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Location_GSM, ePersistentDataType.Boolean))
			{
				cLocationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER,mTimeToRefresh,mDistanceParameter,cLocationListener);
			}
		}
	}
	//-----------------
	private void startThreadGUI_Update()
	{
		// A new BackgroundThread_GUI object is created for each start instead of reusing the old
		// one.
		if (!BackgroundThread_GUI.isRunning()) 
		{
			cBackgroundThread_GUI = new BackgroundThread_GUI();

			cBackgroundThread_GUI.execute();
		}
	}
	//-----------------


	//Public Function
	//---------------

	//Wrapper Functions for updating GUI items
	public static void refreshGui_ListView()
	{
		//Update ListView
		//----------------
		eDss mDatabase = PersistentData.getDssName();
		// The old cursor is closed only after the new adapter is set, so the list is never bound
		// to a closed cursor.
		Cursor mCursor_Old = cCursor_Events;
		
		try 
		{
			// Filtering happens when either filter is enabled. A disabled filter, or an empty item
			// name, is passed as null so fetchAll ignores that criterion.
			if ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_Enabled, ePersistentDataType.Boolean) || (Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Enabled, ePersistentDataType.Boolean)) 
			{
				String mFilterItemName = (String) PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Value, ePersistentDataType.String);
				if (mFilterItemName.length()<1) mFilterItemName = null;

				Boolean mFilterAcknowledge = (Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_AcknowledgedAlarms, ePersistentDataType.Boolean);
				if ( (Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_Enabled, ePersistentDataType.Boolean) == false) mFilterAcknowledge = null;

				if ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Enabled, ePersistentDataType.Boolean) == false) mFilterItemName = null;
				
				//Wait until the event database is unlocked
				while (getDatabaseEvents(mDatabase).getLock())
				{
					cDatabase_Log.add(eLogType.Info,"*** Wait for Event Database Lock: "+mDatabase.toString(),false,null);
					Thread.yield();
				}
				
				cCursor_Events = getDatabaseEvents(mDatabase).fetchAll(true,mFilterItemName, mFilterAcknowledge);
			}
			else
			{
				cCursor_Events = getDatabaseEvents(mDatabase).fetchAll(true);
			}

			// If the query returns null, the old adapter and cursor stay in place.
			if (cCursor_Events!=null) 
			{
				//Save old position and size, so the scroll position can be restored after refresh
				int mOldPosition  = cListView.getFirstVisiblePosition();
				int mOldListSize = cListView.getCount();

				// The adapter is rebuilt each refresh around the new cursor; getView colors the
				// whole row, and the view binder handles each cell.
				cSimpleCursorAdapter_Events = new SimpleCursorAdapter(cContext,R.layout.activity_main_mobile_layout,cCursor_Events,cColumns,cTo,0)
				{
					public View getView(int position, View convertView, ViewGroup parent) 
					{
	                    View view = super.getView(position, convertView, parent);

	                    // The cursor is already moved to this row by super.getView, so these reads
	                    // belong to the row being drawn.
	                    Boolean mAcknowledge = this.getCursor().getString(6).contentEquals("1");
	                    String mEventType = this.getCursor().getString(7);
						String mAlarmText = this.getCursor().getString(9);
						
						view.setBackgroundColor(StaticMethods.getColor_Background(mEventType, mAlarmText, mAcknowledge));
						
						//Except special case (alarm not acknowledged)
						if  (mAcknowledge==false && PersistentData.getDssName().equals(eDss.CURRENT))
						{
							// Open alarms in the current overview are painted light red,
							// overriding the event-type color set just above.
							view.setBackgroundColor(Color.rgb(255,200,200));
						}
						
	                    return view;
	                }
					
				};

				cSimpleCursorAdapter_Events.setViewBinder(cViewBinderAdapter);

				//Restore old position
				cListView.setAdapter(cSimpleCursorAdapter_Events);
				// The replaced adapter's cursor is closed
				if (mCursor_Old != null) mCursor_Old.close();
				// The old scroll position is shifted by the change in row count. For example, with
				// 10 rows before, row 3 first visible and 12 rows now, the selection becomes 12 -
				// 10 + 3 = 5.
				if (mOldListSize>0 && mOldPosition>0) cListView.setSelection(cListView.getCount()-mOldListSize+mOldPosition);
				
				cListView.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			cDatabase_Log.add(eLogType.Exception,"MainActivity (3):"+e.getMessage(),false,e);
		}
	}

	public static void refreshGui_OnlineStatus()
	{
		try 
		{
			// The online icon shows only when the sync service runs with no queued errors;
			// anything else shows the offline icon.
			if (SrvUpdateDatabase_Sync.isRunning() && SrvUpdateDatabase_Sync.getErrorList().isEmpty())
			{
				cImageView_Online.setVisibility(View.VISIBLE);
				cImageView_Offline.setVisibility(View.INVISIBLE);
			}
			else
			{
				cImageView_Online.setVisibility(View.INVISIBLE);
				cImageView_Offline.setVisibility(View.VISIBLE);
				
				if (SrvUpdateDatabase_Sync.getErrorList()!=null && !SrvUpdateDatabase_Sync.getErrorList().isEmpty())
				{
					// Each call shows at most one queued error per service, removing it from the
					// queue. For the sync service the count is read after poll, so it shows the
					// errors still left.
					String mErrorMessage = SrvUpdateDatabase_Sync.getErrorList().poll();

					if (mErrorMessage.length()>0) 
					{
						Toast.makeText(cContext, "Service1 error("+SrvUpdateDatabase_Sync.getErrorList().size()+"): "+mErrorMessage, 5).show();
					}
				}

			}
			
			if (!SrvPostAcknowledge.getErrorList().isEmpty())
			{
				// For these two services, the string is built left to right, so size() is read
				// before poll(). With 3 queued errors, this toast shows "(3)", while the sync
				// toast would show "(2)".
				Toast.makeText(cContext, "Service2 error("+SrvPostAcknowledge.getErrorList().size()+"): "+SrvPostAcknowledge.getErrorList().poll(), 5).show();
			}
				
			if (!SrvPostInfo.getErrorList().isEmpty())
			{
				Toast.makeText(cContext, "Service3 error("+SrvPostInfo.getErrorList().size()+"): "+SrvPostInfo.getErrorList().poll(), 5).show();
			}
				
		}
		catch (Exception e)
		{
			cDatabase_Log.add(eLogType.Exception,"MainActivity (4):"+e.getMessage(),false,e);
		}
	}
	//--------
	public void refreshGui_FilterStatus()
	{
		try 
		{
			// This is an instance method because it looks up the filter icon through this
			// activity's views.
			ImageView mImageView_Filter = (ImageView) findViewById(R.id.Main_Filter_imageView);

			if  ((Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_Acknowledge_Enabled, ePersistentDataType.Boolean) || (Boolean) PersistentData.get(ePersistentDataKey.Settings_Filter_ItemName_Enabled, ePersistentDataType.Boolean))
				mImageView_Filter.setVisibility(View.VISIBLE);
			else
				mImageView_Filter.setVisibility(View.INVISIBLE);

		}
		catch (Exception e)
		{
			cDatabase_Log.add(eLogType.Exception,"MainActivity (5):"+e.getMessage(),false,e);
		}
	}
	//--------
	public static void refreshGui_OverviewName()
	{
		try 
		{
			if (PersistentData.getDssName().equals(eDss.CURRENT))
			{
				cListView_Title.setText("Current Overview");
			}
			else
			{
				cListView_Title.setText("Historical Overview");
			}
		}
		catch (Exception e)
		{
			cDatabase_Log.add(eLogType.Exception,"MainActivity (6):"+e.getMessage(),false,e);
		}
	}
	//--------
	public static void setGui_BusyStatus(Boolean busy)
	{
		if (busy)
		{
			// This throws if called before initGUI has assigned cImageView_Busy.
			cImageView_Busy.setVisibility(View.VISIBLE);
		}
		else
		{
			cImageView_Busy.setVisibility(View.INVISIBLE);
		}
	}
	//--------

	void initGUI()
	{
		try 
		{
			// The icons are looked up before refreshGui_OnlineStatus, which needs them. The list
			// is refreshed last, after the title and status icons.
			updateWidget();
			
			cImageView_Offline = (ImageView) findViewById(R.id.Main_Offline_imageView);
			cImageView_Online = (ImageView) findViewById(R.id.Main_Online_imageView);
			cImageView_Busy = (ImageView) findViewById(R.id.Main_Busy_imageView1);

			refreshGui_OverviewName();
			refreshGui_FilterStatus();
			refreshGui_OnlineStatus();
			refreshGui_ListView();
		}
		catch (Exception e)
		{
			cDatabase_Log.add(eLogType.Exception,"MainActivity (7):"+e.getMessage(),false,e);
		}
	}

	//--------------
	private void requestAcknowledge(String key)
	{	
		//Send a key to service
		//---------------------
		SrvPostAcknowledge.sendKey(key,"");
	}
	//--------------
	private void initApp()
	{
		//Set Default value, if first init
		//--------------------------------
		if ((Boolean) PersistentData.get(ePersistentDataKey.Install_Init, ePersistentDataType.Boolean)==false)
		{
			cDatabase_Log.add(eLogType.Info,"First Init",false,null);

			PersistentData.set(ePersistentDataKey.Settings_Notification_Enabled,true);
			PersistentData.set(ePersistentDataKey.Settings_Notification_AllAlarms,true);
			PersistentData.set(ePersistentDataKey.Settings_Overview_DatabaseName,eDss.CURRENT.toString());
			PersistentData.set(ePersistentDataKey.Settings_Overview_TimeFormatter,"HH:mm:ss");
			PersistentData.set(ePersistentDataKey.Settings_Location_Threshold,"10");
			
			PersistentData.set(ePersistentDataKey.Settings_Log_Enabled,true);
			PersistentData.set(ePersistentDataKey.Settings_Log_FileSize_lines,"100");
			PersistentData.set(ePersistentDataKey.Settings_Log_StoringTime_days,"5");

			PersistentData.set(ePersistentDataKey.Install_Init, true);   

		    //handle if widget used the first time
		    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext()); 
		    // Every installed widget provider labelled "Alarms" gets both its text and its image
		    // wired to open this activity.
		    List<AppWidgetProviderInfo> aList = appWidgetManager.getInstalledProviders(); 
		    if (aList != null) 
		    {
		    	for (AppWidgetProviderInfo widget : aList) 
		    	{
		    		if (widget.label.contentEquals("Alarms"))
		    		{
		    			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);      
		    			remoteViews.setOnClickPendingIntent(R.id.widget_textView1, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
		    			remoteViews.setOnClickPendingIntent(R.id.widget_imageView1, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
		    			appWidgetManager.updateAppWidget(widget.provider, remoteViews);
		    		}
		    	}
		    }
		    
		}

	}
	//---
	private void minimizeApp()
	{
		//Try to get rid of DB locking problem
		cDatabase_AckRequest.close();
		// Closing the current cursor here means refreshGui_ListView must build a new one before
		// the list can be drawn again.
		if (cCursor_Events!=null) cCursor_Events.close();

		finish();
	}
	//---
	private void exitApp()
	{
		// The order is: release this activity's resources, stop the services, then close both
		// event databases.
		minimizeApp();

		stopAllServices();
		
		// The event database fields stay set after close, and onCreate recreates them only when
		// they are null.
		getDatabaseEvents(eDss.CURRENT).close();
		getDatabaseEvents(eDss.HISTORICAL).close();
	}
	//-----------------
	private void stopAllServices()
	{
		//Stop the three services
		SrvUpdateDatabase_Sync.stop();
		SrvPostAcknowledge.stop();
		SrvPostInfo.stop();
	}

	//-----------------
	private void startAll()
	{
		
		// The sync service starts first; the acknowledge service starts only in the current
		// overview, since historical rows cannot be acknowledged.
		startServices_UpdateDatabase();
		startThreadGUI_Update();
		startService_Info();
		startLocationMonitor();

		if (PersistentData.getDssName().equals(eDss.CURRENT)) startService_Acknowledge();
	}
	//-----------------
	public static synchronized SQLite_UserAcknowledgeRequest getDatabaseAcknowledgeRequest() {
		return cDatabase_AckRequest;
	}
	//-----------------
	//Get rid of database locking problem
	//Use different connections, dependent on the overview
	public static synchronized SQLite_Events getDatabaseEvents(eDss database) 
	{
		// Each overview has its own connection; any value other than CURRENT gets the historical
		// one.
		if (database.equals(eDss.CURRENT)) 
		{
			return cDatabase_Current;
		}
		else
		{
			return cDatabase_Historical;
		}
	}
	//----------
	public static synchronized SQLite_Log getDatabaseLog() {
		return cDatabase_Log;
	}
	//---
	private void updateWidget()
	{	
		try 
		{
			// Runs on every initGUI, so the widget click targets are set again on each screen
			// setup, not only on first install.
			final Context context = cContext;
			
		    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
		    List<AppWidgetProviderInfo> aList = appWidgetManager.getInstalledProviders(); 
		    if (aList != null) 
		    {
		    	for (AppWidgetProviderInfo widget : aList) 
		    	{
		    		if (widget.label.contentEquals("Alarms"))
		    		{
		    			RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);      
		    			remoteViews.setOnClickPendingIntent(R.id.widget_textView1, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
		    			remoteViews.setOnClickPendingIntent(R.id.widget_imageView1, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
		    			appWidgetManager.updateAppWidget(widget.provider, remoteViews);
		    		}
		    	}
		    }
		}
		catch (Exception e)
		{
			getDatabaseLog().add(eLogType.Exception,"MainActivity (8):"+e.getMessage(),false,e);
		}
	}
	//---
	private double getScreenSize()
	{
		double returnValue=0;

		try 
		{
			//Screen diagonal in inches
			DisplayMetrics dm = cContext.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch gives inches per side; the diagonal follows from
			// Pythagoras. For example, 1080 x 1920 pixels at 480 dpi gives 2.25 x 4 inches, so
			// sqrt(5.06 + 16) ≈ 4.59 inches.
			float screenWidth  = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			returnValue = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			
		}
		catch  (Exception e)
		{
			getDatabaseLog().add(eLogType.Exception,"MainActivity (9):"+e.getMessage(),false,e);
		}

		// If the metrics throw, 0 is returned, and onCreate will try to measure again next time.
		return returnValue;

	}
	//---

}
