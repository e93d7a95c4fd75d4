/*
 * Tests the visit screen reached from the first row of today's plan in the clients list: starting
 * and ending a visit at a device position, and the calendar button. openVisit builds the screen
 * from the intent the list row started. onServer searches the stub server's rows of a table for
 * one belonging to client L-0001, optionally of one event type. Sync is driven by running the
 * started services, and each server check first polls until the row exists.
 */
package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Obilazak;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VisitFragmentTest {

    /** Opens the visit screen from the first row of the client list (today's plan: Kafić Ban). */
    static ActivityController<NavigationVisitActivity> openVisit() {
        ClientsFragment clients = ClientRun.openClients();
        ClientsFragmentTest.waitForRows(clients, 2);
        // Position 1 is the first client row, because the pull-to-refresh list holds its header
        // view at 0.
        ClientsFragmentTest.list(clients).getRefreshableView().performItemClick(null, 1, 0);
        Intent open = shadowOf(clients.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(NavigationVisitActivity.class, open).setup();
    }

    /** The row the server holds for client L-0001 in an activity table (of one event type), or null. */
    static JSONObject onServer(String table, String tip) {
        for (JSONObject o : AppRun.server.getRows(table).values()) {
            // A null tip accepts rows of any type; the first match in the server map's iteration
            // order is returned.
            if ("L-0001".equals(o.optString("lokacijaId")) && (tip == null || tip.equals(o.optString("tip")))) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void startAndEndAVisitAreRecordedAndSynced() {
        // Set before the visit screen is built, so a position is already available when the visit
        // starts; the same latitude is expected below to within 1e-6.
        ClientRun.placeDevice(45.8132, 15.9771);
        final Activity visit = openVisit().get();

        visit.findViewById(R.id.buttonVisit).performClick();
        // The same button both starts and ends the visit; each press asks for confirmation in the
        // dialog with this tag.
        ClientRun.confirm(visit.getFragmentManager(), "NoteVisitAndExitFragment");
        Obilazak started = Obilazak.getActiveByLokacijaId(Application.getDbHandler(), "L-0001");
        assertNotNull(started.datumVrijemePoc);
        assertEquals(45.8132, started.gpsPoc.latitude, 1e-6);
        // The start goes to the server as a visit event with the position.
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return onServer("Dogadjaj", "posjeta") != null;
            }
        });
        assertEquals(45.8132, onServer("Dogadjaj", "posjeta").optJSONObject("gps").optDouble("latitude"), 1e-6);

        visit.findViewById(R.id.buttonVisit).performClick();
        ClientRun.confirm(visit.getFragmentManager(), "NoteVisitAndExitFragment");
        // Ending the visit also closes the screen.
        assertTrue(visit.isFinishing());
        // The finished visit goes to the server with both times.
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return onServer("Obilazak", null) != null;
            }
        });
        assertTrue(onServer("Obilazak", null).has("datumVrijemeKraj"));
        assertTrue(onServer("Obilazak", null).has("gpsKraj"));
    }

    @Test
    public void calendarButtonOpensTheDeviceCalendarForTheVisit() {
        Activity visit = openVisit().get();
        visit.findViewById(R.id.buttonCalendar).performClick();
        Intent insert = shadowOf(visit).getNextStartedActivity();
        // The intent must be an insert into the device calendar's events, with the client's name
        // as title and its address as the event location.
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(android.provider.CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Kafić Ban", insert.getStringExtra(android.provider.CalendarContract.Events.TITLE));
        assertEquals("Trg bana Jelačića 3, Zagreb", insert.getStringExtra(android.provider.CalendarContract.Events.EVENT_LOCATION));
    }
}
