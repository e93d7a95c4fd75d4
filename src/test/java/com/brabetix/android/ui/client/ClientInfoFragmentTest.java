/*
 * Robolectric tests of the client info tab on the visit screen. The first test checks that the tab
 * shows the seeded address, contacts and tags. The second test checks that a tag chosen in the tag
 * screen is saved to the client and uploaded. openInfo switches the pager to the info tab and
 * returns its fragment. texts flattens every TextView under a view so that content can be checked
 * by substring.
 */
package com.brabetix.android.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Lokacija;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientInfoFragmentTest {

    /** The visit screen of Kafić Ban on its info tab. */
    static ClientInfoFragment openInfo(NavigationVisitActivity visit) {
        ((ViewPager) visit.findViewById(R.id.pager)).setCurrentItem(1);
        // Runs the pager's pending work so the info tab's fragment is created and has a view.
        // Fragments without a view are skipped, and no match fails the test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : visit.getFragmentManager().getFragments()) {
            if (f instanceof ClientInfoFragment && f.getView() != null) {
                return (ClientInfoFragment) f;
            }
        }
        throw new AssertionError("no info tab");
    }

    /**
     * Depth-first, each TextView gives its text plus a newline, a ViewGroup gives its children's
     * texts in order, and any other view gives an empty string.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    @Test
    public void infoTabShowsAddressContactsAndTags() {
        ClientInfoFragment info = openInfo(VisitFragmentTest.openVisit().get());
        assertEquals("Trg bana Jelačića 3, Zagreb", ((TextView) info.getView().findViewById(R.id.textClientAddress)).getText().toString());
        String contacts = texts(info.getView().findViewById(R.id.layoutContact));
        // The flattened contact text is the failure message, so a failed check shows what was
        // actually displayed.
        assertTrue(contacts, contacts.contains("+38510000001") && contacts.contains("iva@kaficban.example"));
        assertTrue(texts(info.getView().findViewById(R.id.tags)).contains("Kafić"));
    }

    @Test
    public void editedTagsAreSavedAndSynced() {
        ActivityController<NavigationVisitActivity> visit = VisitFragmentTest.openVisit();
        ClientInfoFragment info = openInfo(visit.get());
        info.getView().findViewById(R.id.editTags).performClick();
        Intent open = shadowOf(visit.get()).getNextStartedActivity();
        Activity tags = Robolectric.buildActivity(ClientsTagActivity.class, open).setup().get();
        ClientsFilterActivityTest.tap(tags, R.id.layoutTagovi, "VIP");
        shadowOf(tags).clickMenuItem(ClientsTagActivity.MENU_SUBMIT);
        ClientRun.confirm(tags.getFragmentManager(), "tag_save_client");
        // The visit screen is paused before the result arrives and resumed after, matching the
        // order in which an activity gets back to a result from one it started.
        visit.pause();
        shadowOf(visit.get()).receiveResult(open, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        visit.resume();

        // Commas around the stored list and the tag match only the whole tag "VIP", not a longer
        // tag containing it.
        assertTrue(("," + Lokacija.get(Application.getDbHandler(), "L-0001").tags + ",").contains(",VIP,"));
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.server.getLokacija("L-0001").optString("tags").contains("VIP");
            }
        });
    }
}
