package com.brabetix.android.ui.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps the client screens' tests share: the way in through the home drawer, and the device. */
class ClientRun {

    /** The home screen of the last openClients. */
    static ActivityController<HomeDrawerActivity> home;

    /** Logs in, runs the first read and opens the home screen's drawer entry "Clients". */
    static ClientsFragment openClients() {
        // The list's update receiver lives in a process-wide LocalBroadcastManager: an earlier test's
        // screen is paused, as leaving it would, so it stops reloading the shared list.
        if (home != null) {
            try {
                home.pause();
            } catch (RuntimeException e) {
                // already paused
            }
        }
        AppRun.loginAndFirstRead();
        ClientRun.home = Robolectric.buildActivity(HomeDrawerActivity.class).setup();
        AppRun.chooseDrawerEntry(home.get(), 1);
        return AppRun.shown(home.get(), ClientsFragment.class);
    }

    /** The screen started for a result comes back with the result it set; the home screen resumes. */
    static void returnFrom(Activity screen, Intent opened) {
        home.pause();
        shadowOf(home.get()).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        home.resume();
    }

    /** The device's GPS reports a position. */
    static void placeDevice(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Taps OK in the app's styled dialog shown under tag. */
    static void confirm(android.app.FragmentManager fm, String tag) {
        fm.executePendingTransactions();
        DialogFragment d = (DialogFragment) fm.findFragmentByTag(tag);
        d.getDialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
