/*
 * Fetches the related graphic name for MainActivity_Detailed's current item from the server, off
 * the UI thread, and stores it through setRelatedGraphicName. It then publishes progress so that
 * enableJumpButton runs on the UI thread. If the fetch or the store throws, the error is logged
 * and the button is never enabled.
 */
package com.example.mobilealarm1.gui.threads;

import android.os.AsyncTask;

import com.example.mobilealarm1.communication.GetFromServer;
import com.example.mobilealarm1.gui.main.MainActivity;
import com.example.mobilealarm1.gui.main.MainActivity_Detailed;
import com.example.mobilealarm1.log.eLogType;

public class BackgroundThread_GUI_Detailed extends AsyncTask<Integer, String, Long>  {


	@Override
	protected Long doInBackground(Integer... params) {
				
			try {
				
				MainActivity.getDatabaseLog().add(eLogType.Info,"Thread "+ Thread.currentThread().getId() +" (UI_Detailed) : request related graphic",false,null);
				MainActivity_Detailed.setRelatedGraphicName(GetFromServer.getRelatedAddress(MainActivity_Detailed.cItemName));
				publishProgress(new String[]{"enable button"});
				
				
			} catch (Exception e) {
				MainActivity.getDatabaseLog().add(eLogType.Exception, "BackgroundThread_GUI_Detailed:" + e.getMessage(),false,e);
			}
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(String... values) {
		
		MainActivity_Detailed.enableJumpButton();
		
	}
	
}
