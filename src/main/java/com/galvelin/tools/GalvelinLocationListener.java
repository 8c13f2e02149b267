/*
 * Keeps the last fix in two public fields that callers read when they need a position. Until a fix
 * arrives, the fields hold the constructor's values, and status or provider changes leave them
 * unchanged.
 */
package com.galvelin.tools;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the newest fix, starting from the saved position.
 */
public class GalvelinLocationListener implements LocationListener {
	public double latitude;
	public double longitude;

	public GalvelinLocationListener(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
