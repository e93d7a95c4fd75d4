/*
 * Tests choosing a nearby place to prefill the new client form. The form is opened at a position,
 * and its nearby row starts the places screen. The test waits until the places fragment's loader
 * has finished, opens a place's map and comes back. It then picks a place and hands the places
 * screen's result back to the form, whose name, street and phone answers must hold that place's
 * data.
 */
package com.brabetix.android.ui.client.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.NearbyPlaces;
import com.brabetix.android.ui.client.ClientFormFragmentTest;
import com.brabetix.android.ui.client.NavigationClientFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesFragmentTest {

    /** The screen's places list, once its loader has delivered its page. */
    private static ListView loadedList(final Activity nearby) {
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View empty = nearby.findViewById(R.id.textEmpty);
                Loader<?> loader = nearby.getFragmentManager().findFragmentByTag("places").getLoaderManager().getLoader(0);
                // Both conditions are polled: the empty view shown, and no task held in the
                // private mTask field of loader 0 of the fragment tagged "places", read by
                // reflection.
                return empty != null && empty.getVisibility() == View.VISIBLE && ReflectionHelpers.getField(loader, "mTask") == null;
            }
        });
        return (ListView) nearby.findViewById(android.R.id.list);
    }

    /** Taps the first place and waits for its map. */
    private static void showFirstPlace(final Activity nearby) {
        loadedList(nearby).performItemClick(null, 0, 0);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment map = nearby.getFragmentManager().findFragmentByTag("map");
                // The map fragment counts as shown only once its view exists, not merely once it
                // is added.
                return map != null && map.getView() != null;
            }
        });
    }

    @Test
    public void aChosenNearbyPlacePrefillsTheNewClientForm() {
        final ActivityController<NavigationClientFormActivity> form = ClientFormFragmentTest.openNewClientForm(45.8150, 15.9770);
        form.get().findViewById(R.id.layNearby).performClick();
        Intent open = shadowOf(form.get()).getNextStartedActivity();
        final Activity nearby = Robolectric.buildActivity(NavigationNearbyPlacesActivity.class, open).setup().get();

        // The places nearest to the rep come first.
        ListView list = loadedList(nearby);
        // A second delivery of the same page appended to the list would raise this to 10, which
        // the check after returning from the map guards against.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Caffe bar Tkalča", ((NearbyPlaces) list.getAdapter().getItem(0)).name);

        // Back from a place's map, the list's loader hands over the same page again; it is listed once.
        showFirstPlace(nearby);
        shadowOf(nearby).clickMenuItem(android.R.id.home);
        assertEquals(5, loadedList(nearby).getAdapter().getCount());

        showFirstPlace(nearby);
        // Menu item 0 on the place's map chooses it; the places screen's result is then read from
        // its shadow.
        shadowOf(nearby).clickMenuItem(0);

        // The form is paused before the result arrives and resumed after it, as on a real return
        // from another screen.
        form.pause();
        shadowOf(form.get()).receiveResult(open, shadowOf(nearby).getResultCode(), shadowOf(nearby).getResultIntent());
        form.resume();
        assertEquals("Caffe bar Tkalča", ClientFormFragmentTest.answer(form.get(), "name").getText().toString());
        assertEquals("Tkalčićeva 15", ClientFormFragmentTest.answer(form.get(), "street").getText().toString());
        assertEquals("+38510000101", ClientFormFragmentTest.answer(form.get(), "phone").getText().toString());
    }
}
