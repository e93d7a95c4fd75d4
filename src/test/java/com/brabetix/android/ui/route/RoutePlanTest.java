/*
 * Marks a client of today's route plan as excused, then checks the local save and the write sync.
 * The test opens the plan from the drawer and opens its first day from the recorded intent. It
 * checks the first client, fills in the excuse dialog and confirms it, then reads the plan row
 * from the database. Finally it runs the ServerWriteService that the screen started and waits
 * until the row's status is no longer 1, which happens only after the sync has processed it.
 */
package com.brabetix.android.ui.route;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanTest {

    @Test
    public void routePlanOfTodayExcuseNoteIsSavedAndSent() {
        AppRun.loginAndFirstRead();
        final HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppRun.chooseDrawerEntry(home, AppRun.drawerEntry(home, R.string.drawer_menu_plan));
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = home.getFragmentManager().findFragmentById(R.id.content_frame);
                // The adapter is set only after the days load, so it is null-checked before it is
                // counted.
                return f instanceof RoutePlanFragment && ((RoutePlanFragment) f).getListAdapter() != null
                        && ((RoutePlanFragment) f).getListAdapter().getCount() > 0;
            }
        });
        RoutePlanFragment days = (RoutePlanFragment) home.getFragmentManager().findFragmentById(R.id.content_frame);
        // Clearing earlier recorded activities makes the next started activity the one this click
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        days.onListItemClick(days.getListView(), null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        final int datum = open.getIntExtra("datum", 0);
        // The first listed day is expected to be today.
        assertEquals(DateTimeUtil.getDate(null), datum);

        NavigationRoutePlanLocationActivity a = Robolectric.buildActivity(NavigationRoutePlanLocationActivity.class, open).setup().get();
        // The location fragment is the first fragment of the activity, and it lists today's two
        // clients.
        RoutePlanLocationFragment f = (RoutePlanLocationFragment) a.getFragmentManager().getFragments().get(0);
        assertEquals(2, f.getListAdapter().getCount());
        f.getListView().setItemChecked(0, true);
        // Menu item 2 opens the excuse dialog for the checked clients; idling lets the dialog
        // fragment be added.
        shadowOf(a).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ExcuseNoteDialogFragment excuse = null;
        // The dialog fragment is looked up by type; the last match is kept.
        for (Fragment x : a.getFragmentManager().getFragments())
            if (x instanceof ExcuseNoteDialogFragment)
                excuse = (ExcuseNoteDialogFragment) x;
        // The fields are taken from the dialog window's root view when the fragment is shown as a
        // dialog, and from the fragment's own view otherwise.
        View dialog = excuse.getDialog() != null ? excuse.getDialog().findViewById(R.id.textNote).getRootView() : excuse.getView();
        ((EditText) dialog.findViewById(R.id.textNote)).setText("Zatvoreno");
        ((CheckBox) dialog.findViewById(R.id.checkExcused)).setChecked(true);
        dialog.findViewById(R.id.buttonOk).performClick();

        assertEquals(a.getString(R.string.route_items_excused), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        PlanObilaska p = null;
        for (PlanObilaska x : Application.getDbHandler().getPlanoviObilskaForDate(datum))
            if ("L-0001".equals(x.lokacijaId))
                p = x;
        assertEquals("Zatvoreno", p.napomenaPutnika);
        assertEquals(1, p.opravdanoNeostvareno);
        // Right after the excuse the row is saved with the note, excused flag 1 and status 1.
        assertEquals(1, p.status);

        // The excuse starts ServerWriteService; it is built and started by hand because
        // Robolectric only records started services.
        Intent sync = shadowOf(a).getNextStartedService();
        assertEquals(ServerWriteService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(ServerWriteService.class, sync).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The sync is asynchronous; the row with the note leaving status 1 is what shows
                // the write has been processed.
                for (PlanObilaska x : Application.getDbHandler().getPlanoviObilskaForDate(datum))
                    if ("Zatvoreno".equals(x.napomenaPutnika) && x.status != 1)
                        return true;
                return false;
            }
        });
    }
}
