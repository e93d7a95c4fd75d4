package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientsFragmentTest {

    /** Opens the drawer entry "Clients" of the home screen and returns the client list fragment. */
    static ClientsFragment openClients(final HomeDrawerActivity home) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 1, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findClients(home) != null && findClients(home).getView() != null;
            }
        });
        return findClients(home);
    }

    static ClientsFragment findClients(HomeDrawerActivity home) {
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof ClientsFragment) {
                return (ClientsFragment) f;
            }
        }
        return null;
    }

    @Test
    public void clientListShowsTheRepsClients() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        final ClientsFragment clients = openClients(home);
        final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) clients.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        System.out.println("ROWS " + list.getAdapter().getCount());
    }
}
