/*
 * Handles each start request by running the vibrator for 500 milliseconds; binding is refused and
 * the service never stops itself.
 */
package com.example.mobilealarm1.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;

/**
 * Vibrates the device once when started.
 */
public class VibrateService extends Service
{
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    // Vibrate for 500 milliseconds
	    v.vibrate(500);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
