/*
 * Robolectric test that the web card action resolves to NavigationWebActivity. It also checks that
 * the activity shows the given title in its action bar and loads the given address in its WebView.
 */
package com.brabetix.android.ui.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationWebActivityTest {

    @Test
    public void webCardShowsTheGivenPageAndTitle() {
        AppRun.loginAndFirstRead();
        String url = AppRun.server.getUrl() + "/kartica/kupac/L-0001";
        Intent i = new Intent("com.brabetix.android.WEB_VIEW").putExtra("URL", url).putExtra("Title", "Kafić Ban");
        // Limiting the intent to this package means resolution can only match the app's own
        // manifest entry for the action.
        i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(NavigationWebActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(i, 0).activityInfo.name);

        NavigationWebActivity a = Robolectric.buildActivity(NavigationWebActivity.class, i).setup().get();
        // Runs posted main-thread work so the title and the page load are done before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kafić Ban", a.getActionBar().getTitle());
        WebView wv = (WebView) a.findViewById(R.id.webview);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
    }
}
