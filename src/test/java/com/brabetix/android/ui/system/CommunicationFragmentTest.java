/*
 * Checks that an event saved while offline is listed as unsent and leaves the list once a sync
 * runs online. The first half removes the active network, runs the read-write sync service by
 * hand, follows the home warning bar to the communication screen and counts one row. The second
 * half restores the network, pulls the list, runs the service intent the pull started, waits for
 * the list to empty and checks that the stub server holds the event.
 */
package com.brabetix.android.ui.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.services.ServerWriteReadService;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CommunicationFragmentTest {

    @Test
    public void unsentEventsListedUntilASyncSendsThem() {
        AppRun.loginAndFirstRead();
        Dogadjaj d = AppRun.saveEvent(1);
        final HomeDrawerActivity home = AppRun.home();

        // Offline, the sync fails and the home screen's warning bar leads to the unsent events.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the second half can restore it; setting null makes
        // the connectivity manager report no active network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Robolectric does not run started services by itself, so the sync service is built and
        // its start command called directly.
        Robolectric.buildService(ServerWriteReadService.class, new Intent()).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.warningBar).getVisibility() == View.VISIBLE;
            }
        });
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.warningBar).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(NavigationCommunicationActivity.class.getName(), open.getComponent().getClassName());
        NavigationCommunicationActivity comm = Robolectric.buildActivity(NavigationCommunicationActivity.class, open).setup().get();
        final ListView rows = ((PullToRefreshListView) comm.findViewById(R.id.list)).getRefreshableView();
        // The pull-to-refresh list's adapter includes its header and footer views, so they are
        // subtracted to leave only event rows.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

        // Back online, a pull starts the sync, which sends the event and empties the list.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Clearing started services makes getNextStartedService return the intent queued by the
        // pull rather than an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppRun.pull(comm.findViewById(R.id.list));
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent the pull queued is run by hand, so the test checks the sync that the pull
        // requested.
        Robolectric.buildService(ServerWriteReadService.class, sync).create().startCommand(0, 2);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 0;
            }
        });
        // Server rows are kept per table and keyed by id, so finding the event's id shows the send
        // reached the stub server.
        assertEquals(true, AppRun.server.getRows("Dogadjaj").containsKey(d.id));
    }
}
