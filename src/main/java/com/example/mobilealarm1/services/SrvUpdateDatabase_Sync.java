/*
 * Runs a background polling loop that, once started by an intent, repeatedly pulls events from the
 * server into whichever local event store the persisted setting selects. After each pull it
 * refreshes the list view, the home-screen widget, a system notification and vibration.
 * onHandleIntent repeats a round about once a second until stop() sets the shared flag or no store
 * is selected. The historical path fetches only events newer than a cached stamp and appends them,
 * while the current path replaces the whole store each round. Static fields carry the running
 * state, stop flag, cached stamp and recent fetch errors for other classes to read.
 */
package com.example.mobilealarm1.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.example.mobilealarm1.R;
import com.example.mobilealarm1.common.Event;
import com.example.mobilealarm1.communication.GetFromServer;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.threads.BackgroundThread_GUI;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;
import com.example.mobilealarm1.storage.ePersistentDataKey;
import com.example.mobilealarm1.storage.ePersistentDataType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SrvUpdateDatabase_Sync extends IntentService
{
	/**
	 * cLatestHistoricalEvent holds the newest stored historical stamp; null means it has not yet
	 * been read from the database, so the next historical round loads it once.
	 */
	public static Long cLatestCurrentEvent, cLatestHistoricalEvent;
	
	private static volatile Boolean cServiceStatus_Running = false; 	//TRUE when service is running, FALSE otherwise
	/**
	 * Shared error messages, cleared whenever a fetch returns a list and appended by addErrorList
	 * without repeating the newest entry.
	 */
	private static LinkedList<String> cErrors = new LinkedList<String>();

	/**
	 * Upper bound passed to keepLatest after each historical insert.
	 */
	public static final Integer MAXIMUM_HISTORICAL_ROWS = 100000;
	public static final Integer MAXIMUM_CURRENT_ROWS = 100;
	/**
	 * Passed as the fetch limit for both the historical and the current request.
	 */
	public static final Integer MAXIMUM_FETCHED_EVENTS_PER_REQUEST = 100;
	/**
	 * Volatile so that a stop() call from another thread is seen by the loop at its next check.
	 */
	private static volatile Boolean cStopRequest = false;
	
	private Intent cIntent; 
	/**
	 * Set in onHandleIntent and used only by the API 16 notification path.
	 */
	private NotificationManager cNotificationManager;
	
	public SrvUpdateDatabase_Sync()
	{
		// The name labels the IntentService worker thread.
		super("SrvUpdateDatabase");		
	}

	/**
	 * This methods executes in seprate SERVICE thread
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			//SrvUpdateDatabase_Sync muss solange laufen bis das Modul geschlossen wird
			cStopRequest = false;
			cIntent = intent;
			// Cached because createAndroidNotification_API16 posts through it, so it must be set
			// before any update round runs.
			cNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			MainActivity.getDatabaseLog().add(eLogType.Info,"Service1 (ID:"+ Thread.currentThread().getId() +") - UpdateDatabase: started",false, null);

			//Run in endless bacground loop
			while(cStopRequest == false)
			{
				Log.i("Service1: " + Thread.currentThread().getId() + " (UpdateDatabase)", "in progress");
				
				// Set inside the loop, so isRunning reports true only once the first round begins;
				// it is cleared when the loop ends or an exception escapes.
				cServiceStatus_Running = true;
				// The store is re-read every round, so changing the persisted setting switches the
				// updated database on the next pass; any other value logs and leaves the loop.
				if (PersistentData.getDssName().equals(eDss.HISTORICAL))
				{
					updateHistoricalDatabase();
				}
				else if (PersistentData.getDssName().equals(eDss.CURRENT))
				{
					updateCurrentDatabase();
				}
				else
				{
					MainActivity.getDatabaseLog().add(eLogType.Coded,"SrvUpdateDatabase>onHandleIntent>while> no database selected !", false, null);
					break;
				}
				
				Thread.sleep(1000);//avoid 100% CPU load
			}
			cServiceStatus_Running = false;
			// Once the loop has ended, the widget shows a placeholder instead of a count.
			updateWidget("***");

			MainActivity.getDatabaseLog().add(eLogType.Info,"Service1 (ID: "+Thread.currentThread().getId()+") - UpdateDatabase: stopped",false, null);
		}
		catch (Exception ex)
		{
			// An exception reaching here, such as an interrupt during the one-second sleep, ends
			// the loop; each update method catches its own errors, so a failed fetch alone does
			// not stop the service.
			MainActivity.getDatabaseLog().add(eLogType.Exception, ex.getMessage(), false, ex);
			MainActivity.getDatabaseLog().add(eLogType.Exception, "Service1 (1) (ID: "+Thread.currentThread().getId()+") - UpdateDatabase: stopped by exception",false, null);
			
			cServiceStatus_Running = false;
		}
	}

	//HISTORICAL: start at last event stamp

	private Boolean updateHistoricalDatabase()
	{
		// Returns true when new events were stored, false when none arrived or an error was
		// caught, and null when the fetch returned null; the loop ignores the result.
		try
		{		
			//Get last lobal event, but only once !
			if (cLatestHistoricalEvent == null)
			{
				// The last row of fetchAll(false) supplies the starting stamp from column index 3.
				Cursor mCursor = MainActivity.getDatabaseEvents(eDss.HISTORICAL).fetchAll(false);
	            if (mCursor.moveToLast())
	            {
	            	String mLastEvent = mCursor.getString(3);
	        		// The stored text may carry grouping separators; removing dots and commas lets
	        		// Long.valueOf parse it, e.g. "1.234.567" becomes 1234567.
	        		if (mLastEvent.contains("."))
	        		{
	        			mLastEvent = mLastEvent.replace(".", "");
	        			MainActivity.getDatabaseLog().add(eLogType.Coded,"SrvUpdateDatabase_Sync LastEvent value fixed (.)", false, null);
	        		}
	        		if (mLastEvent.contains(","))
	        		{
	        			mLastEvent = mLastEvent.replace(",", "");
	        			MainActivity.getDatabaseLog().add(eLogType.Coded,"SrvUpdateDatabase_Sync LastEvent value fixed (,)", false, null);
	        		}
	                cLatestHistoricalEvent = Long.valueOf(mLastEvent);
	            }
	            else
	            {
	            	// An empty store passes 0 as the starting stamp for the first request.
	            	cLatestHistoricalEvent = 0L;
	            }
	            mCursor.close();
			}

			//Fetch list
			ArrayList<Event> mEventsList =  GetFromServer.getLatestEvents("Historical", cLatestHistoricalEvent, MAXIMUM_FETCHED_EVENTS_PER_REQUEST);
			// null marks a parse failure: it is logged, but neither clears the error list nor
			// flags the widget, and the cached stamp stays unchanged.
			if (mEventsList == null)
			{
				MainActivity.getDatabaseLog().add(eLogType.Error,"Service1 (UpdateDatabase): XML handler parsing error", false, null);
	            return null;
			}
			// Any non-null reply, even an empty one, counts as successful contact and clears
			// earlier errors.
			getErrorList().clear();//satus: no error !
			// With no new events only the widget count is refreshed; no notification or vibration
			// follows.
			if (mEventsList.size()==0)
			{
				setWidgetNetworkError(false);//status: network ok !
				return false;
			}

            // The store is locked while rows are appended and trimmed to at most
            // MAXIMUM_HISTORICAL_ROWS; the catch block releases the lock if any step throws.
            MainActivity.getDatabaseEvents(eDss.HISTORICAL).setLock(true);
			MainActivity.getDatabaseEvents(eDss.HISTORICAL).addEvents(mEventsList);
			MainActivity.getDatabaseEvents(eDss.HISTORICAL).keepLatest(MAXIMUM_HISTORICAL_ROWS);
			// The stamp of the list's last element becomes the next starting point, so a reply of
			// 100 events ending at stamp 5000 makes the next request start from 5000.
			cLatestHistoricalEvent = mEventsList.get(mEventsList.size()-1).getStamp();
            MainActivity.getDatabaseEvents(eDss.HISTORICAL).setLock(false);
            
			//offers a ListView refresh
			BackgroundThread_GUI.refreshListView();//offers a ListView refresh
			Log.i("SRV-UpdateDatabase", "Historical updated");
			notifyWidget();//real information
			setWidgetNetworkError(false);//status: network ok !
			// The text carries the batch size, e.g. "New events: 3;", and notifyAndroidOs appends
			// the total.
			notifyAndroidOs("New events: " + mEventsList.size() +";");
			notifyVibrate("?");
			
			return true;
		}
		catch(Exception ex)
		{
			// Unlocking first keeps a failed round from leaving the store locked; then the message
			// is recorded and the widget shows the error marker.
			MainActivity.getDatabaseEvents(eDss.HISTORICAL).setLock(false);
			MainActivity.getDatabaseLog().add(eLogType.Exception,"Service1 (2)" + ex.getMessage(), false, ex);
			addErrorList(ex.getMessage());//set error info
			setWidgetNetworkError(true);
			return false; 
		}
	}

	private Boolean updateCurrentDatabase()
	{
		// Replaces the whole current store with the latest list each round, always asking from
		// stamp 0; return values follow updateHistoricalDatabase.
		try
		{	
			//Fetch list
			ArrayList<Event> mEventsList =  GetFromServer.getLatestEvents("Current", 0L, MAXIMUM_FETCHED_EVENTS_PER_REQUEST);
			if (mEventsList == null)
			{
				MainActivity.getDatabaseLog().add(eLogType.Error,"Service1 (UpdateDatabase): XML handler parsing error", false, null);
	            return null;
			}
			getErrorList().clear();//satus: no error !

			// The old row count is taken before deletion so that a change in size can trigger the
			// alert below.
			Cursor mCursor_Old = MainActivity.getDatabaseEvents(eDss.CURRENT).fetchAll(true);
			Integer mDatabaseOldSize = mCursor_Old.getCount();
			mCursor_Old.close();
            // The delete-and-insert pair runs under the lock, which the catch block releases on
            // failure.
            MainActivity.getDatabaseEvents(eDss.CURRENT).setLock(true);
            MainActivity.getDatabaseEvents(eDss.CURRENT).deleteAll();
            MainActivity.getDatabaseEvents(eDss.CURRENT).addEvents(mEventsList);
            MainActivity.getDatabaseEvents(eDss.CURRENT).setLock(false);

			//offers a ListView refresh
			BackgroundThread_GUI.refreshListView();
			notifyWidget();//real information
			setWidgetNetworkError(false);//status: network ok !
			// Integer against int unboxes, so this compares values; only a change in row count
			// alerts, e.g. 5 rows before and 5 after stay silent even if the events differ.
			if (mDatabaseOldSize!=mEventsList.size())
			{
				notifyAndroidOs("");
				notifyVibrate("?");
			}
			
			return true;
		}
		catch(Exception ex)
		{
			MainActivity.getDatabaseEvents(eDss.CURRENT).setLock(false);
			MainActivity.getDatabaseLog().add(eLogType.Exception,"Service1 (3)" + ex.getMessage(), false, ex);
			addErrorList(ex.getMessage());//set error info
			setWidgetNetworkError(true);
			return false; 
		}
	}
	
	private Boolean notifyWidget()
	{
		// Does nothing when notifications are disabled; otherwise AllAlarms wins over NotAck,
		// showing e.g. "12" total or "+3" not acknowledged, and with neither set the widget text
		// stays as it was.
		if ((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Enabled,ePersistentDataType.Boolean))
		{
			Cursor mCursor_Events_All = MainActivity.getDatabaseEvents(PersistentData.getDssName()).fetchAll(true);
			if ((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_AllAlarms,ePersistentDataType.Boolean))
			{
				//Show total number alarms
				updateWidget("" + mCursor_Events_All.getCount());
			}
			else if ((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_NotAck,ePersistentDataType.Boolean))
			{
				//Show total number alarms not ACK
				Cursor mCursor_Events_NotAck = MainActivity.getDatabaseEvents(PersistentData.getDssName()).fetchAll(true,null, false);
				updateWidget("+" + mCursor_Events_NotAck.getCount());
				mCursor_Events_NotAck.close();
			}
			mCursor_Events_All.close();
		}
		return true;
	}
	
	private Boolean notifyAndroidOs(String newEvents)
	{
		// Builds the text from the caller's prefix and the store's total, e.g. "New events: 3;
		// Total: 40", and adds the default tone only when the Sound setting is on.
		if ((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Enabled,ePersistentDataType.Boolean))
		{
			//get number of TOTAL records
			Cursor mCursor_Events_All = MainActivity.getDatabaseEvents(PersistentData.getDssName()).fetchAll(true);
			Boolean mSound = (Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Sound,ePersistentDataType.Boolean);
			createAndroidNotification(newEvents + " Total: "+ mCursor_Events_All.getCount(), "New events !", mSound);//shows notification to UI
			mCursor_Events_All.close();
		}
		return true;
	}

	private Boolean notifyVibrate(Object object)
	{
		// Starts VibrateService only when notifications are enabled, the device has a vibrator and
		// the Vibrating setting is on; the argument is unused, and the result says whether
		// vibration was started.
		if ((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Enabled,ePersistentDataType.Boolean))
		{
			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			if (v.hasVibrator() == true)
			{
				if ((Boolean)PersistentData.get(ePersistentDataKey.Settings_Notification_Vibrating,ePersistentDataType.Boolean))
				{
					Intent intentVibrate = new Intent(getApplicationContext(), VibrateService.class);
					startService(intentVibrate);
					return true;
				}
			}
		}
		return false;
	}

	
	
	@SuppressLint("NewApi")
	private void createAndroidNotification_API16(String subject, String title, Boolean sound)
	{
		try
		{
			// Tapping opens MainActivity; posting with id 0 makes each new notification replace
			// the previous one.
			Intent intent = new Intent(this, MainActivity.class);//tap > open main activity
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
			
			Notification noti = new Notification.Builder(this)
			.setContentTitle(title)
			.setContentText(subject)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pIntent).build();
	
			// With sound, the builder chain is repeated with the default notification tone added.
			if (sound)
			{
				noti = new Notification.Builder(this)//using .build() requires API 16 or later
				.setContentTitle(title).setContentText(subject).setSmallIcon(R.drawable.ic_launcher).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pIntent).build();
			}
			
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
	
			// hide the notification after its selected
			
			cNotificationManager.notify(0, noti);
		}
		catch (Exception ex)
		{
			MainActivity.getDatabaseLog().add(eLogType.Exception,"Service1 (4)" + ex.getMessage(), false, ex);
		}
	}
	
	private void createAndroidNotification_API14(String subject, String title, Boolean sound)
	{
		Intent resultIntent = new Intent(this, MainActivity.class);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for the same
		// target.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentIntent(resultPendingIntent)
				.setContentText(subject);
		if(sound)
		{
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		// This path posts with id 1 through its own manager lookup, independent of
		// cNotificationManager.
		int mNotificationId = 1;
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(SrvUpdateDatabase_Sync.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}
	
	/**
	 * Create notification for Android OS
	 * @param subject Subject string
	 * @param title Title string
	 */
	private void createAndroidNotification(String subject, String title, Boolean sound)
	{
		// Only API levels 14 to 17 post a notification: 14 and 15 use the compat builder, 16 and
		// 17 the platform builder, and any other level is only logged.
		switch(MainActivity.cAPI)
		{
		
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			createAndroidNotification_API14(subject,title, sound);
			break;
			
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			createAndroidNotification_API14(subject,title, sound);
			break;
			
		case Build.VERSION_CODES.JELLY_BEAN:
			createAndroidNotification_API16(subject,title, sound);
			break;
			
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
			createAndroidNotification_API16(subject,title, sound);
			break;
			
		default:
			MainActivity.getDatabaseLog().add(eLogType.Info,"Notification not supported for API: " + MainActivity.cAPI, false, null);
		}
	}
	
	
	
	/**
	 * Updates widget information
	 * @param info text to be displayed
	 */
	private void updateWidget(String info)
	{
		try
		{
			// Uses the activity's static context, so it depends on MainActivity having set it.
			Context mContext = MainActivity.cContext;
		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		    List<AppWidgetProviderInfo> mList = appWidgetManager.getInstalledProviders();
		    
		    if (mList==null)
		    {
		    	return;
		    }
		    
			for(AppWidgetProviderInfo widget:mList)
			{
				// Each installed provider labelled "Alarms" gets the same layout with the given
				// text and click targets.
				if(widget.label.contentEquals("Alarms"))
				{
			        RemoteViews remoteViews = new RemoteViews(mContext.getApplicationContext().getPackageName(),R.layout.widget_layout);
			        remoteViews.setTextViewText(R.id.widget_textView1,info);
			        
			        // Both the text and the image open MainActivity when tapped.
			        remoteViews.setOnClickPendingIntent(R.id.widget_textView1, PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0));
			        remoteViews.setOnClickPendingIntent(R.id.widget_imageView1, PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0));
			        
			        // Updating by provider name applies the views to every instance of that
			        // widget.
			        appWidgetManager.updateAppWidget(widget.provider,remoteViews);
				}
			}
		}
		catch (Exception ex)
		{
			MainActivity.getDatabaseLog().add(eLogType.Exception,"Service1 (5)" + ex.getMessage(), false, ex);
		}
	}

	private void setWidgetNetworkError(Boolean set)
	{
		// true shows the error marker "*!*"; false restores the count through notifyWidget, which
		// leaves the marker in place while notifications are disabled.
		if (set == true)
		{
			updateWidget("*!*");
		}
		else
		{
			notifyWidget();
		}
	}
	public static Boolean isRunning()
	{
		return cServiceStatus_Running;
	}
	
	public static synchronized LinkedList<String> getErrorList()
	{
		// Returns the shared list itself, not a copy.
		return cErrors;
	}

	/**
	 * Duplicates are checked against the newest entry. For example, errors A, B, B are stored as
	 * A, B, while A, B, A is stored as it comes.
	 */
	public static synchronized void addErrorList(String error)
	{
		if (getErrorList().peekLast()==null)
		{
			getErrorList().add(error);
		}
		else if (getErrorList().peekLast().equals(error)==false)
		{
			getErrorList().add(error);
		}
	}
	
	/**
	 * Requests the update loop to stop
	 */
	public static synchronized void stop()
	{
		// The loop checks the flag only after its current round and one-second sleep, so stopping
		// can take that long.
		cStopRequest = true;
	}
}
