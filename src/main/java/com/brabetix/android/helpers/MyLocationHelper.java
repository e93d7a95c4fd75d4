package com.brabetix.android.helpers;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the previous one.
 */
public class MyLocationHelper {

	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int SIGNIFICANTLY_LESS_ACCURATE_M = 200;

	/**
	 * A fix less precise than minPrecisionMeters is never better. Otherwise a fix more than two
	 * minutes newer than the previous one is better and one more than two minutes older is not;
	 * in between, the more accurate one wins, and a newer fix also wins when it is as accurate, or
	 * at most 200 m worse and from the same provider.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation, int minPrecisionMeters) {
		if (location.hasAccuracy() && location.getAccuracy() > minPrecisionMeters) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE_M;

		boolean isFromSameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}
}
