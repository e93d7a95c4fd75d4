package com.brabetix.android.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.brabetix.android.common.Application;
import com.brabetix.android.interfaces.implementations.LocationListenerImpl;

/**
 * Location from the platform LocationManager: one asynchronous lookup at a time, the best last
 * known fix, and the last accepted fix kept in the preferences as "latitude;longitude;time".
 */
public class LocationUtils {

	private static final String PREF_LAST_LOCATION = "lastKnownLocation";
	/** After this long without a fix the lookup answers with the last known location. */
	private static final long TIMEOUT_MS = 20000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private LocationManager lm;
	private LocationResult locationResult;
	private Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final LocationListener listener = new LocationListenerImpl() {
		@Override
		public void onLocationChanged(Location location) {
			finish(location);
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			finish(getLastKnownLocation(context));
		}
	};

	/**
	 * Starts listening on the enabled GPS and network providers; the first fix (or, after the
	 * timeout, the last known one) goes to result. False when no provider can be used.
	 */
	public boolean getLocation(Context c, LocationResult result) {
		context = c;
		locationResult = result;
		lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		boolean started = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (lm.isProviderEnabled(provider)) {
					lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
					started = true;
				}
			} catch (SecurityException e) {
				Application.getExceptionHandler().handle(e);
			} catch (IllegalArgumentException e) {
				// provider not present on this device
			}
		}
		if (started) {
			handler.postDelayed(timeout, TIMEOUT_MS);
		}
		return started;
	}

	public void stopLocating() {
		handler.removeCallbacks(timeout);
		if (lm != null) {
			lm.removeUpdates(listener);
		}
		locationResult = null;
	}

	private void finish(Location location) {
		LocationResult result = locationResult;
		stopLocating();
		if (result != null) {
			result.gotLocation(location);
		}
	}

	/**
	 * The newest last known fix of all providers, null when there is none.
	 */
	public static Location getLastKnownLocation(Context c) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Application.getExceptionHandler().handle(e);
			}
		}
		return best;
	}

	/**
	 * @return "latitude;longitude;time" (time in ms) of the last saved fix, null when none
	 */
	public static String getLastKnowLocationFromPreferences(Context c) {
		return c.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE)
				.getString(PREF_LAST_LOCATION, null);
	}

	public static void saveLastKnowLocationToPreferences(Context c, Location location) {
		if (location == null) {
			return;
		}
		c.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE).edit()
				.putString(PREF_LAST_LOCATION, location.getLatitude() + ";" + location.getLongitude() + ";" + location.getTime())
				.commit();
	}
}
