/*
 * Tests the notifications a sync posts and where tapping them leads. Each test logs in against the
 * stub server, then either puts new data on the server (an office message or a system command) or
 * stops it. It runs a standard sync by starting the services the app queued, waits for the
 * notification by id and follows its content intent through HomeDrawerActivity. The message tests
 * first open and leave Messages, so the new item is the only unread one.
 */
package com.brabetix.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.message.MessageStreamFragment;
import com.brabetix.android.ui.message.MessageStreamFragmentTest;
import com.brabetix.android.ui.message.NavigationMessageActivity;
import com.brabetix.android.ui.system.NavigationCommunicationActivity;
import com.brabetix.android.ui.system.SysCommandDisplay;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /** Runs a standard sync, as the app's pull-to-refresh does, and waits for notification id. */
    static Notification syncAndWaitFor(Activity home, final int id) {
        final Context app = RuntimeEnvironment.getApplication();
        // ServiceStarter only queues the sync services; runStartedServices then runs them, since
        // Robolectric does not start them by itself.
        new ServiceStarter(home).startStandardSync();
        AppRun.runStartedServices();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sync works off the main thread, so the notification is polled for rather than
        // checked once.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(id) != null;
            }
        });
        return shadowOf(nm).getNotification(id);
    }

    /** Logs in on the seed and opens Messages once: leaving it marks every office message read. */
    static HomeDrawerActivity homeAfterOpeningMessages() throws Exception {
        AppRun.loginAndFirstRead();
        // Built with no intent, as a plain launch would be.
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        // Runs the services queued by login and by opening the home screen before Messages is
        // opened.
        AppRun.runStartedServices();
        MessageStreamFragment stream = AppRun.openDrawer(home, R.string.drawer_menu_messages, MessageStreamFragment.class);
        // The pull-to-refresh view wraps the ListView whose adapter holds the messages.
        final ListView list = ((PullToRefreshListView) stream.getView().findViewById(R.id.list)).getRefreshableView();
        // The list fills in after the fragment shows, so the test waits until the adapter holds at
        // least two rows before leaving.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= 2;
            }
        });
        // Choosing the main entry leaves Messages, which is what marks its messages read.
        AppRun.chooseDrawerEntry(home, AppRun.drawerEntry(home, R.string.drawer_menu_main));
        shadowOf(Looper.getMainLooper()).idle();
        // Runs services started while leaving Messages, before the database is checked.
        AppRun.runStartedServices();
        // The empty list returned here is the starting point both message tests rely on.
        assertEquals(0, Application.getDbHandler().getPorukaArrayListAll(true).size());
        return home;
    }

    /** Taps the notification: the activity it opens, and that activity's next started intent. */
    static Intent tap(Notification n) {
        // The notification's PendingIntent is unwrapped to the intent a tap would send; it must
        // open HomeDrawerActivity, which then passes the user on.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeDrawerActivity.class.getName(), open.getComponent().getClassName());
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class, open).setup().get();
        // Only the first activity the home screen starts is returned; each test checks that it
        // names the expected screen.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void newMessageNotificationOpensTheMessages() throws Exception {
        HomeDrawerActivity home = homeAfterOpeningMessages();
        MessageStreamFragmentTest.officePosts("M-0200", "Nova akcija od ponedjeljka.");
        Notification n = syncAndWaitFor(home, NotificationHelper.NOTIFICATION_MESSAGE);
        assertEquals("Nova akcija od ponedjeljka.", shadowOf(n).getContentText().toString());
        assertEquals(NavigationMessageActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void systemCommandNotificationOpensTheCommand() throws Exception {
        HomeDrawerActivity home = homeAfterOpeningMessages();
        // A system command posted on the stub server reaches the app on the next sync; like an
        // office message, it is expected under NOTIFICATION_MESSAGE.
        AppRun.server.postMaster("SysCommand", new JSONObject().put("IDSysCommand", "7").put("CommandType", "DisplayMessage")
                .put("NotificationText", "Nova verzija").put("FullText", "Instalirajte novu verziju aplikacije."));
        Notification n = syncAndWaitFor(home, NotificationHelper.NOTIFICATION_MESSAGE);
        assertEquals("Nova verzija", shadowOf(n).getContentText().toString());
        Intent shown = tap(n);
        assertEquals(SysCommandDisplay.class.getName(), shown.getComponent().getClassName());
        // The command's full text reaches SysCommandDisplay as the FullText extra of the intent
        // the home screen starts.
        assertEquals("Instalirajte novu verziju aplikacije.", shown.getStringExtra("FullText"));
    }

    @Test
    public void failedSyncNotificationOpensCommunication() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppRun.runStartedServices();
        // With the server stopped the sync cannot reach it, and the test waits for
        // NOTIFICATION_ERROR instead.
        AppRun.server.stop();
        Notification n = syncAndWaitFor(home, NotificationHelper.NOTIFICATION_ERROR);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NavigationCommunicationActivity.class.getName(), open.getComponent().getClassName());
        // Building the communication screen from that intent must not throw.
        assertNotNull(Robolectric.buildActivity(NavigationCommunicationActivity.class, open).setup().get());
    }
}
