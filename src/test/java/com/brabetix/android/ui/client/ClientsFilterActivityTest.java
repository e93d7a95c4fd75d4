package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.brabetix.android.helpers.view.CheckBoxView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientsFilterActivityTest {

    /** Taps the check box of the row that reads text in one section of the filter screen. */
    static void tap(Activity filter, int section, String text) {
        ViewGroup rows = (ViewGroup) filter.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof CheckBoxView
                    && text.equals(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.checkBox).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void statusAndTagFilterShowOnlyMatchingClients() {
        ClientsFragment clients = ClientRun.openClients();
        ClientsFragmentTest.waitForRows(clients, 2);
        clients.getView().findViewById(R.id.ivFilter).performClick();
        Intent open = shadowOf(clients.getActivity()).getNextStartedActivity();

        Activity filter = Robolectric.buildActivity(ClientsFilterActivity.class, open).setup().get();
        // Today's plan date, chosen at first, is cleared.
        ((ViewGroup) filter.findViewById(R.id.layoutPlanovi)).getChildAt(1).findViewById(R.id.checkBox).performClick();
        tap(filter, R.id.layoutStatusi, "Potencijalni kupac");
        tap(filter, R.id.layoutTagovi, "Kafić");
        shadowOf(filter).clickMenuItem(android.R.id.home);
        ClientRun.returnFrom(filter, open);

        // Kafić Ban has the tag but is an active client; only Bistro Jarun is both.
        assertEquals("L-0004", ((LokacijaListView) ClientsFragmentTest.waitForRows(clients, 1).getItem(0)).id);
    }
}
