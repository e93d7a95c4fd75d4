/*
 * Records the device's position as breadcrumbs while tracking is enabled, running as a foreground
 * service until tracking is turned off. onStartCommand loads the distance, time and precision
 * thresholds from the database. It then requests updates either from the fused provider through a
 * GoogleApiClient, which begins once connected, or from LocationManager's GPS and network
 * providers, which also serve as the fallback when the client fails to connect. Each listener
 * first checks that tracking is still active and stops everything if it is not; otherwise it
 * filters the fix against lastLocation before saveBreadcrumb stores it. The static thresholds and
 * the serviceWorking flag are shared by all these paths.
 */
package com.brabetix.android.breadcrumbs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.BreadcrumbSettings;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.entity.Breadcrumb;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.util.LocationUtils;
import com.brabetix.android.helpers.BatteryHelper;
import com.brabetix.android.helpers.MyLocationHelper;
import com.brabetix.android.helpers.NotificationHelper;
import com.brabetix.android.interfaces.implementations.LocationListenerImpl;

import java.util.Calendar;

public class BreadcrumbService extends Service  implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public final static int SERVICE_FOREGROUND_ID = 12345;

    /**
     * Defaults used when no BreadcrumbSettings are stored; onStartCommand overwrites them, and the
     * request builders and fix filters read them afterwards.
     */
    public static float MIN_DISTANCE_M = 50;
    public static long MIN_TIME_SEC = 10;
    public static long MIN_TIME_SEC_2 = 5;
    public static int MIN_FILTER_PRECISION = 50;

    /**
     * Set on the first start and cleared in onDestroy, so repeated start calls while the service
     * runs do not reread settings or register a second set of updates.
     */
    public static boolean serviceWorking = false;

    private LocationManager lManager;
    private Location lastLocation;

    private GoogleApiClient mGoogleApiClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!serviceWorking) {
            serviceWorking = true;

            DbHandler dbHandler = Application.getDbHandler();
            BreadcrumbSettings settings = dbHandler.getBreadcrumbSettings();
            if (settings != null) {
                MIN_DISTANCE_M = settings.minDistance;
                MIN_TIME_SEC = settings.minSeconds;

                // The network interval is five seconds shorter than the GPS one while that stays
                // positive, and 5 otherwise: 30 gives 25, 8 gives 3, and 5 or less gives 5.
                MIN_TIME_SEC_2 = (MIN_TIME_SEC - 5 > 0) ? MIN_TIME_SEC - 5 : 5;

                MIN_FILTER_PRECISION = settings.minFilterPrecision;
            }

            if(BrabetixApplication.isFusedProviderEnabled()){
                buildGoogleApiClient(getApplicationContext());
            }else{
                startLocationManagerUpdates();
            }

            startForeground(SERVICE_FOREGROUND_ID, getNotification(getString(R.string.notification_breadcrumbs)));
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private void startLocationManagerUpdates()
    {
        lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Each provider is registered only if it is enabled at this moment, so with both disabled
        // nothing is requested. With the defaults, GPS asks for updates every 10000 ms and network
        // every 5000 ms, both with a 50 m minimum distance.
        if (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME_SEC * 1000, MIN_DISTANCE_M, mLocationListener);
        }

        if (lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_SEC_2 * 1000, MIN_DISTANCE_M, netLocationListener);
        }

    }

    android.location.LocationListener mLocationListener = new LocationListenerImpl() {

        @Override
        public void onLocationChanged(Location location) {
            // Tracking state is checked again on every fix, so turning it off in the preference or
            // the defaults dictionary stops the service at the next update.
            if (getBreadcrumbActive()) {
                if (location != null
                        && MyLocationHelper.isBetterLocation(location, lastLocation, MIN_FILTER_PRECISION)) {

                    saveBreadcrumb(location);
                }
            } else {
                stopRequestingUpdates();
            }
        }

    };

    android.location.LocationListener netLocationListener = new LocationListenerImpl() {

        @Override
        public void onLocationChanged(Location location) {
            if (getBreadcrumbActive()) {
                // A network fix must pass three tests: if the last saved fix came from GPS, at
                // least MIN_TIME_SEC must separate the two fix times; it must lie more than
                // MIN_DISTANCE_M from that fix; and isBetterLocation must accept it. With the
                // defaults, a network fix 6 s after a GPS fix is dropped, while one 12 s later and
                // 80 m away goes on to the precision check.
                if (location != null
                        && ((lastLocation == null || !LocationManager.GPS_PROVIDER.equals(lastLocation.getProvider())) || location.getTime() - lastLocation.getTime() >= MIN_TIME_SEC * 1000 /*allow to replace GPS only after certain time passed*/)
                        && (lastLocation == null || !(location.distanceTo(lastLocation) <= MIN_DISTANCE_M))
                        && MyLocationHelper.isBetterLocation(location, lastLocation, MIN_FILTER_PRECISION)) {

                    saveBreadcrumb(location);
                }
            } else {
                stopRequestingUpdates();
            }
        }

    };

    /**
     * Builds a breadcrumb from the battery state, the current time and the fix. It is stored only
     * when the last-known location saved in preferences passes checkValidityGpsReading; otherwise
     * nothing is written and lastLocation keeps its old value.
     */
    private void saveBreadcrumb(Location location) {

        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.batteryLevel = BatteryHelper.getBatteryLevel(getApplicationContext());
        breadcrumb.isCharging = BatteryHelper.isDeviceCharging(getApplicationContext());

        breadcrumb.datumVrijeme = Calendar.getInstance().getTime();

        GPS gps = new GPS();
        gps.datumVrijeme = Calendar.getInstance().getTime();
        gps.latitude = location.getLatitude();
        gps.longitude = location.getLongitude();
        gps.preciznost = location.getAccuracy();

        String lastKnownLocation = LocationUtils.getLastKnowLocationFromPreferences(getApplicationContext());

        if(BrabetixApplication.checkValidityGpsReading(lastKnownLocation)) {
            // Age of the reading in whole seconds between now and the fix time, truncated, so a
            // fix taken 4500 ms ago gives 4.
            gps.starostOcitanja = (int) ((System.currentTimeMillis() - location.getTime()) / 1000);

            LocationUtils.saveLastKnowLocationToPreferences(getApplicationContext(), location);

            breadcrumb.gps = gps;

            Application.getDbHandler().saveBreadcrumb(null, breadcrumb);

            // lastLocation changes only after a save, so later filters compare against the last
            // stored breadcrumb, not the last fix received.
            lastLocation = location;

            BrabetixApplication.setGpsLokacija(location);
        }

    }

    private void stopRequestingUpdates() {
        // A non-null lManager means the LocationManager path ran, including the fallback after a
        // failed connection; otherwise the fused listener is removed. stopSelf leads to onDestroy,
        // which repeats this removal and clears serviceWorking.
        if (lManager != null) {
            lManager.removeUpdates(mLocationListener);
            lManager.removeUpdates(netLocationListener);
        }else {
            if(BrabetixApplication.isFusedProviderEnabled()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
        stopForeground(true);
        stopSelf();
    }

    private boolean getBreadcrumbActive() {
        // Tracking is active only when the defaults dictionary has imaGeoTragove equal to 1 and
        // the "breadcrumbs" preference, written by LocationAlarmReceiver, is true; a missing
        // dictionary means inactive.
        boolean active = false;

        CDefaults defaults = (CDefaults) Application.getDbHandler()
                .getAppDictionary("defaults");

        if (defaults != null && defaults.imaGeoTragove == 1) {
            SharedPreferences settings = getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE);
            active = settings.getBoolean("breadcrumbs", false);
        }

        return active;
    }

    @Override
    public void onDestroy() {
        if (lManager != null) {
            lManager.removeUpdates(mLocationListener);
            lManager.removeUpdates(netLocationListener);
        }else {
            if(BrabetixApplication.isFusedProviderEnabled()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
        if (mGoogleApiClient != null) {
            // Disconnecting ends the fused session, and clearing serviceWorking afterwards lets
            // the next start read settings and register updates again.
            mGoogleApiClient.disconnect();
        }
        stopForeground(true);

        serviceWorking = false;

        super.onDestroy();
    }

    /**
     * Builds the notification that startForeground needs to keep the service in the foreground;
     * its content intent wraps an empty Intent.
     */
    private Notification getNotification(String message) {
        CharSequence tickerText = getString(R.string.app_name);

        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = message;
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification notification = NotificationHelper.build(new Notification.Builder(this)
                .setSmallIcon(NotificationHelper.getNotificationIconResource())
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent));

        return notification;
    }

    /* GMS location provider functions */

    protected void startFusedLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, createLocationRequest(), this);
    }

    /**
     * Fused requests use the GPS interval as both the normal and the fastest interval, with the
     * same minimum displacement and high-accuracy priority.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(MIN_TIME_SEC * 1000);
        mLocationRequest.setFastestInterval(MIN_TIME_SEC * 1000);
        mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_M);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * connect returns at once; updates start only in onConnected, and onConnectionFailed switches
     * to LocationManager.
     */
    protected synchronized void buildGoogleApiClient(Context context) {

        GoogleApiClient.Builder builderApiClient = new GoogleApiClient.Builder(context);
        builderApiClient.addConnectionCallbacks(this);
        builderApiClient.addOnConnectionFailedListener(this);
        builderApiClient.addApi(LocationServices.API);

        mGoogleApiClient = builderApiClient.build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (getBreadcrumbActive()) {
            if (MyLocationHelper.isBetterLocation(location, lastLocation, MIN_FILTER_PRECISION)) {
                saveBreadcrumb(location);
            }
        } else {
            stopRequestingUpdates();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        startFusedLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension is only logged, and no updates are requested again here.
        Log.d("Location", "Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        startLocationManagerUpdates();
    }
}
