/*
 * Checks that the clients map screen places one marker for each listed client that has a position.
 * One of the five clients has its position reset and saved, and the tag filter is cleared so all
 * five are listed. The map is then opened from options menu item 2 on the clients tab. The
 * markers' positions, as a set of "lat;lon" strings, must equal the stored gps values of the other
 * four clients.
 */
package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Lokacija;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ShowMapClientsActivityTest {

    @Test
    public void listedClientsWithAPositionAreMarkedOnTheMap() {
        ClientsFragment clients = ClientRun.openClients();
        // Pekara Trešnjevka has lost its position.
        Lokacija pekara = Lokacija.get(Application.getDbHandler(), "L-0005");
        pekara.resetLocation();
        pekara.save(Application.getDbHandler());
        // Clearing the tags lifts today's plan filter, so the list holds all five clients,
        // including the one now without a position.
        clients.getView().findViewById(R.id.clearTags).performClick();
        ClientsFragmentTest.waitForRows(clients, 5);

        // The first entry of a day with plans shows the plans tab; the user picks the clients tab.
        ((ViewPager) clients.getActivity().findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(clients.getActivity()).clickMenuItem(2);
        Intent open = shadowOf(clients.getActivity()).getNextStartedActivity();
        // Resolving through the package manager checks where the intent actually leads, not just
        // what component it names.
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        assertEquals(ShowMapClientsActivity.class.getName(), to.activityInfo.name);
        ShowMapClientsActivity map = Robolectric.buildActivity(ShowMapClientsActivity.class, open).setup().get();

        List<Marker> markers = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
        Set<String> at = new HashSet<String>();
        for (Marker m : markers) {
            at.add(m.getPosition().latitude + ";" + m.getPosition().longitude);
        }
        Set<String> expected = new HashSet<String>();
        for (String id : new String[] { "L-0001", "L-0002", "L-0003", "L-0004" }) {
            Lokacija l = Lokacija.get(Application.getDbHandler(), id);
            // Stored gps is a "lat;lon" string; each half is parsed to a double and joined again,
            // so its text matches how the marker's doubles print.
            expected.add(Double.parseDouble(l.gps.split(";")[0]) + ";" + Double.parseDouble(l.gps.split(";")[1]));
        }
        // The size is checked as well, since two markers at one spot would collapse into one entry
        // of the set.
        assertEquals(4, markers.size());
        assertEquals(expected, at);
    }
}
