/*
 * Robolectric tests of the sync service that both uploads local changes and reads server changes.
 * One test checks that an unsent event is uploaded, a server-side client rename is read and the
 * open home list refreshes. Another checks that a server reset flag clears local data and reads it
 * again. A third checks that a deactivated account gets a notification and is logged out. Each
 * test seeds data through AppRun and its in-process server, then calls sync. sync starts the
 * service and waits on the service's static serviceWorking flag. todays counts today's events by
 * status.
 */
package com.brabetix.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.Foto;
import com.brabetix.android.core.entity.Lokacija;
import com.brabetix.android.core.entity.PlanObilaska;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.LoginActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ServerWriteReadServiceTest {

    /**
     * Builds a date at midnight of today from its year, month and day, dropping the time of day,
     * and counts the events stored for that date with the one given status. For example, todays(1)
     * being 0 after a sync means no event of today is left with status 1.
     */
    private static int todays(int status) {
        Calendar c = Calendar.getInstance();
        return Application.getDbHandler().getDogadjajByDate(new GregorianCalendar(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTime(), new int[]{status}).size();
    }

    private static void sync() {
        // The flag is static; a sync another test left unfinished in this JVM would block this one.
        ServerWriteReadService.serviceWorking = false;
        // Starts the service with flags 0 and start id 1; the poll below returns once the service
        // has cleared its flag.
        Robolectric.buildService(ServerWriteReadService.class, new Intent()).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ServerWriteReadService.serviceWorking;
            }
        });
    }

    /** A photo (its file on the device) and a route-plan change, both waiting to be sent. */
    static void savePhotoAndPlanChange() throws Exception {
        // init runs before the fields are set so that the values given below are not replaced by
        // its defaults.
        Foto f = new Foto();
        f.init();
        f.id = GuidUtil.newId();
        f.status = 1;
        f.lokacijaId = "L-0001";
        // A real temporary file in the app's files directory, so the photo's path points to an
        // existing file when the upload reads it.
        f.filePath = File.createTempFile("foto", ".jpg", RuntimeEnvironment.getApplication().getFilesDir()).getPath();
        Application.getDbHandler().saveFoto(null, f);
        PlanObilaska p = new PlanObilaska();
        p.id = GuidUtil.newId();
        p.lokacijaId = "L-0002";
        p.datum = DateTimeUtil.getDate(null);
        p.status = 1;
        Application.getDbHandler().savePlanObilaska(null, p);
    }

    @Test
    public void sendsUnsentReadsNewsAndRefreshesTheOpenScreen() throws Exception {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = AppRun.home();
        final ListView today = ((PullToRefreshListView) home.findViewById(R.id.listViewDiary)).getRefreshableView();
        final View progress = home.findViewById(R.id.progress);
        // The initial list load must finish first, so the row count checked after the sync
        // reflects the refresh.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() != View.VISIBLE;
            }
        });
        // The generation is read before any change; the last assert needs it to have grown,
        // showing the sync changed stored data.
        long generation = BrabetixApplication.getGeneration(Application.getDbHandler());
        Dogadjaj d = AppRun.saveEvent(1);
        // Renaming the client on the server side only lets the test prove the read half of the
        // sync ran.
        JSONObject client = AppRun.server.getLokacija("L-0002");
        client.put("naziv", "Kafić Novi");
        AppRun.server.putLokacija(client);

        sync();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter's count includes the list's header and footer views, so those are
                // subtracted; 1 left is the single event saved above.
                return today.getAdapter().getCount() - today.getHeaderViewsCount() - today.getFooterViewsCount() == 1;
            }
        });
        assertTrue(AppRun.server.getRows("Dogadjaj").containsKey(d.id));
        // No event of today is left with status 1, so the uploaded event's status changed.
        assertEquals(0, todays(1));
        assertEquals("Kafić Novi", Lokacija.get(Application.getDbHandler(), "L-0002").naziv);
        assertTrue(BrabetixApplication.getGeneration(Application.getDbHandler()) > generation);
    }

    @Test
    public void serverResetClearsAndReadsAgain() throws Exception {
        AppRun.loginAndFirstRead();
        AppRun.saveEvent(2);
        // The server's reset flag on the account drives the clear-and-read path.
        AppRun.server.getAccount("demo", "ana").put("resetData", 1);

        sync();
        // The locally saved event with status 2 is gone, while the clients below are present again
        // from the new read.
        assertEquals(0, todays(2));
        assertTrue(Application.getDbHandler().getSimpleLokacijaArrayList("", 100, 0).size() > 0);
        assertTrue(BrabetixApplication.getGeneration(Application.getDbHandler()) > 0);
    }

    @Test
    public void deactivatedRepGetsTheAppsMessageAndIsLoggedOut() throws Exception {
        AppRun.loginAndFirstRead();
        AppRun.server.getAccount("demo", "ana").put("active", 0);
        // The photo's and the route plan's uploads are the first to meet the deactivation.
        savePhotoAndPlanChange();
        // Clears earlier starts, so the next started activity read below is the one the sync
        // itself caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        sync();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_failed_text8),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // 0 from checkLoginStatus means the rep is now logged out.
        assertEquals(0, CommonFunctions.checkLoginStatus(RuntimeEnvironment.getApplication()));
    }
}
