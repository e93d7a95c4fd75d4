/*
 * Checks that a display message waiting after login opens its own screen the first time home
 * starts, with the message text loaded into the web view, and that a second start of home opens
 * nothing.
 */
package com.brabetix.android.ui.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.ui.HomeDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SysCommandDisplayTest {

    @Test
    public void unreadDisplayMessageIsShownOnce() {
        AppRun.loginAndFirstRead();
        // Login ends by starting home; that intent is taken from the application's started
        // activities and reused for both home launches.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HomeDrawerActivity drawer = Robolectric.buildActivity(HomeDrawerActivity.class, home).setup().get();

        // Home itself starts the display screen during setup, so its next started activity is the
        // message screen.
        Intent shown = shadowOf(drawer).getNextStartedActivity();
        assertEquals(SysCommandDisplay.class.getName(), shown.getComponent().getClassName());
        SysCommandDisplay display = Robolectric.buildActivity(SysCommandDisplay.class, shown).setup().get();
        assertEquals("Dobrodošli u demo okruženje.",
                shadowOf((WebView) display.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);

        // Building home again from the same intent must start no activity, so the message is shown
        // only once.
        HomeDrawerActivity again = Robolectric.buildActivity(HomeDrawerActivity.class, home).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
