/*
 * Tests the clients filter screen opened from the clients list: status and tag choices narrow the
 * list, and plan-date choices change which planned clients show. Each test opens the list through
 * ClientRun and waits for today's two planned rows. It taps the filter icon, builds the filter
 * screen from the started intent and toggles check boxes with tap. It then leaves with the up
 * button and hands the screen's result to the home screen through ClientRun.returnFrom before
 * waiting for the new row count.
 */
package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.btprint.PrintRun;
import com.brabetix.android.core.entity.extended.LokacijaListView;
import com.brabetix.android.helpers.view.CheckBoxView;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClientsFilterActivityTest {

    /** Taps the check box of the row that reads text in one section of the filter screen. */
    static void tap(Activity filter, int section, String text) {
        // section is a layout id whose children are the filter rows; only CheckBoxView children
        // are compared, by the text of their text view.
        ViewGroup rows = (ViewGroup) filter.findViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof CheckBoxView
                    && text.equals(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.checkBox).performClick();
                return;
            }
        }
        // A missing row fails the test at once instead of leaving the filter silently unchanged.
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
        // The up button closes the filter; returnFrom passes the result the screen set back to the
        // paused home screen and resumes it.
        shadowOf(filter).clickMenuItem(android.R.id.home);
        ClientRun.returnFrom(filter, open);

        // Kafić Ban has the tag but is an active client; only Bistro Jarun is both.
        assertEquals("L-0004", ((LokacijaListView) ClientsFragmentTest.waitForRows(clients, 1).getItem(0)).id);
    }

    @Test
    public void rowsOfTomorrowsPlanShowTomorrowsPlanDate() throws Exception {
        ClientsFragment clients = ClientRun.openClients();
        ClientsFragmentTest.waitForRows(clients, 2);
        // Row labels become name followed by plan date; the home screen is then built again and
        // the drawer entry chosen again, so the rows are drawn with the new format.
        PrintRun.setConfig("defaults", "kupacLokacijaPrikazFormat", "{LokacijaNaziv} {DatumPlanObilaska}");
        ClientRun.home = Robolectric.buildActivity(HomeDrawerActivity.class).setup();
        AppRun.chooseDrawerEntry(ClientRun.home.get(), 1);
        clients = AppRun.shown(ClientRun.home.get(), ClientsFragment.class);
        ClientsFragmentTest.waitForRows(clients, 2);
        clients.getView().findViewById(R.id.ivFilter).performClick();
        Intent open = shadowOf(clients.getActivity()).getNextStartedActivity();

        Activity filter = Robolectric.buildActivity(ClientsFilterActivity.class, open).setup().get();
        Calendar c = Calendar.getInstance();
        // Both dates use the device's short date format for this screen, the same text the plan
        // rows show, so tap can find them.
        String today = DateFormat.getDateFormat(filter).format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = DateFormat.getDateFormat(filter).format(c.getTime());
        // Today starts checked and tomorrow unchecked, so these two taps swap the chosen plan
        // date.
        tap(filter, R.id.layoutPlanovi, today);
        tap(filter, R.id.layoutPlanovi, tomorrow);
        shadowOf(filter).clickMenuItem(android.R.id.home);
        ClientRun.returnFrom(filter, open);

        ListView list = ClientsFragmentTest.list(clients).getRefreshableView();
        // getView builds the first wrapped row directly, with the refreshable list as parent, so
        // its text is read without scrolling.
        View row = ClientsFragmentTest.waitForRows(clients, 1).getView(0, null, list);
        assertEquals("Pekara Trešnjevka " + tomorrow, ((TextView) row.findViewById(R.id.textClientName)).getText().toString());
    }
}
