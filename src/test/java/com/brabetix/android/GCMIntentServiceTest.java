/*
 * Tests the app's GCMIntentService against the stub server. Each test logs in and runs the first
 * read through AppRun, hands the service a push intent as the system would, then waits on what the
 * app did with it. One test follows a registration id until the stub server holds it; the other
 * follows a push message to its notification and the sync service it asks for.
 */
package com.brabetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brabetix.android.services.ServerWriteReadService;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /** The push service hands an intent to the app's GCMIntentService, as the system would. */
    static void push(Intent intent) {
        // create and then startCommand run the service's start path here on the test's thread,
        // with no flags and start id 1, so nothing waits for the system to start it.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationReachesTheServer() {
        AppRun.loginAndFirstRead();
        push(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "push-id-1"));
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The stub server keeps the push ids it was sent as map values; the app sends the
                // id off the main thread, hence the wait.
                return AppRun.server.getPushIds().containsValue("push-id-1");
            }
        });
    }

    @Test
    public void pushMessagePostsItsNotificationAndStartsASync() {
        AppRun.loginAndFirstRead();
        // Drains the services that login and the first read started, so the started service read
        // at the end of the test is the one the push asked for.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        push(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("text", "Novi cjenik").putExtra("action", "sync"));
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(130) != null;
            }
        });
        Notification n = shadowOf(nm).getNotification(130);
        assertEquals("Novi cjenik", shadowOf(n).getContentText().toString());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerWriteReadService.class.getName(), sync.getComponent().getClassName());
        // push_start marks this sync as started by a push.
        assertTrue(sync.getBooleanExtra("push_start", false));
    }
}
