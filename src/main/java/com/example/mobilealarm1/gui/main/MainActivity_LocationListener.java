/*
 * Forwards location events to SrvPostInfo: each new Location is sent as it is, a provider being
 * enabled or disabled is sent as a text message, and status changes are ignored.
 */
package com.example.mobilealarm1.gui.main;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.example.mobilealarm1.services.SrvPostInfo;

public class MainActivity_LocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		SrvPostInfo.sendInfo(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		SrvPostInfo.sendInfo("Location provider disabled");
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		SrvPostInfo.sendInfo("Location provider enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
