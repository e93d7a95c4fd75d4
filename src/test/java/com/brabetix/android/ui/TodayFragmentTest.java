/*
 * Robolectric test of today's event list on the home screen. After an event is saved and the list
 * has loaded, pulling to refresh must start ServerWriteReadService. Tapping the first event must
 * open the visit screen for its location, passing the location id as an extra.
 */
package com.brabetix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.services.ServerWriteReadService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TodayFragmentTest {

    @Test
    public void todaysEventsPullToSyncTapToOpen() {
        AppRun.loginAndFirstRead();
        AppRun.saveEvent(1);

        HomeDrawerActivity drawer = AppRun.home();
        final PullToRefreshListView list = (PullToRefreshListView) drawer.findViewById(R.id.listViewDiary);
        final ListView rows = list.getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the adapter exists and holds more than its header and footer views,
                // so at least one event row is present.
                return rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount();
            }
        });

        // Clears earlier starts, so the next started service is the one the pull caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppRun.pull(list);
        assertEquals(ServerWriteReadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        shadowOf(drawer).clearNextStartedActivities();
        // Data rows start after the header views, so the first event's position equals the header
        // count.
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(null, first, rows.getItemIdAtPosition(first));
        Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals("com.brabetix.android.VISIT_TAB", open.getAction());
        assertEquals("L-0001", open.getStringExtra("LokacijaId"));
    }
}
