/*
 * Robolectric test that splits one order line into LOT entries on the tracking screen. It sets the
 * PovratNaArtiklu feature to "false" on the fake server, logs in, waits for the first read, and
 * walks the visit screen, the first order button, group 0 and article 2002 to the article screen.
 * There a quantity of 10 is typed before the tracking menu item is pressed. On the tracking screen
 * an entry of 6 with LOT L1 is made, a second entry takes the remainder, and the test checks that
 * the screen closes and that the stored entries add up to 10.
 */
package com.brabetix.android.ui.order.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.entity.extended.DokumentStavkaSlijednost;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.login.FirstReadActivity;
import com.brabetix.android.ui.order.NavigationArticleActivity;
import com.brabetix.android.ui.order.NavigationArticleListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Splitting a document line into LOT entries, with tracking by transaction (not on the article screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleTrackingActivityTest {

    /**
     * Same matching as OrderDocumentTest.next: action if present, otherwise the class name,
     * compared by suffix. Intents that don't match are consumed.
     */
    static Intent next(final Activity a, final String what) {
        final Intent[] found = new Intent[1];
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent n;
                while (found[0] == null && (n = shadowOf(a).getNextStartedActivity()) != null) {
                    String name = n.getAction() != null ? n.getAction() : n.getComponent().getClassName();
                    if (name.endsWith(what)) found[0] = n;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splitLineIntoTwoLots() {
        // The office tracks returns per transaction, not on the article screen.
        AppRun.startServer().putConfigValue("CLIENT_SYSTEM_CONFIGURATION\\CFG\\Feature\\PovratNaArtiklu", "false");
        AppRun.login("demo", "ana", "ana123");
        final Activity read = Robolectric.buildActivity(FirstReadActivity.class).setup().get();
        // An empty suffix matches any intent, so this only waits until FirstReadActivity starts
        // some activity.
        next(read, "");

        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class);
        v.putExtra("LokacijaId", "L-0001");
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        idle();
        // The first order button is the wholesale order.
        ((View) visit.findViewById(R.id.linearLayoutOrder).findViewById(R.id.button).getParent()).performClick();
        NavigationArticleListActivity list = Robolectric.buildActivity(NavigationArticleListActivity.class,
                next(visit, "ARTICLE_LIST_TAB")).setup().get();
        idle();
        ((android.app.ListFragment) list.getFragmentManager().findFragmentByTag("Grupa")).getListView().performItemClick(null, 0, 0);
        idle();
        ListView lv = ((android.app.ListFragment) list.getFragmentManager().findFragmentByTag("Lista")).getListView();
        int pos = 0;
        while (!"2002".equals(((ArtiklListView) lv.getAdapter().getItem(pos)).id)) pos++;
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);

        ActivityController<NavigationArticleActivity> c = Robolectric.buildActivity(NavigationArticleActivity.class,
                next(list, "ARTICLE_TAB")).setup();
        idle();
        ((EditText) c.get().findViewById(R.id.editTextQuantity)).setText("10");
        shadowOf(c.get()).clickMenuItem(1); // tracking
        Intent t = next(c.get(), "ArticleTrackingActivity");
        // The article screen is paused before the tracking screen is built from its intent.
        c.pause();

        ActivityController<ArticleTrackingActivity> ac = Robolectric.buildActivity(ArticleTrackingActivity.class, t).setup();
        ArticleTrackingActivity a = ac.get();
        idle();
        EditText qty = (EditText) a.findViewById(R.id.textQuantity);
        assertEquals("10", qty.getText().toString());
        // The 6 with LOT L1 forms one entry. Menu item 1 then adds a second entry with the
        // remainder, 10 − 6 = 4.
        qty.setText("6");
        ((EditText) a.findViewById(R.id.textLOT)).setText("L1");
        shadowOf(a).clickMenuItem(1); // add an entry with the remainder
        idle();
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        // Home closes the screen here because 6 + 4 equals the line's quantity of 10.
        assertTrue(a.isFinishing()); // the entries add up to the line's quantity
        // The tracking screen is run through to destroy before its entries are read from storage.
        ac.pause().stop().destroy();

        // The entries are looked up by the DokumentStavkaId extra of the tracking intent.
        ArrayList<DokumentStavkaSlijednost> lots = DocFunctions.getSlijednost(t.getStringExtra("DokumentStavkaId"));
        assertEquals(2, lots.size());
        assertEquals(6 + 4, lots.get(0).kolicina + lots.get(1).kolicina);
        // Either entry may carry L1, so the test does not rely on the order of the list.
        assertTrue("L1".equals(lots.get(0).LOT) || "L1".equals(lots.get(1).LOT));
    }
}
