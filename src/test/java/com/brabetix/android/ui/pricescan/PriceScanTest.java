/*
 * Runs price scans against the stub server's data. Helpers walk from a client visit to the
 * price-scan selection screen, record on its rows and move on to the review. Four tests cover
 * quick recording on the list, the item pager, submitting with e-mail followed by a prefilled next
 * scan, and a scan with no recorded items. Tests pause the screen they recorded on before reading
 * the scan back from the database with PriceScan.get.
 */
package com.brabetix.android.ui.pricescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.PriceScan;
import com.brabetix.android.core.entity.extended.PriceScanStavka;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.emailing.EmailingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Price scans: client → visit → the template's button, run against the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class PriceScanTest {

    /** Client → visit → the price-scan button; returns the PRICE_SCAN_SELECTION intent it sends. */
    private static Intent pressPriceScanButton(String lokacijaId) {
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class);
        v.putExtra("LokacijaId", lokacijaId);
        // The visit is built for the given location, whose template supplies the price-scan
        // buttons.
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout scans = (LinearLayout) visit.findViewById(R.id.linearLayoutPriceScan);
        // Clicks the first price-scan button of the visit.
        scans.getChildAt(0).performClick();
        Intent n;
        // Drains the started activities, since the click may not be the only start; the first with
        // the selection action is returned, and running out (null) ends in the AssertionError.
        while ((n = shadowOf(visit).getNextStartedActivity()) != null) {
            if ("com.brabetix.android.PRICE_SCAN_SELECTION".equals(n.getAction())) {
                return n;
            }
        }
        throw new AssertionError("no price-scan button");
    }

    /** Opens the selection and waits until the prefill download is over. */
    private static ActivityController<NavigationPriceScanSelectionActivity> openSelection(Intent i) {
        final ActivityController<NavigationPriceScanSelectionActivity> c = Robolectric.buildActivity(NavigationPriceScanSelectionActivity.class, i).setup();
        // The list fragment is added only after the prefill download ends, so its presence is the
        // signal to stop waiting.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.get().getFragmentManager().findFragmentByTag("listFragment") != null;
            }
        });
        // Runs what the fragment posted so its list is filled before tests read it.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static PriceScanSelectionFragment list(NavigationPriceScanSelectionActivity a) {
        return (PriceScanSelectionFragment) a.getFragmentManager().findFragmentByTag("listFragment");
    }

    /** Quick recording on a row: open the flag strip, mark available, type the price. */
    private static void recordQuickly(ListView l, int position, String price) {
        // A null convertView makes the adapter inflate a fresh row for that position; the clicks
        // and price below act on that row.
        View r = l.getAdapter().getView(position, null, l);
        r.findViewById(R.id.layoutFlags).performClick();
        r.findViewById(R.id.layoutAvailable).performClick();
        ((EditText) r.findViewById(R.id.editPrice)).setText(price);
    }

    private static String priceScanId(Intent review) {
        return review.getStringExtra("PriceScanId");
    }

    private static Intent next(ActivityController<NavigationPriceScanSelectionActivity> c) {
        // Menu.FIRST moves on to the review, whose intent carries the scan's PriceScanId.
        shadowOf(c.get()).clickMenuItem(android.view.Menu.FIRST);
        Intent review = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("com.brabetix.android.PRICE_SCAN_REVIEW", review.getAction());
        // Pauses the selection before the caller reads the scan back.
        c.pause();
        return review;
    }

    @Test
    public void selectionListsTheTemplateAndRecordsQuickly() {
        AppRun.loginAndFirstRead();
        ActivityController<NavigationPriceScanSelectionActivity> c = openSelection(pressPriceScanButton("L-0001"));
        ListView l = list(c.get()).getListView();
        // The template at this client lists three products.
        assertEquals(3, l.getAdapter().getCount());
        recordQuickly(l, 0, "0.85");
        // One recorded row out of three gives the counter "1 / 3".
        assertTrue(((TextView) c.get().findViewById(R.id.textViewInfo)).getText().toString().startsWith("1 / 3"));
        // A search and its clearing keep what was recorded: the scan below is saved with it.
        EditText search = (EditText) c.get().getActionBar().getCustomView().findViewById(R.id.search_text);
        search.setText("voda");
        search.setText("");
        Intent review = next(c);

        PriceScan ps = PriceScan.get(Application.getDbHandler(), priceScanId(review));
        // Only the recorded row becomes an item; the two untouched rows are not saved.
        assertEquals(1, ps.stavke.size());
        PriceScanStavka s = ps.stavke.get(0);
        // Row 0 of the list is product 1001.
        assertEquals("1001", s.proizvodSifra);
        assertEquals(1, s.prisutan);
        assertEquals(0.85, s.cijena, 0.001);
    }

    @Test
    public void itemPagerRecordsPricePresenceAndPromotion() {
        AppRun.loginAndFirstRead();
        ActivityController<NavigationPriceScanSelectionActivity> c = openSelection(pressPriceScanButton("L-0001"));
        ListView l = list(c.get()).getListView();
        // Position 1 is both the clicked row and the Position extra the item screen receives.
        l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
        Intent item = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("com.brabetix.android.PRICE_SCAN_ITEM", item.getAction());
        assertEquals(1, item.getIntExtra("Position", -1));
        // The selection is paused before the item screen is built from its intent.
        c.pause();

        ActivityController<NavigationPriceScanItemActivity> p = Robolectric.buildActivity(NavigationPriceScanItemActivity.class, item).setup();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) p.get().findViewById(R.id.pager);
        // The pager opens on the page of the clicked position.
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // The pager may hold several page fragments, so the page for product 1002 is found by its
        // ProizvodSifra argument.
        for (android.app.Fragment f : p.get().getFragmentManager().getFragments()) {
            if (f instanceof PriceScanItemFragment && "1002".equals(f.getArguments().getString("ProizvodSifra"))) {
                page = f.getView();
            }
        }
        // The title ends with the product's EAN on its own line.
        assertTrue(((TextView) page.findViewById(R.id.title).findViewById(R.id.text)).getText().toString().endsWith("\nEAN: 3850000000028"));
        ((CheckBox) page.findViewById(R.id.checkBoxAvailable)).setChecked(true);
        ((CheckBox) page.findViewById(R.id.checkBoxPromotion)).setChecked(true);
        ((EditText) page.findViewById(R.id.editTextPrice)).setText("1.95");
        // Pausing the item screen comes before the scan is read back; presence, promotion and
        // price each show up on the one item.
        p.pause();

        PriceScan ps = PriceScan.get(Application.getDbHandler(), item.getStringExtra("PriceScanId"));
        assertEquals(1, ps.stavke.size());
        PriceScanStavka s = ps.stavke.get(0);
        assertEquals("1002", s.proizvodSifra);
        assertEquals(1, s.prisutan);
        assertEquals(1, s.promocija);
        assertEquals(1.95, s.cijena, 0.001);
    }

    @Test
    public void reviewSubmitsAndEmailsThenTheNextScanIsPrefilledFromTheStub() throws Exception {
        AppRun.loginAndFirstRead();
        ActivityController<NavigationPriceScanSelectionActivity> c = openSelection(pressPriceScanButton("L-0001"));
        recordQuickly(list(c.get()).getListView(), 0, "0.85");
        Intent i = next(c);
        String id = priceScanId(i);

        ActivityController<NavigationPriceScanSelectedActivity> r = Robolectric.buildActivity(NavigationPriceScanSelectedActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 1 opens the send dialog, tagged "tagSend".
        shadowOf(r.get()).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment send = (DialogFragment) r.get().getFragmentManager().findFragmentByTag("tagSend");
        // The second button: "submit and e-mail".
        send.getDialog().findViewById(R.id.genericButton2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitted (back to the visit), then the e-mail screen on top (the latest start comes first).
        Intent email = shadowOf(r.get()).getNextStartedActivity();
        assertEquals(EmailingActivity.class.getName(), email.getComponent().getClassName());
        assertEquals(id, email.getStringExtra("EmailActivityId"));
        assertEquals("com.brabetix.android.VISIT_TAB", shadowOf(r.get()).getNextStartedActivity().getAction());

        // The write service is started on the application, not on the review screen, so its intent
        // is taken from the application's shadow.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerWriteService.class.getName(), svc.getComponent().getClassName());
        // handleIntent runs the service in the test thread, so the stub server holds the scan
        // right after.
        Robolectric.buildIntentService(ServerWriteService.class, svc).create().handleIntent();
        // The stub row is keyed by the scan id and carries the items as a "stavke" array.
        JSONObject sent = AppRun.server.getRows("PriceScan").get(id);
        assertNotNull(sent);
        JSONArray stavke = sent.getJSONArray("stavke");
        assertEquals(1, stavke.length());
        assertEquals(0.85, stavke.getJSONObject(0).getDouble("cijena"), 0.001);

        // The next scan of this template at this client starts from the stub's last scan.
        ActivityController<NavigationPriceScanSelectionActivity> again = openSelection(pressPriceScanButton("L-0001"));
        // The prefill block is shown because the stub now holds a scan of this template for this
        // client.
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.layoutPriceScanPrefill).getVisibility());
        ListView l = list(again.get()).getListView();
        View row = l.getAdapter().getView(0, null, l);
        // The first row starts with 0.85, the price sent in the scan above.
        assertEquals("0.85", ((EditText) row.findViewById(R.id.editPrice)).getText().toString());
    }

    @Test
    public void reviewOfAScanWithoutItemsShowsTheMessage() {
        AppRun.loginAndFirstRead();
        ActivityController<NavigationPriceScanSelectionActivity> c = openSelection(pressPriceScanButton("L-0001"));
        // Moves on with nothing recorded.
        Intent i = next(c);
        // With no row recorded, no scan is stored under the id the review receives.
        assertNull(PriceScan.get(Application.getDbHandler(), priceScanId(i)));

        NavigationPriceScanSelectedActivity r = Robolectric.buildActivity(NavigationPriceScanSelectedActivity.class, i).setup().get();
        // Opening the review of such a scan shows the no-items toast and finishes at once.
        assertEquals(r.getString(R.string.pricescan_no_stavka_message), ShadowToast.getTextOfLatestToast());
        assertTrue(r.isFinishing());
    }
}
