/*
 * Tests the route plan, whose days are listed in RoutePlanFragment and whose clients for each day
 * are listed in RoutePlanLocationFragment. The static helpers open the plan, open the first day
 * from its recorded intent, check rows by name, confirm a date in a DatePickerDialog and compute
 * the next working day. localPlan and serverPlan turn the app database and the stub server into
 * sets of "client@date" strings that compare equal when the plans match. The first test inserts an
 * empty day, moves one client back, deletes the other and syncs. The second test changes a price
 * on the server and downloads the price lists of the checked clients.
 */
package com.brabetix.android.ui.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanLocationFragmentTest {

    /**
     * The day in the integer form DateTimeUtil uses; pickDate splits it as year = datum / 10000,
     * month = the middle two digits and day = the last two.
     */
    static final int TODAY = DateTimeUtil.getDate(null);

    /** The home screen's drawer entry "Plan", once its list of days is loaded. */
    static RoutePlanFragment openPlan(final HomeDrawerActivity home) {
        AppRun.chooseDrawerEntry(home, AppRun.drawerEntry(home, R.string.drawer_menu_plan));
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = home.getFragmentManager().findFragmentById(R.id.content_frame);
                // The fragment is replaced asynchronously and loads its days afterwards, so the
                // wait needs the right type, a view and at least one row.
                return f instanceof RoutePlanFragment && f.getView() != null && ((RoutePlanFragment) f).getListAdapter().getCount() > 0;
            }
        });
        return (RoutePlanFragment) home.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the first day of the list and opens its clients as the app does; waits for the rows. */
    static RoutePlanLocationFragment openFirstDay(HomeDrawerActivity home, RoutePlanFragment days, int datum) {
        // Clearing earlier recorded activities makes getNextStartedActivity return the intent of
        // this click and not of an earlier screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        days.onListItemClick(days.getListView(), null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        // The day the intent carries must be the expected one, which also checks which day is
        // listed first.
        assertEquals(datum, open.getIntExtra("datum", 0));
        Activity a = Robolectric.buildActivity(NavigationRoutePlanLocationActivity.class, open).setup().get();
        // The wait below needs a loaded adapter, because the clients are read after the activity
        // is set up.
        final RoutePlanLocationFragment f = AppRun.shown(a, RoutePlanLocationFragment.class);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getListAdapter().getCount() > 0;
            }
        });
        return f;
    }

    /**
     * Checks every row whose toString equals name: it checks none when no row matches and all of
     * them when names repeat, and it leaves other rows' checks alone.
     */
    static void check(RoutePlanLocationFragment f, String name) {
        for (int i = 0; i < f.getListAdapter().getCount(); i++)
            if (f.getListAdapter().getItem(i).toString().equals(name))
                f.getListView().setItemChecked(i, true);
    }

    /** Picks this day in the date picker shown under tag and confirms it. */
    static void pickDate(Activity a, String tag, int datum) {
        // The menu click only queues the dialog fragment, so pending transactions and looper work
        // must run before the fragment can be looked up by its tag.
        a.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog d = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // DatePicker months start at zero, so 1 is subtracted from the middle two digits; for
        // example, a datum ending in 0315 sets month index 2 and day 15.
        d.getDatePicker().updateDate(datum / 10000, datum / 100 % 100 - 1, datum % 100);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's posted handling, so the caller can assert on its toast
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first working day after datum, as "insert empty day" shifts a plan. */
    static int nextWorkingDay(int datum) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateTimeUtil.getDate(datum));
        c.add(Calendar.DATE, 1);
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            c.add(Calendar.DATE, 2);
        return DateTimeUtil.getDate(c.getTime());
    }

    /** "client@date" of every planned client of the rep in the app's database. */
    static Set<String> localPlan() {
        Set<String> r = new TreeSet<String>();
        // Collects over every date that getPlanObilaskaDatumi returns for argument 0, as the same
        // set shape that serverPlan builds.
        for (Integer d : Application.getDbHandler().getPlanObilaskaDatumi(0))
            for (PlanObilaska p : Application.getDbHandler().getPlanoviObilskaForDate(d))
                if (p.lokacijaId != null)
                    r.add(p.lokacijaId + "@" + p.datum);
        return r;
    }

    /** The same, as the stub server holds the rep's plan. */
    static Set<String> serverPlan() {
        // A TreeSet makes equals depend only on the contents, so the order of server rows and
        // database rows does not matter.
        Set<String> r = new TreeSet<String>();
        // Only this rep's rows with a client are kept, matching what localPlan collects.
        for (JSONObject o : AppRun.server.getPlan())
            if (o.optString("putnikId").equals("A1B2C3D4-0001-4000-8000-000000000001") && !o.optString("lokacijaId").isEmpty())
                r.add(o.optString("lokacijaId") + "@" + o.optInt("datum"));
        return r;
    }

    @Test
    public void anEmptyDayIsInsertedAClientMovedIntoItAnotherDeletedAndTheServerHoldsTheSamePlan() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        RoutePlanFragment days = openPlan(home);

        // Insert an empty day today: today's clients go to the next working day.
        shadowOf(home).clickMenuItem(0);
        pickDate(home, "date_picker_fragment", TODAY);
        assertEquals(home.getString(R.string.route_day_move_success), ShadowToast.getTextOfLatestToast());
        // Today's clients are expected on the next working day as nextWorkingDay computes it, so
        // the test does not depend on which weekday it runs.
        int moved = nextWorkingDay(TODAY);
        assertTrue(localPlan().contains("L-0001@" + moved));
        assertTrue(localPlan().contains("L-0002@" + moved));
        // The first planned date from today on is later than today, which proves today was
        // emptied.
        assertTrue(Application.getDbHandler().getPlanObilaskaDatumi(TODAY).get(0) > TODAY);

        // Back to today with one of them; the other is taken off the plan.
        RoutePlanLocationFragment f = openFirstDay(home, days, moved);
        assertEquals(2, f.getListAdapter().getCount());
        check(f, "Trgovina Dolac");
        // Menu item 1 moves the checked clients to the day picked in the dialog tagged
        // SelectionDatePicker.
        shadowOf(f.getActivity()).clickMenuItem(1);
        pickDate(f.getActivity(), "SelectionDatePicker", TODAY);
        assertEquals(f.getString(R.string.route_items_moved), ShadowToast.getTextOfLatestToast());
        check(f, "Kafić Ban");
        // Menu item 3 deletes the checked clients from the plan.
        shadowOf(f.getActivity()).clickMenuItem(3);
        assertEquals(f.getString(R.string.route_items_deleted), ShadowToast.getTextOfLatestToast());

        final Set<String> plan = localPlan();
        assertTrue(plan.contains("L-0002@" + TODAY));
        // L-0001 is gone from every date of the plan, not only from today.
        assertTrue(!plan.toString().contains("L-0001"));

        // SetPlanObilaska: the server's plan becomes the app's.
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverPlan().equals(plan);
            }
        });
    }

    @Test
    public void thePriceListsOfThePlannedClientsAreDownloaded() {
        AppRun.loginAndFirstRead();
        // The office changes a price of the retail list (Trgovina Dolac's) after the first read.
        JSONObject row = null;
        // The loop keeps the last row of the master table Cjenik whose cjenikID is CJ-MP.
        for (JSONObject o : AppRun.server.getMaster("Cjenik").values())
            if (o.optString("cjenikID").equals("CJ-MP"))
                row = o;
        final String id = row.optString("id");
        try {
            // The row is copied through its JSON text before the price is changed, and the checked
            // JSON exception is rethrown unchecked because the test method declares no throws.
            AppRun.server.postMaster("Cjenik", new JSONObject(row.toString()).put("cijena", 9.99));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The local price must still differ before the download, otherwise the final assertion
        // would prove nothing.
        assertTrue(Application.getDbHandler().getCjenik(id).cijena != 9.99);

        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        final RoutePlanLocationFragment f = openFirstDay(home, openPlan(home), TODAY);
        check(f, "Kafić Ban");
        check(f, "Trgovina Dolac");
        // Menu item 4 downloads the price lists of the checked clients; the wait ends when the
        // dialog tagged cjenikDownloaded is added.
        shadowOf(f.getActivity()).clickMenuItem(4);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getFragmentManager().findFragmentByTag("cjenikDownloaded") != null;
            }
        });
        assertEquals(f.getString(R.string.visit_download_complete),
                f.getFragmentManager().findFragmentByTag("cjenikDownloaded").getArguments().getString("Message"));
        // After the download the local row holds the server's new price.
        assertEquals(9.99, Application.getDbHandler().getCjenik(id).cijena, 0.001);
    }
}
