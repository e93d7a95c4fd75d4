/*
 * Builds one client's day (a finished document, a sent form and a saved photo) and checks that the
 * client's detail report shows each of them and opens the document. takePhoto drives the visit
 * screen, the photo screen and a simulated camera. The test also reuses helpers from
 * DailyReportFragmentTest and PollTest. Robolectric does not move between screens, so every
 * activity is built from the intent that the previous screen recorded as started. The steps
 * therefore only work in this order, after AppRun.loginAndFirstRead has filled the database.
 */
package com.brabetix.android.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.form.NavigationPollActivity;
import com.brabetix.android.ui.form.PollTest;
import com.brabetix.android.ui.photo.NavigationPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DetailReportFragmentTest {

    /** Client L-0001's visit screen → photo button → camera → save. */
    static void takePhoto() throws Exception {
        // PollTest's camera and storage setup has to run before any screen that opens the camera
        // or writes the picture.
        PollTest.cameraAndStorage();
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class).putExtra("LokacijaId", "L-0001");
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        // Idling the main looper runs the work that the visit screen posted during setup, so the
        // photo button is ready to handle the click.
        shadowOf(Looper.getMainLooper()).idle();
        visit.findViewById(R.id.buttonPhoto).performClick();
        // The click only records the intent it started, so the photo screen is built from that
        // recorded intent.
        final NavigationPhotoActivity a = Robolectric.buildActivity(NavigationPhotoActivity.class, shadowOf(visit).getNextStartedActivity()).setup().get();
        // The photo screen's own next started activity is the camera request; takePicture is
        // handed that intent, and the result comes back as RESULT_OK with null data.
        Intent camera = shadowOf(a).getNextStartedActivity();
        PollTest.takePicture(camera);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is handled off the main thread, so the wait ends only when the progress bar is
        // hidden again.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        // Menu item 1 saves the photo, and finishing the screen is the sign that the save was
        // accepted.
        shadowOf(a).clickMenuItem(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dayOfOneClientShowsItsDocumentFormAndPhotoAndOpensTheDocument() throws Exception {
        AppRun.loginAndFirstRead();
        // The same finished-document helper as the daily report test, so the day has exactly one
        // document for L-0001.
        DailyReportFragmentTest.finishDocument("L-0001", VrstaTransakcijeEnum.VPNAR, "NP-T", 100, 125);
        NavigationPollActivity form = PollTest.open(PollTest.pressFormButton("L-0001", "Evidencija poziva")).get();
        ((EditText) PollTest.row(form, "Tema razgovora").findViewById(R.id.answer)).setText("Nova kava");
        // Menu item 1 starts sending the form, and the dialog tagged tag_send must be confirmed
        // before the form is sent.
        shadowOf(form).clickMenuItem(1);
        PollTest.pressDialog(form, "tag_send");
        takePhoto();

        // The day's client report → the client's row.
        NavigationReportActivity report = Robolectric.buildActivity(NavigationReportActivity.class,
                new Intent("com.brabetix.android.CLIENT_REPORT").putExtra("Datum", DateTimeUtil.getDate(null))).setup().get();
        // The day report's list sits in the ListFragment tagged "diary", with one row per client.
        ListView list = ((ListFragment) report.getFragmentManager().findFragmentByTag("diary")).getListView();
        // Position 0 is the only client of the day; the view is null because the click only needs
        // the position.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(report).getNextStartedActivity();

        final NavigationDetailReportActivity detail = Robolectric.buildActivity(NavigationDetailReportActivity.class, open).setup().get();
        // The detail screen loads its data asynchronously and shows layoutMain only once the load
        // is done, so the assertions below wait for it.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Kafić Ban", ((TextView) detail.findViewById(R.id.textClientName)).getText().toString());
        LinearLayout documents = (LinearLayout) detail.findViewById(R.id.layoutOrder);
        // There is one child per document, and the day has exactly the one finished with
        // finishDocument.
        assertEquals(1, documents.getChildCount());
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.layoutForm)).getChildCount());
        assertEquals("Evidencija poziva", ((TextView) ((LinearLayout) detail.findViewById(R.id.layoutForm)).getChildAt(0)
                .findViewById(R.id.textView1)).getText().toString());
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.layoutPhoto)).getChildCount());

        // Tapping the document row starts the DOCUMENT_TAB action rather than a named class, so
        // the test checks the action.
        documents.getChildAt(0).performClick();
        Intent doc = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.brabetix.android.DOCUMENT_TAB", doc.getAction());
    }
}
