/*
 * Drives one photo end to end under Robolectric. A visit's photo button leads to the photo screen,
 * and its camera intent is answered with a picture. Tags are then picked on the tag screen, and
 * the note is saved and queued. The write service uploads it to the stub server, and the home
 * diary opens the review. Each screen is built from the intent the one before it started, and
 * results go back through receiveResult, so the steps must run in this order on the database and
 * stub server that AppRun.loginAndFirstRead prepares.
 */
package com.brabetix.android.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.LinearLayout;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.extended.DogadjajListView;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.client.NavigationVisitActivity;
import com.brabetix.android.ui.form.PollTest;
import com.brabetix.android.ui.util.view.FlowLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NavigationPhotoTest {

    @Test
    public void takeTagSaveUploadAndReviewFromHistory() throws Exception {
        // Must run before any screen is built, since the screens below read what it leaves in the
        // database.
        AppRun.loginAndFirstRead();
        PollTest.cameraAndStorage();
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class);
        v.putExtra("LokacijaId", "L-0001");
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        // Lets the visit's posted work finish before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        visit.findViewById(R.id.buttonPhoto).performClick();
        // The started intent is only read from the shadow; the test builds the next screen from it
        // by hand.
        Intent photo = shadowOf(visit).getNextStartedActivity();
        assertEquals("com.brabetix.android.PHOTO", photo.getAction());

        final NavigationPhotoActivity a = Robolectric.buildActivity(NavigationPhotoActivity.class, photo).setup().get();
        // The photo screen starts the camera as soon as it is set up, so its first started
        // activity is the camera intent.
        Intent camera = shadowOf(a).getNextStartedActivity();
        PollTest.takePicture(camera);
        // The result carries null data, so the screen cannot take the picture from the result
        // intent.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // Waits until the progress dialog fragment is gone, which marks the end of handling the
        // picture.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.getFragmentManager().findFragmentByTag("progress_dialog") == null;
            }
        });

        // Tags: "Add" on an empty field adds nothing; two known tags ticked and a new one typed;
        // reopened, the screen has every tag and one known tag is unticked.
        a.findViewById(R.id.editTags).performClick();
        Intent tags = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoTagActivity.class.getName(), tags.getComponent().getClassName());
        PhotoTagActivity t = Robolectric.buildActivity(PhotoTagActivity.class, tags).setup().get();
        LinearLayout boxes = (LinearLayout) t.findViewById(R.id.layoutTagovi);
        ((CheckBox) boxes.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) boxes.getChildAt(1).findViewById(R.id.checkBox)).setChecked(true);
        t.findViewById(R.id.buttonAddTag).performClick();
        ((EditText) t.findViewById(R.id.editNewTag)).setText("Akcija");
        t.findViewById(R.id.buttonAddTag).performClick();
        shadowOf(t).clickMenuItem(PhotoTagActivity.MENU_SUBMIT);
        // Hands the tag screen's result code and intent back to the photo screen, as the system
        // would when that screen finishes.
        shadowOf(a).receiveResult(tags, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        a.findViewById(R.id.editTags).performClick();
        tags = shadowOf(a).getNextStartedActivity();
        // The reopened tag screen is built from the new intent, so it starts from the selection
        // just returned.
        t = Robolectric.buildActivity(PhotoTagActivity.class, tags).setup().get();
        boxes = (LinearLayout) t.findViewById(R.id.layoutTagovi);
        assertEquals(5, boxes.getChildCount());
        ((CheckBox) boxes.getChildAt(0).findViewById(R.id.checkBox)).setChecked(false);
        shadowOf(t).clickMenuItem(PhotoTagActivity.MENU_SUBMIT);
        shadowOf(a).receiveResult(tags, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        // After the first known tag is unticked, two tags remain on the photo screen: the second
        // known one and "Akcija", matching the note checked below.
        assertEquals(2, ((FlowLayout) a.findViewById(R.id.tags)).getChildCount());

        ((EditText) a.findViewById(R.id.editTextPhotoNote)).setText("Polica puna");
        // Menu item 1 saves; the screen finishes and the photo is queued for writing.
        shadowOf(a).clickMenuItem(1);
        assertTrue(a.isFinishing());
        java.util.ArrayList<Foto> queued = Application.getDbHandler().getFotosToWrite(Application.getDbHandler().getDatabase());
        assertEquals(1, queued.size());
        // The tags are appended to the typed note as hashtags, in the order they were chosen.
        assertEquals("Polica puna #Izlog #Akcija", queued.get(0).napomena);
        // The upload service is not run by Robolectric on its own; its start intent is taken from
        // the shadow and started by hand.
        Intent sync = shadowOf(a).getNextStartedService();
        Robolectric.buildService(com.brabetix.android.services.ServerWriteService.class, sync).create().startCommand(0, 1);
        // Waits until nothing is left in the write queue, meaning every queued photo was sent.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getDbHandler().getFotosToWrite(Application.getDbHandler().getDatabase()).isEmpty();
            }
        });
        // The stub server keeps the photo's tags as one comma-separated string, in a row keyed by
        // the photo id.
        assertEquals("Izlog,Akcija", AppRun.server.getRows("Foto").get(queued.get(0).id).optString("tags"));

        // From history: today's list on the home screen opens the photo review.
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeDrawerActivity.class)).setup().get();
        // The pull-to-refresh wrapper holds the real ListView, whose adapter counts header and
        // footer views too.
        final ListView rows = ((PullToRefreshListView) home.findViewById(R.id.listViewDiary)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list has loaded once the adapter holds at least one row beyond its header
                // and footer views.
                return rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount();
            }
        });
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object d = rows.getAdapter().getItem(i);
            // Clicks each row whose diary event is a photo.
            if (d instanceof DogadjajListView && ((DogadjajListView) d).tip == DogadjajTypeEnum.foto)
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
        }
        Intent review = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brabetix.android.PHOTO_REVIEW", review.getAction());
        PhotoReviewActivity r = Robolectric.buildActivity(PhotoReviewActivity.class, review).setup().get();
        assertEquals(r.getString(R.string.act_photo), r.getTitle().toString());
        // An intrinsic width over 100 px shows that the saved picture was loaded and decoded into
        // the view.
        assertTrue(((ImageView) r.findViewById(R.id.imageViewPhoto)).getDrawable().getIntrinsicWidth() > 100);
    }
}
