/*
 * Runs a polling loop off the UI thread that keeps the main screen in step with the sync service
 * while that service runs. doInBackground waits for SrvUpdateDatabase_Sync to start. Each pass
 * then publishes an online-status refresh, publishes a list refresh if one was requested, and
 * sleeps. onProgressUpdate carries these out on the UI thread through MainActivity's static
 * refresh methods. State lives in static volatile flags, so refreshListView and isRunning work
 * without a reference to the task.
 */
package com.example.mobilealarm1.gui.threads;

import android.os.AsyncTask;

import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.log.eLogType;
import com.example.mobilealarm1.services.SrvUpdateDatabase_Sync;
import com.example.mobilealarm1.storage.PersistentData;
import com.example.mobilealarm1.storage.eDss;

public class BackgroundThread_GUI extends AsyncTask<Integer, String, Long>  {
	
	/**
	 * Sleep per pass, in milliseconds: 10 s while the current database is selected, 5 s for
	 * historical. The setting is read on each pass, so a change applies from the next sleep.
	 */
	private final Long REFRESH_TIME_CURRENT = 10000L;
	private final Long REFRESH_TIME_HISTORICAL = 5000L;
	
	/**
	 * True only from the moment the service is seen running until the loop ends or throws;
	 * isRunning returns it.
	 */
	private static volatile Boolean cInProgress = false;
	private static volatile Boolean cStopGuiRefresh = false;
	private static volatile Boolean cGuiListViewNeedUpdate = false;
	private static volatile Boolean cGuiOnlineStatusNeedUpdate = false;
	
	/**
	 * Message kinds sent through publishProgress as their names and matched by name in
	 * onProgressUpdate.
	 */
	enum GuiObjects{
		ListView,
		OnlineStatus,
		Exit,
		Busy_On,
		Busy_Off
	}

	@Override
	protected Long doInBackground(Integer... params) {
				
			try {
				
				MainActivity.getDatabaseLog().add(eLogType.Info,"Thread GUI-worker (ID:"+Thread.currentThread().getId()+") : started",false,null);
				cInProgress = false;
				cStopGuiRefresh = false;
								
				// Wait until service is running !
				while(!SrvUpdateDatabase_Sync.isRunning())Thread.yield();
				
				// Reached once the yield loop above sees the service running; that loop spins with
				// no sleep and no timeout.
				cInProgress = true;
				// A stop request is only noticed after the current sleep, up to 10 s later.
				while( SrvUpdateDatabase_Sync.isRunning() && !cStopGuiRefresh){
					
					//Write online status
					publishProgress(new String[]{GuiObjects.OnlineStatus.toString()} );
				    
					// Listview update
					if(cGuiListViewNeedUpdate){
						
						MainActivity.getDatabaseLog().add(eLogType.Debug,"Thread GUI-worker (ID:"+Thread.currentThread().getId()+") : ListView update is required",false,null);
						publishProgress(new String[]{GuiObjects.ListView.toString()} );
						// Cleared after publishing. A request made during the sleep is served on
						// the next pass, so a list refresh can wait up to one period, for example
						// 5 s for historical.
						cGuiListViewNeedUpdate = false;
						Thread.sleep(((PersistentData.getDssName().equals(eDss.CURRENT)) ? REFRESH_TIME_CURRENT : REFRESH_TIME_HISTORICAL));
					
					}else{
						
						MainActivity.getDatabaseLog().add(eLogType.Debug,"Thread GUI-worker (ID:"+Thread.currentThread().getId()+") : ListView no update required",false,null);
						Thread.sleep(((PersistentData.getDssName().equals(eDss.CURRENT)) ? REFRESH_TIME_CURRENT : REFRESH_TIME_HISTORICAL));
					
					}
				}
				
				cInProgress = false;
				// onProgressUpdate drops this when stop() ended the loop, so the final refresh
				// happens only when the service itself stopped.
				publishProgress(new String[]{GuiObjects.Exit.toString()} );
				
				
			} catch (Exception e) {
				cInProgress = false;
				MainActivity.getDatabaseLog().add(eLogType.Exception, "BackgroundThread_GUI (1):" + e.getMessage(),false,e);
			}
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(String... values) {
		try {
			
			// After stop() has run, every queued message is ignored, Exit included.
			if(cStopGuiRefresh)return; // Refresh was stopped
			
			if(values[0].contentEquals(GuiObjects.Exit.toString())){
								
				MainActivity.refreshGui_ListView();
				MainActivity.refreshGui_OnlineStatus();
				MainActivity.setGui_BusyStatus(false);
				
				MainActivity.getDatabaseLog().add(eLogType.Info,"Thread GUI (ID:"+Thread.currentThread().getId()+") : stopped",false,null);
				
			}else if(values[0].contentEquals(GuiObjects.ListView.toString())){
				
				MainActivity.getDatabaseLog().add(eLogType.Debug,"Thread GUI (ID:"+Thread.currentThread().getId()+") : ListView updated",false,null);
				// The busy indicator stays on only while the list and overview name are redrawn.
				MainActivity.setGui_BusyStatus(true);
				MainActivity.refreshGui_ListView();
				MainActivity.refreshGui_OverviewName();
				MainActivity.setGui_BusyStatus(false);
				
			}else if(values[0].contentEquals(GuiObjects.OnlineStatus.toString())){
				
				MainActivity.refreshGui_OnlineStatus();
				MainActivity.getDatabaseLog().add(eLogType.Debug,"Thread GUI (ID:"+Thread.currentThread().getId()+") : OnlineStatus updated",false,null);

			}
			
			
		}catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception, "BackgroundThread_GUI (2):" + e.getMessage(),false,e);
		}
	}
	
	
	/**
	 * Runs on the UI thread before doInBackground, so isRunning reports false from the start of
	 * the task.
	 */
	@Override
	protected void onPreExecute() {
		try {
			cInProgress = false;
		} catch (Exception e) {
			MainActivity.getDatabaseLog().add(eLogType.Exception, "BackgroundThread_GUI (3):" + e.getMessage(),false,e);
		}
	}
	
	
	/**
	 * Only sets the shared flag; the loop sees it at its next check.
	 */
	public void stop(){
		cStopGuiRefresh = true;
	}
	
	
	public static Boolean isRunning(){
		return cInProgress;
	}
	
	
	public static void refreshListView(){
		cGuiListViewNeedUpdate = true;
	}
	
	
	public static void refreshOnlineStatus(){
		cGuiOnlineStatusNeedUpdate = true;
	}
	
	
}
