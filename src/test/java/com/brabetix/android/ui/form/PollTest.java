/*
 * Robolectric tests that drive the form screen from a client visit to a sent, printed or
 * photographed form. The visit's form button yields the POLL_VIEW intent, and the form activity is
 * built from it. Answers are then set on question rows found by their question text, and the menu
 * and its confirm dialogs do the rest. The public static helpers flush the main looper after each
 * UI step, so posted work has run before the next lookup or assertion, and other tests can reuse
 * them. Each test begins with AppRun.loginAndFirstRead. Later steps read back, through
 * Application.getDbHandler(), the drafts and sent forms stored by earlier steps, so the steps only
 * pass in the order written.
 */
package com.brabetix.android.ui.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.btprint.PrintRun;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Anketa;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.entity.QuestionItem;
import com.brabetix.android.helpers.DogadjajOpenerHelper;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.util.view.ThreeStateToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PollTest {

    /**
     * Template id passed to getAnketaById with location "L-0001". The third argument differs by
     * stage: 0 after a pause, 1 right after sending, and 2 once the write service has run.
     */
    static final String FORM = "F0000000-0000-4000-8000-000000000001";

    /** Client → visit → the form button named naziv; returns the POLL_VIEW intent it sends. */
    public static Intent pressFormButton(String lokacijaId, String naziv) {
        // Opens the visit screen for the location through its "LokacijaId" extra.
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class);
        v.putExtra("LokacijaId", lokacijaId);
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        // The form buttons must exist before the scan below, so queued main-thread work is run
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout forms = (LinearLayout) visit.findViewById(R.id.linearLayoutPoll);
        // Every child whose button text matches is clicked, so a duplicate name would start
        // several activities; the drain loop below returns the first POLL_VIEW one.
        for (int i = 0; i < forms.getChildCount(); i++) {
            View frame = forms.getChildAt(i);
            if (naziv.equals(((TextView) frame.findViewById(R.id.button)).getText().toString()))
                frame.performClick();
        }
        Intent n;
        // Started activities that are not POLL_VIEW are consumed and skipped. If no button
        // matched, or none started the form, the loop ends in the AssertionError.
        while ((n = shadowOf(visit).getNextStartedActivity()) != null)
            if ("com.brabetix.android.POLL_VIEW".equals(n.getAction()))
                return n;
        throw new AssertionError("no form button " + naziv);
    }

    /** Opens the form and waits until the prefill lookup is over. */
    public static ActivityController<NavigationPollActivity> open(Intent i) {
        // setup() takes the activity through create, start and resume, which begins the prefill
        // lookup.
        final ActivityController<NavigationPollActivity> c = Robolectric.buildActivity(NavigationPollActivity.class, i).setup();
        // The condition handed to AppRun.waitFor holds once no fragment tagged "tag_progress" is
        // attached.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.get().getFragmentManager().findFragmentByTag("tag_progress") == null;
            }
        });
        // Runs what was posted as the lookup ended, so the prefilled answers are in the rows
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The row of the question with this text. */
    public static View row(NavigationPollActivity a, String pitanje) {
        // Rows carry their QuestionItem as the view tag; children without one are skipped, and the
        // first row whose question text matches exactly wins.
        LinearLayout q = (LinearLayout) a.findViewById(R.id.layoutQuestions);
        for (int i = 0; i < q.getChildCount(); i++) {
            Object t = q.getChildAt(i).getTag();
            if (t instanceof QuestionItem && pitanje.equals(((QuestionItem) t).question))
                return q.getChildAt(i);
        }
        throw new AssertionError("no row " + pitanje);
    }

    /**
     * Sends a DOWN then an UP event with zero times and coordinates through dispatchTouchEvent
     * instead of performClick; the test uses it to open the date and product dialogs.
     */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the first button (Submit / Yes) of the dialog shown under tag. */
    public static void pressDialog(android.app.Activity a, String tag) {
        // A dialog fragment shown through a posted transaction is only findable by tag after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // Dialogs use either genericButton1 or buttonOk for their first button; one with neither
        // leaves b null and the click throws NullPointerException.
        View b = d.getDialog().findViewById(R.id.genericButton1);
        if (b == null)
            b = d.getDialog().findViewById(R.id.buttonOk);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works for both EditText and plain TextView answers, since EditText is a TextView.
     */
    static String text(View row) {
        return ((TextView) row.findViewById(R.id.answer)).getText().toString();
    }

    @Test
    public void fillKeepDraftSubmitAndPrefill() throws Exception {
        AppRun.loginAndFirstRead();
        ActivityController<NavigationPollActivity> c = open(pressFormButton("L-0001", "Anketa zadovoljstva"));
        NavigationPollActivity a = c.get();
        ((EditText) row(a, "Komentar kupca").findViewById(R.id.answer)).setText("Zadovoljan");
        ((EditText) row(a, "Broj facinga na polici").findViewById(R.id.answer)).setText("12");
        ((EditText) row(a, "Prosječna cijena konkurencije").findViewById(R.id.answer)).setText("2.5");
        ((Spinner) row(a, "Ocjena suradnje").findViewById(R.id.answer_spinner)).setSelection(2);
        ((ThreeStateToggleButton) row(a, "Ima li promo materijala?").findViewById(R.id.answer_three_state_button)).setValue(0);
        // The date field opens a DatePickerDialog under the tag "Date"; updateDate takes a
        // zero-based month, so month 0 is stored as month 01 in the draft text checked after the
        // pause.
        touch(row(a, "Datum sljedećeg posjeta").findViewById(R.id.answer));
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("Date")).getDialog();
        date.updateDate(2030, 0, 15);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The product row opens a list dialog tagged "productList"; item 0 is checked, then the
        // positive button confirms the choice.
        touch(row(a, "Proizvodi koji nedostaju"));
        android.app.AlertDialog products = (android.app.AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("productList")).getDialog();
        products.getListView().performItemClick(null, 0, 0);
        products.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // textViewRequred stays visible while a required answer is still empty.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewRequred).getVisibility());

        // The required name is still empty: the app's own check keeps the form open.
        shadowOf(a).clickMenuItem(1);
        // "tag_send" is the send confirmation; confirming it runs the app's required-answer check,
        // which shows the warning toast.
        pressDialog(a, "tag_send");
        assertEquals(a.getString(R.string.poll_required_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());

        // Leaving the screen keeps a draft.
        ((EditText) row(a, "Ime sugovornika").findViewById(R.id.answer)).setText("Ivana");
        // The draft is written on pause, so it can be read back from the database only after this
        // call.
        c.pause();
        Anketa draft = Application.getDbHandler().getAnketaById(FORM, "L-0001", 0);
        // pitanja keeps the template's question order: index 1 is the name, 8 the date and 10 the
        // product list. The product answer is only checked to be longer than two characters, so
        // its encoding is not pinned down.
        assertEquals("Ivana", draft.pitanja[1].odgovor);
        assertEquals("2030-01-15", draft.pitanja[8].odgovor);
        assertTrue(draft.pitanja[10].odgovor.length() > 2);
        // Resumes the screen so its menu and dialogs work again for the second send.
        c.resume();

        shadowOf(a).clickMenuItem(1);
        pressDialog(a, "tag_send");
        // With every required answer filled, sending finishes the screen and starts a service.
        // Robolectric only records that start, so the intent is run through a hand-built
        // ServerWriteService.
        assertTrue(a.isFinishing());
        Intent sync = shadowOf(a).getNextStartedService();
        Robolectric.buildService(com.brabetix.android.services.ServerWriteService.class, sync).create().startCommand(0, 1);
        // The stage-2 read may throw until the upload has come back, so an exception counts as not
        // yet.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    return Application.getDbHandler().getAnketaById(FORM, "L-0001", 2) != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });

        // A new form of the same template is prefilled from the server's last form.
        NavigationPollActivity b = open(pressFormButton("L-0001", "Anketa zadovoljstva")).get();
        // layoutPrefill and textNote show that answers were loaded and where from. The spinner set
        // to position 2 earlier comes back as that item's value.
        assertEquals(View.VISIBLE, b.findViewById(R.id.layoutPrefill).getVisibility());
        assertTrue(((TextView) b.findViewById(R.id.textNote)).getText().toString().contains(b.getString(R.string.poll_data_loaded_server)));
        assertEquals("Ivana", text(row(b, "Ime sugovornika")));
        assertEquals("12", text(row(b, "Broj facinga na polici")));
        assertEquals("Dobra", ((Spinner) row(b, "Ocjena suradnje").findViewById(R.id.answer_spinner)).getSelectedItem());
    }

    @Test
    public void submittedFormPrintsFromTheMenu() throws Exception {
        AppRun.loginAndFirstRead();
        PrintRun.pairPrinter();
        PrintRun.savePrinter();
        NavigationPollActivity a = open(pressFormButton("L-0001", "Anketa zadovoljstva")).get();
        ((EditText) row(a, "Ime sugovornika").findViewById(R.id.answer)).setText("Ivana Horvat");
        shadowOf(a).clickMenuItem(1);
        pressDialog(a, "tag_send");
        // The stage-1 read right after the send gives the stored form's id, which the
        // history-style link needs.
        String id = Application.getDbHandler().getAnketaById(FORM, "L-0001", 1).id;

        // Opened again as the history opens it: read-only, with the print item.
        DogadjajOpenerHelper.openDogadjaj(new DataLink(id, DogadjajTypeEnum.anketa, null), a);
        NavigationPollActivity stored = open(shadowOf(a).getNextStartedActivity()).get();
        // The sink is made before printing so it captures the bytes the print job sends.
        PrintRun.EscSink esc = new PrintRun.EscSink();
        // clickMenuItem returns true only when the menu handled item 2, the print item of the
        // read-only form.
        assertTrue(shadowOf(stored).clickMenuItem(2));
        pressDialog(stored, "tag_print");
        // Polls hand the engine no language, so it sends the platform's UTF-8.
        String text = esc.text("UTF-8");
        assertTrue(text.contains("Anketa zadovoljstva"));
        // On the 64-column paper the company header starts its rows; the address prints by its comma parts.
        assertTrue(text.contains("Demo Trgovina d.o.o.\r\nIlica 1, 10000 Zagreb\r\n"));
        assertTrue(text.contains("Kafić Ban\r\nTrg bana Jelačića 3\r\nZagreb\r\n"));
        // Each question label and its answer print on separate CRLF-ended lines.
        assertTrue(text.contains("Ime sugovornika\r\nIvana Horvat\r\n"));
    }

    /** What the camera app does: writes a picture to the EXTRA_OUTPUT file of the intent. */
    public static void takePicture(Intent camera) throws Exception {
        android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.BLUE);
        java.io.FileOutputStream fo = new java.io.FileOutputStream(out.getPath());
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fo);
        fo.close();
    }

    /**
     * Sets the two device conditions the photo test needs: a camera feature and mounted external
     * storage.
     */
    public static void cameraAndStorage() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @Test
    public void formPhotoTakenShownAndReviewed() throws Exception {
        AppRun.loginAndFirstRead();
        cameraAndStorage();
        NavigationPollActivity a = open(pressFormButton("L-0001", "Anketa zadovoljstva")).get();
        View photoRow = row(a, "Fotografija police");
        // The row button starts PollPhotoActivity, which in turn starts the image-capture intent
        // that carries the output file.
        photoRow.findViewById(R.id.button).performClick();
        Intent take = shadowOf(a).getNextStartedActivity();
        assertEquals(PollPhotoActivity.class.getName(), take.getComponent().getClassName());

        final PollPhotoActivity p = Robolectric.buildActivity(PollPhotoActivity.class, take).setup().get();
        Intent camera = shadowOf(p).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        takePicture(camera);
        // The file is written before the result is delivered, so the photo screen finds the
        // picture when it handles RESULT_OK.
        shadowOf(p).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // The photo screen finishes only after handling the picture, and its result code and
        // intent are read only after that.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return p.isFinishing();
            }
        });
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(p).getResultCode());
        Intent result = shadowOf(p).getResultIntent();
        // "PhotoId" names the stored photo, which getFoto must find.
        String fotoId = result.getStringExtra("PhotoId");
        assertNotNull(Application.getDbHandler().getFoto(null, fotoId));

        // Hands the photo screen's result back to the form as the framework would; the thumbnail
        // then shows and the draft's answer 9 holds the photo id.
        shadowOf(a).receiveResult(take, android.app.Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, photoRow.findViewById(R.id.answer).getVisibility());
        assertEquals(fotoId, Application.getDbHandler().getAnketaById(FORM, "L-0001", 0).pitanja[9].odgovor);

        // Tapping the thumbnail opens the photo review.
        photoRow.findViewById(R.id.answer).performClick();
        Intent review = shadowOf(a).getNextStartedActivity();
        assertEquals("com.brabetix.android.PHOTO_REVIEW", review.getAction());
        // The review screen is titled with the question text of the photo's row.
        com.brabetix.android.ui.photo.PhotoReviewActivity r = Robolectric.buildActivity(com.brabetix.android.ui.photo.PhotoReviewActivity.class, review).setup().get();
        assertEquals("Fotografija police", r.getTitle().toString());
        // The photo itself, not the 48 px placeholder.
        assertTrue(((android.widget.ImageView) r.findViewById(R.id.imageViewPhoto)).getDrawable().getIntrinsicWidth() > 100);
    }
}
