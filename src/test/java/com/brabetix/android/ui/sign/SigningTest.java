/*
 * Covers the signature on a form. The test opens the form "Anketa zadovoljstva" for L-0001 and
 * taps its signature area, which starts SigningActivity with the form's DogadjajId. An empty pad
 * is refused with a toast and stays open. After one stroke on a measured pad, OK saves a Foto of
 * type signaturePoll for that id and client. Pausing and resuming the form then shows the
 * signature image and its clear button.
 */
package com.brabetix.android.ui.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.ui.form.NavigationPollActivity;
import com.brabetix.android.ui.form.PollTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {

    @Test
    public void signFormSavedAsPhotoAndShownOnForm() {
        AppRun.loginAndFirstRead();
        PollTest.cameraAndStorage();
        ActivityController<NavigationPollActivity> c = PollTest.open(PollTest.pressFormButton("L-0001", "Anketa zadovoljstva"));
        NavigationPollActivity a = c.get();
        ((EditText) PollTest.row(a, "Ime sugovornika").findViewById(R.id.answer)).setText("Ivana");
        // This form asks for a signature, so its signature section is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSignature).getVisibility());
        a.findViewById(R.id.signatureText).performClick();
        Intent sign = shadowOf(a).getNextStartedActivity();
        // DogadjajId ties the signature to the form; the same id is used later to find the saved
        // Foto.
        String anketaId = sign.getStringExtra("DogadjajId");
        assertNotNull(anketaId);

        SigningActivity s = Robolectric.buildActivity(SigningActivity.class, sign).setup().get();
        // Nothing drawn yet: the app's own check keeps the pad open.
        s.findViewById(R.id.signatureOK).performClick();
        // With nothing drawn, OK only shows signing_save_error and does not finish the screen.
        assertEquals(s.getString(R.string.signing_save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!s.isFinishing());

        View pad = s.getFragmentManager().findFragmentById(R.id.fragmentPaint).getView();
        // Robolectric does not lay views out, so the pad is given a size of 400 by 200 by hand;
        // the touch points below fall inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long t = SystemClock.uptimeMillis();
        // One stroke is a down, a move and an up, with rising event times, from the left of the
        // pad to the right.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 380, 150, 0));
        s.findViewById(R.id.signatureOK).performClick();
        // The failure message carries the last toast and the toast count, to show why the pad
        // stayed open.
        assertTrue(ShadowToast.getTextOfLatestToast() + " " + ShadowToast.shownToastCount(), s.isFinishing());

        // The signature is stored as a Foto of type signaturePoll under the form's DogadjajId, and
        // the test checks it belongs to L-0001.
        Foto sig = Application.getDbHandler().getFotoForDogadjaj(Application.getDbHandler().getDatabase(), anketaId, Foto.EntryType.signaturePoll);
        assertNotNull(sig);
        assertEquals("L-0001", sig.lokacijaId);

        // Back on the form the signature shows where it was asked for.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) a.findViewById(R.id.signatureImage)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.signatureClear).getVisibility());
    }
}
