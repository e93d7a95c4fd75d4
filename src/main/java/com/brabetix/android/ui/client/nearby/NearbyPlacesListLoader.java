/*
 * Fetches one page of nearby places in the background from the server, using a paging token and
 * the device location. It returns null when there is no network or no location fix.
 */
package com.brabetix.android.ui.client.nearby;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.NearbyPlacesList;
import com.brabetix.android.core.entity.extended.GPS;

public class NearbyPlacesListLoader extends AsyncTaskLoader<NearbyPlacesList> {

	private String mToken = null;
	private final GPS mGps;
	
	public NearbyPlacesListLoader(Context context, String token) {
		super(context);
		mToken = token;
		// The location is taken once at construction, so every load of this loader uses that same
		// fix.
		mGps = BrabetixApplication.getLocation();
	}

	
	@Override
	public NearbyPlacesList loadInBackground() {
		
		return (isNetworkAvailable() && mGps != null) ? AppController.ServerReadNearbyPlaces(Application.getAppConfig(), Application.getDbHandler(), mToken, mGps) : null;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) ? true : false;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// forceLoad on every start means no cached result is reused, and each start runs a new
		// request.
		forceLoad();
	}

}
