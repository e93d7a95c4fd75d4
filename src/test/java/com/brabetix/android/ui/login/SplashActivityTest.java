/*
 * Covers both ways out of the splash screen. On a first start, the tour pager shows and its
 * get-started button sends the LOGIN action. After a login and first read, the splash instead
 * moves on by itself to the MAIN action and starts ServerWriteReadService.
 */
package com.brabetix.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.services.ServerWriteReadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void tourPagesThenGetStartedOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager tour = (ViewPager) splash.findViewById(R.id.vp_tour);
        // The tour adapter holds eight pages.
        assertEquals(8, tour.getAdapter().getCount());

        // Runs everything posted within the next three seconds of looper time before the button is
        // pressed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        splash.findViewById(R.id.btn_get_started).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.brabetix.android.LOGIN", next.getAction());
    }

    @Test
    public void returningRepWithDataSyncsAndGoesHome() {
        AppRun.loginAndFirstRead();
        // Drops what the login and first read already started, so the checks below see only what
        // the splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next screen after further work, so the test waits until a start is
        // recorded; peek leaves it in place for the assertion that follows.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });

        assertEquals("com.brabetix.android.MAIN", shadowOf(splash).getNextStartedActivity().getAction());
        // The sync service is recorded on the application, so it is read there and not on the
        // activity.
        assertEquals(ServerWriteReadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
