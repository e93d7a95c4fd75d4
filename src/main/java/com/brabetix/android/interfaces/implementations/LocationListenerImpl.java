package com.brabetix.android.interfaces.implementations;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * LocationListener that ignores everything, so a listener overrides only what it needs, usually
 * onLocationChanged.
 */
public class LocationListenerImpl implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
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
