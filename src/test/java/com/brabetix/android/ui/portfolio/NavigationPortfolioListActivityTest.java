/*
 * Opens the assortment with a retail price list and picks the first group. It checks that the
 * article list shows prices without a plus button, and that the detail opened from a row shows the
 * price without a quantity input. The "Grupa" and "Lista" fragments are found by tag, and the main
 * looper is idled after each step so their transactions and loads are done before the views are
 * read.
 */
package com.brabetix.android.ui.portfolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.ui.order.NavigationArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The assortment (drawer "Assortment"): the price list, read-only.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationPortfolioListActivityTest {

    @Test
    public void browsePriceListReadOnly() {
        AppRun.loginAndFirstRead();
        // As the drawer sends it after the retail price list is chosen.
        Intent i = new Intent("com.brabetix.android.ARTICLE_PORTFOLIO_TAB");
        i.putExtra("CjenikId", "CJ-MP");
        NavigationPortfolioListActivity a = Robolectric.buildActivity(NavigationPortfolioListActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListFragment) a.getFragmentManager().findFragmentByTag("Grupa")).getListView().performItemClick(null, 0, 0); // Hrana
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = ((ListFragment) a.getFragmentManager().findFragmentByTag("Lista")).getListView();
        // The chosen group holds two articles in the stub data.
        assertEquals(2, lv.getAdapter().getCount());
        // Row order is not fixed, so the row for article 2001 is picked by its id; with two rows,
        // anything else must be position 1.
        int pos = "2001".equals(((ArtiklListView) lv.getAdapter().getItem(0)).id) ? 0 : 1;
        View row = lv.getAdapter().getView(pos, null, lv);
        assertEquals("EUR1.60", ((TextView) row.findViewById(R.id.textPrice)).getText().toString()); // keksi, retail list
        // No plus button on the row, so nothing can be added from this list.
        assertEquals(View.GONE, row.findViewById(R.id.buttonPlus).getVisibility());

        lv.performItemClick(row, pos, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals("com.brabetix.android.ARTICLE_TAB", detail.getAction());
        // The list opens the detail with status 4; with it the detail below hides its quantity
        // layout.
        assertEquals(4, detail.getIntExtra("status", 0));
        NavigationArticleActivity d = Robolectric.buildActivity(NavigationArticleActivity.class, detail).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The detail shows the bare number, while the list row showed "EUR1.60" with the currency
        // in front.
        assertEquals("1.60", ((TextView) d.findViewById(R.id.textViewPrice)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.layoutQuantity).getVisibility());
    }
}
