/*
 * Robolectric test that edits one order line on the article screen. It reuses the
 * OrderDocumentTest helpers to log in and open the wholesale order at group Hrana, then clicks
 * article 2001 and takes the ARTICLE_TAB intent that click starts. On that screen it chooses a
 * packaging, a quantity and an extra discount, and checks the totals shown. Finally it pauses the
 * screen and reads the saved line and document back from the database through the DokumentId extra
 * the intent carried.
 */
package com.brabetix.android.ui.order;

import static com.brabetix.android.ui.order.OrderDocumentTest.idle;
import static com.brabetix.android.ui.order.OrderDocumentTest.list;
import static com.brabetix.android.ui.order.OrderDocumentTest.next;
import static com.brabetix.android.ui.order.OrderDocumentTest.wholesaleFood;
import static com.brabetix.android.ui.order.OrderDocumentTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.DokumentStavka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Editing one document line from the article list (ARTICLE_TAB).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationArticleActivityTest {

    @Test
    public void editLinePackagingQuantityAndExtraDiscount() {
        NavigationArticleListActivity a = wholesaleFood();
        ListView lv = list(a, "Lista");
        // The loop has no upper bound, so the test relies on article 2001 being in the Hrana list.
        int pos = 0;
        while (!"2001".equals(((ArtiklListView) lv.getAdapter().getItem(pos)).id)) pos++;
        // The row view is built fresh with getView and passed to performItemClick, as a real tap
        // would pass it.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
        // The intent carries DokumentId, which is used at the end to reload the saved document.
        Intent i = next(a, "ARTICLE_TAB");

        ActivityController<NavigationArticleActivity> c = Robolectric.buildActivity(NavigationArticleActivity.class, i).setup();
        NavigationArticleActivity d = c.get();
        // Runs the posted setup work so the spinner and fields are filled before they are touched.
        idle();
        Spinner packaging = (Spinner) d.findViewById(R.id.spinnerQuantity);
        packaging.setSelection(1); // Kutija 24 kom
        // Idling after the selection lets the packaging change take effect before the quantity is
        // typed.
        idle();
        ((EditText) d.findViewById(R.id.editTextQuantity)).setText("2");
        ((EditText) d.findViewById(R.id.editTextDiscountExtra)).setText("10");
        // The totals are recomputed by tasks on the main looper, so they must be drained before
        // the text views are read.
        idle();
        // 48 × 1.05 = 50.40; line total without the header: 50.40 × 0.90 = 45.36. With the client's 5 %:
        // discount 1-0.90×0.95 = 14.5 %, base round(43.092) = 43.09, tax 13 % = 5.60, total 48.69.
        assertEquals("45.36", text(d, R.id.textViewTotal));
        assertEquals("43.09", text(d, R.id.textViewTaxable));
        assertEquals("5.60", text(d, R.id.textViewTaxAmount));
        // The line is read from the database only after the screen is paused.
        c.pause();

        Dokument doc = Dokument.get(Application.getDbHandler(), i.getStringExtra("DokumentId"));
        DokumentStavka ds = doc.stavke.get(0);
        // Two boxes of 24 are stored as 48 pieces, not as 2.
        assertEquals(48, ds.kolicina, 0);
        assertEquals(10, ds.rabatDodatniPostotak, 0);
        // 43.09 × 0.13 = 5.6017, so the stored document total keeps the unrounded tax while the
        // screen shows 5.60.
        assertEquals(43.09 + 5.6017, doc.ukupnoIznos, 0.00001); // tax is not rounded unless the office asks for it
    }
}
