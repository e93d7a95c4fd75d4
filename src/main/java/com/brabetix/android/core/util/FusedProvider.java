package com.brabetix.android.core.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.brabetix.android.common.Application;

/**
 * Location from the Google Play services fused provider. While connected it keeps updates
 * running, so getLocation answers with a recent fix.
 */
public class FusedProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final long INTERVAL_MS = 30000;

	private GoogleApiClient googleApiClient;

	/**
	 * True when Google Play services are present and usable.
	 */
	public boolean checkForGoogleApi(Context c) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
	}

	public void connect(Context c) {
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(c.getApplicationContext())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
		if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
			googleApiClient.connect();
		}
	}

	public void disconnect() {
		if (googleApiClient != null) {
			if (googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			}
			googleApiClient.disconnect();
		}
	}

	/**
	 * The last fused fix, null while not connected or when there is none.
	 */
	public Location getLocation(Context c) {
		if (googleApiClient == null || !googleApiClient.isConnected()) {
			return null;
		}
		try {
			return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		} catch (SecurityException e) {
			Application.getExceptionHandler().handle(e);
			return null;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		LocationRequest request = new LocationRequest();
		request.setInterval(INTERVAL_MS);
		request.setFastestInterval(INTERVAL_MS / 2);
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
		} catch (SecurityException e) {
			Application.getExceptionHandler().handle(e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// only keeps the updates flowing; getLocation reads the provider's last fix
	}
}
