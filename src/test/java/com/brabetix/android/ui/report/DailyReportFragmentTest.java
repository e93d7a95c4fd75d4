/*
 * Tests the history list of days, whose rows hold each day's document count and total.
 * finishDocument stores a finished sales document dated today, and firstDay waits for the list,
 * which fills asynchronously, and returns the first row that is a real day. Three tests read the
 * list from three places: the home drawer's history, the same history read back from the stub
 * server after the phone's data is reset, and the history tab of a client's visit. Clicking a day
 * opens the client report, or the detail report from a visit, with that day in the intent.
 */
package com.brabetix.android.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.DnevnoIzvjesce;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DailyReportFragmentTest {

    /** A finished sales document of today, saved as the document screen does: draft, then finished. */
    public static void finishDocument(String lokacijaId, VrstaTransakcijeEnum vrsta, String nacinPlacanjaId, double osnovica, double ukupno) {
        Dokument d = new Dokument();
        // init runs before the fields are set.
        d.init();
        d.datum = DateTimeUtil.getDate(null);
        d.lokacijaId = lokacijaId;
        d.vrstaTransakcije = vrsta;
        d.nacinPlacanjaId = nacinPlacanjaId;
        d.osnovicaIznos = osnovica;
        d.ukupnoIznos = ukupno;
        // The rep id is read from the database so the document belongs to the logged-in rep.
        d.putnikId = Application.getPutnikId(Application.getDbHandler());
        // Saved twice, as the javadoc says: first with the status init left, then again with
        // status 1.
        Application.getDbHandler().saveDokument(null, d);
        d.status = 1;
        Application.getDbHandler().saveDokument(null, d);
    }

    @Test
    public void historyShowsTheDaysActivityAndOpensTheDay() {
        AppRun.loginAndFirstRead();
        finishDocument("L-0001", VrstaTransakcijeEnum.VPNAR, "NP-T", 100, 125);
        // Two documents at two clients on the same day give one row for today with a count of 2.
        finishDocument("L-0002", VrstaTransakcijeEnum.VPNAR, "NP-T", 40, 50);
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        // Opens the history through the drawer entry with that label and returns its fragment.
        DailyReportFragment days = AppRun.openDrawer(home, R.string.drawer_menu_history, DailyReportFragment.class);
        ListView list = ((PullToRefreshListView) days.getView().findViewById(R.id.list)).getRefreshableView();
        int row = firstDay(list);
        DnevnoIzvjesce today = (DnevnoIzvjesce) list.getAdapter().getItem(row);
        assertEquals(DateTimeUtil.getDate(null), today.datum);
        assertEquals(2, today.dokumenata);

        // Clicking the day starts the client report with the day's date in Datum.
        list.performItemClick(null, row, row);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brabetix.android.CLIENT_REPORT", open.getAction());
        assertEquals(DateTimeUtil.getDate(null), open.getIntExtra("Datum", 0));
    }

    /** Waits for the history list's first real day and returns its row. */
    static int firstDay(final ListView list) {
        // The adapter may be null, or hold rows that are not days or have a datum of 0 or less,
        // until loading ends; the wait lasts until a real day is present.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    Object o = list.getAdapter().getItem(i);
                    if (o instanceof DnevnoIzvjesce && ((DnevnoIzvjesce) o).datum > 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        int row = 0;
        // Skips the same non-day rows; the wait above makes sure a match exists before this loop
        // runs.
        while (!(list.getAdapter().getItem(row) instanceof DnevnoIzvjesce) || ((DnevnoIzvjesce) list.getAdapter().getItem(row)).datum <= 0) {
            row++;
        }
        return row;
    }

    @Test
    public void historyIsReadFromTheServerWhenThePhoneHasNone() throws Exception {
        AppRun.loginAndFirstRead();
        finishDocument("L-0001", VrstaTransakcijeEnum.VPNAR, "NP-T", 100, 125);
        // The document is written to the stub server first so it can come back from there below;
        // the call is expected to return 0.
        assertEquals(0, AppController.ServerWrite(Application.getAppConfig(), Application.getDbHandler()));
        // The office orders a reset of the rep's data: the next read empties the phone's database.
        AppRun.server.getAccount("demo", "ana").put("resetData", 1);
        AppController.ServerRead(Application.getAppConfig(), Application.getDbHandler());
        // After the read the phone has no days of history left.
        assertEquals(0, Application.getDbHandler().getDnevnoIzvjesceDatumArrayList(0).size());

        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        DailyReportFragment days = AppRun.openDrawer(home, R.string.drawer_menu_history, DailyReportFragment.class);
        ListView list = ((PullToRefreshListView) days.getView().findViewById(R.id.list)).getRefreshableView();
        DnevnoIzvjesce today = (DnevnoIzvjesce) list.getAdapter().getItem(firstDay(list));
        assertEquals(DateTimeUtil.getDate(null), today.datum);
        // One document at total 125 (the ukupno, not the base of 100) comes back from the server.
        assertEquals(1, today.dokumenata);
        assertEquals(125, today.iznos, 0.001);
    }

    @Test
    public void clientHistoryTabListsTheClientsDaysAndOpensOne() {
        AppRun.loginAndFirstRead();
        finishDocument("L-0001", VrstaTransakcijeEnum.VPNAR, "NP-T", 100, 125);
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class).putExtra("LokacijaId", "L-0001");
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        ((ViewPager) visit.findViewById(R.id.pager)).setCurrentItem(2);
        DailyReportFragment history = AppRun.shown(visit, DailyReportFragment.class);
        ListView list = ((PullToRefreshListView) history.getView().findViewById(R.id.list)).getRefreshableView();
        int row = firstDay(list);
        DnevnoIzvjesce today = (DnevnoIzvjesce) list.getAdapter().getItem(row);
        assertEquals(DateTimeUtil.getDate(null), today.datum);
        assertEquals(1, today.dokumenata);

        list.performItemClick(null, row, row);
        Intent open = shadowOf(visit).getNextStartedActivity();
        assertEquals("com.brabetix.android.DETAIL_REPORT", open.getAction());
        assertEquals("L-0001", open.getStringExtra("LokacijaId"));
        assertEquals(DateTimeUtil.getDate(null), open.getIntExtra("Datum", 0));
        // From a visit, the detail intent also carries the rep id and the OpenDetailSolo flag.
        assertEquals(Application.getPutnikId(Application.getDbHandler()), open.getStringExtra("putnikId"));
        assertTrue(open.getBooleanExtra("OpenDetailSolo", false));
    }
}
