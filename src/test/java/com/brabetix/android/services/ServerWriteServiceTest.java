/*
 * Robolectric test of the upload-only sync path. ServiceStarter.startWriteSync must start
 * ServerWriteService. That service sends an unsent event and reports its result in a local
 * ACTION_UPDATE broadcast. A second run after the account is deactivated must log the rep out. The
 * broadcast receiver writes into a shared one-element array that both waits poll.
 */
package com.brabetix.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brabetix.android.AppRun;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.ServiceStarter;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ServerWriteServiceTest {

    @Test
    public void writeSyncSendsUnsentDataAndBroadcastsUpdate() throws Exception {
        AppRun.loginAndFirstRead();
        Dogadjaj d = AppRun.saveEvent(1);
        Activity home = AppRun.home();

        // A one-element array, because the anonymous receiver can only reach final locals; -1
        // means no broadcast has arrived yet.
        final int[] result = {-1};
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getIntExtra("Result", -1);
            }
        }, new IntentFilter(HomeDrawerActivity.ACTION_UPDATE));
        // Clears earlier starts, so the next started service is the one startWriteSync requested.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new ServiceStarter(home).startWriteSync();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerWriteService.class.getName(), start.getComponent().getClassName());
        // The service is built from the captured intent, so it runs with exactly what
        // startWriteSync sent.
        Robolectric.buildService(ServerWriteService.class, start).create().startCommand(0, 1);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != -1;
            }
        });
        assertEquals(HomeDrawerActivity.UPDATE_SUCCESS, result[0]);
        assertTrue(AppRun.server.getRows("Dogadjaj").containsKey(d.id));

        // The office deactivates the rep while a photo and a route-plan change wait: the next write sync logs out.
        AppRun.server.getAccount("demo", "ana").put("active", 0);
        ServerWriteReadServiceTest.savePhotoAndPlanChange();
        // Reset to -1 so the wait below needs a new broadcast, not the first run's value.
        result[0] = -1;
        // A new service instance with start id 2, reusing the first start intent.
        Robolectric.buildService(ServerWriteService.class, start).create().startCommand(0, 2);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != -1;
            }
        });
        // 0 means logged out after the deactivated write sync.
        assertEquals(0, CommonFunctions.checkLoginStatus(home));
    }
}
