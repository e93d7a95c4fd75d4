package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientsFragmentTest {

    static PullToRefreshListView list(ClientsFragment clients) {
        return (PullToRefreshListView) clients.getView().findViewById(R.id.list);
    }

    /** The client rows (without the pull-to-refresh header and footer) once the list holds n of them. */
    static ListAdapter waitForRows(ClientsFragment clients, final int n) {
        final ListView list = list(clients).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == n;
            }
        });
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** A finger drags over the view from y0 to y1. */
    static void drag(View view, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    @Test
    public void browseRefreshPageOnAndSearchTheClientList() throws Exception {
        ClientsFragment clients = ClientRun.openClients();
        // Today's visit plan is the first filter: Kafić Ban and Trgovina Dolac.
        assertEquals("Kafić Ban", ((LokacijaListView) waitForRows(clients, 2).getItem(0)).naziv);
        clients.getView().findViewById(R.id.clearTags).performClick();
        waitForRows(clients, 5);

        // The back office adds 25 clients; pulling the list syncs them in and shows the first page.
        for (int i = 10; i < 35; i++) {
            AppRun.server.putLokacija(new JSONObject().put("id", "L-01" + i).put("naziv", "Zz klijent " + i)
                    .put("sort", "Zz klijent " + i).put("search", "zz klijent " + i).put("adresa1", "Vlaška " + i + ", Zagreb")
                    .put("aktivan", 1).put("blokiran", 0).put("statusKupcaId", "KS-1"));
        }
        AppRun.pull(list(clients));
        AppRun.runStartedServices();
        waitForRows(clients, 25);

        // Scrolling to the end loads the next page.
        ListView rows = list(clients).getRefreshableView();
        for (int k = 0; k < 6; k++) {
            drag(rows, 360, 10);
        }
        waitForRows(clients, 30);

        ((EditText) clients.getView().findViewById(R.id.etClientSearch)).setText("dolac");
        ListAdapter found = waitForRows(clients, 1);
        assertEquals("L-0002", ((LokacijaListView) found.getItem(0)).id);

        // A row opens the visit screen of that client.
        list(clients).getRefreshableView().performItemClick(null, 1, 0);
        Intent visit = shadowOf(clients.getActivity()).getNextStartedActivity();
        assertEquals(NavigationVisitActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals("L-0002", visit.getStringExtra("LokacijaId"));
    }
}
