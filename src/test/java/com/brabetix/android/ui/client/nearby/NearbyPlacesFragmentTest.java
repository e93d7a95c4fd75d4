package com.brabetix.android.ui.client.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesFragmentTest {

    @Test
    public void aChosenNearbyPlacePrefillsTheNewClientForm() {
        final ActivityController<NavigationClientFormActivity> form = ClientFormFragmentTest.openNewClientForm(45.8150, 15.9770);
        form.get().findViewById(R.id.layNearby).performClick();
        Intent open = shadowOf(form.get()).getNextStartedActivity();
        final Activity nearby = Robolectric.buildActivity(NavigationNearbyPlacesActivity.class, open).setup().get();

        // The places nearest to the rep come first.
        final ListView list = (ListView) nearby.findViewById(android.R.id.list);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 5;
            }
        });
        assertEquals("Caffe bar Tkalča", ((NearbyPlaces) list.getAdapter().getItem(0)).name);

        list.performItemClick(null, 0, 0);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment map = nearby.getFragmentManager().findFragmentByTag("map");
                return map != null && map.getView() != null;
            }
        });
        shadowOf(nearby).clickMenuItem(0);

        form.pause();
        shadowOf(form.get()).receiveResult(open, shadowOf(nearby).getResultCode(), shadowOf(nearby).getResultIntent());
        form.resume();
        assertEquals("Caffe bar Tkalča", ClientFormFragmentTest.answer(form.get(), "name").getText().toString());
        assertEquals("Tkalčićeva 15", ClientFormFragmentTest.answer(form.get(), "street").getText().toString());
        assertEquals("+38510000101", ClientFormFragmentTest.answer(form.get(), "phone").getText().toString());
    }
}
