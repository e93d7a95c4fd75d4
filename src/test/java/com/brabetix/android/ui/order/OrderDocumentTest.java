package com.brabetix.android.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.ui.client.NavigationVisitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderDocumentTest {

    /** Client L-0001 → visit → the order button named naziv; returns the intent it sends. */
    static Intent pressOrderButton(String lokacijaId, String naziv) {
        Intent v = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NavigationVisitActivity.class);
        v.putExtra("LokacijaId", lokacijaId);
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout orders = (LinearLayout) visit.findViewById(R.id.linearLayoutOrder);
        assertNotNull(orders);
        for (int i = 0; i < orders.getChildCount(); i++) {
            View frame = orders.getChildAt(i);
            Button b = (Button) frame.findViewById(R.id.button);
            System.out.println("button: " + b.getText());
            if (naziv.equals(b.getText().toString())) {
                frame.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(visit).getNextStartedActivity();
    }

    @Test
    public void explore() {
        AppRun.loginAndFirstRead();
        Intent i = pressOrderButton("L-0001", "Narudžba");
        System.out.println("intent: " + i + " " + (i == null ? null : i.getExtras()));
    }
}
