/*
 * Checks planning from the weekly clients calendar, opened as drawer entry 1. One test sees
 * today's single weekly plan, adds a one-time plan in the editor, runs the write service until no
 * pending write data mentions the new id, and checks that the day then lists two plans. The other
 * picks a client through the name suggestions and checks that the saved plan reaches the stub
 * server with that client's location.
 */
package com.brabetix.android.ui.visit_plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VisitPlansTest {

    /**
     * Returns the first weekly calendar fragment that already has a view, or null while none has
     * one, so callers can poll it.
     */
    static Fragment calendar(Activity home) {
        for (Fragment f : home.getFragmentManager().getFragments())
            if (f instanceof WeeklyClientsCalendarFragment && f.getView() != null)
                return f;
        return null;
    }

    static LinearLayout planned(Fragment f) {
        return (LinearLayout) f.getView().findViewById(R.id.plannedVisitsButtonsLayout);
    }

    /** Types text into the client box and waits until the only suggestion is the client with that id. */
    static void suggest(final AutoCompleteTextView client, String text, final String id) {
        client.setText(text);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One item whose id is the expected one shows that filtering finished for this
                // text, not for earlier text.
                return client.getAdapter().getCount() == 1 && id.equals(((Lokacija) client.getAdapter().getItem(0)).id);
            }
        });
    }

    @Test
    public void clientsOpenOnTodaysPlanAndANewOneTimePlanIsSavedShownAndSynced() {
        AppRun.loginAndFirstRead();
        final HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        // Drawer index 1 is the entry that opens the weekly clients calendar.
        AppRun.chooseDrawerEntry(home, 1);
        // Today has a weekly plan for Kafić Ban, so the first entry of the day shows the plans tab.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = calendar(home);
                return f != null && planned(f).getChildCount() > 0;
            }
        });
        final Fragment f = calendar(home);
        // Today must list exactly one plan, for Kafić Ban, from the login data.
        assertEquals(1, planned(f).getChildCount());
        assertEquals("Kafić Ban", ((TextView) planned(f).getChildAt(0).findViewById(R.id.tvClientName)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        f.getView().findViewById(R.id.fabNewSchedule).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        EditScheduleItemActivity edit = Robolectric.buildActivity(EditScheduleItemActivity.class, open).setup().get();
        TextView client = (TextView) edit.findViewById(R.id.actv_client_name);
        client.setText("Trgovina Dolac");
        // Text and tag are set directly instead of picking a suggestion; the tag carries the
        // location id L-0002.
        client.setTag("L-0002");
        shadowOf(edit).clickMenuItem(1);
        assertTrue(edit.isFinishing());
        final String id = shadowOf(edit).getResultIntent().getStringExtra("newScheduleId");
        assertNotNull(id);

        // Saving started the write service; it is run by hand, and the wait ends once the pending
        // write data no longer contains the new id.
        Intent sync = shadowOf(edit).getNextStartedService();
        assertEquals(ServerWriteService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(ServerWriteService.class, sync).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pending write array is joined into one string only to search it; indexOf
                // returning -1 means the new id is no longer pending.
                return java.util.Arrays.toString(Application.getDbHandler().getDataToWrite(Application.getDbHandler().getDatabase())).indexOf(id) < 0;
            }
        });

        // The result is handed straight to the fragment's onActivityResult with request code 1;
        // the day should then list two plans.
        f.onActivityResult(1, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return planned(f).getChildCount() == 2;
            }
        });
    }

    @Test
    public void aVisitIsPlannedForAClientPickedByName() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppRun.chooseDrawerEntry(home, 1);
        Fragment f = AppRun.shown(home, WeeklyClientsCalendarFragment.class);
        f.getView().findViewById(R.id.fabNewSchedule).performClick();
        // The editor is built through the other test's helper so the repeat spinner's listener is
        // removed before layout.
        EditScheduleItemActivity edit = ClientCalendarFragmentTest.editor(shadowOf(home).getNextStartedActivityForResult().intent);
        AutoCompleteTextView client = (AutoCompleteTextView) edit.findViewById(R.id.actv_client_name);
        suggest(client, "dolac", "L-0002");
        // "pekara" does not extend "dolac", so all clients are searched again, not only the last matches.
        suggest(client, "pekara", "L-0005");
        // The suggestion is tapped in the drop-down list.
        client.showDropDown();
        // The drop-down's ListView is read from the private mPopup field by reflection, since
        // AutoCompleteTextView does not expose it.
        ListView list = ReflectionHelpers.<ListPopupWindow>getField(client, "mPopup").getListView();
        // Clicking position 0 fills the box with the suggestion's full name, which is checked
        // next.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Pekara Trešnjevka obrt", client.getText().toString());
        shadowOf(edit).clickMenuItem(1);
        final String id = shadowOf(edit).getResultIntent().getStringExtra("newScheduleId");
        // Saving queued the write services; running them sends the plan, and the wait checks the
        // server row carries location L-0005.
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JSONObject s = AppRun.server.getMaster("VisitSchedule").get(id);
                return s != null && "L-0005".equals(s.optString("KupacLokacijaRowID"));
            }
        });
    }
}
