/*
 * Follows the new form button of a personal account. After signing in against the stub server, the
 * form editor starts WebViewActivity with a stub server url. The web view loads exactly that url
 * under the adding form title, and a brabetix link it is asked to load is handed to
 * DeepLinkIntentActivity instead.
 */
package com.brabetix.android.helpers.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.ui.form.FormEditorFragment;
import com.brabetix.android.ui.personal.DeepLinkIntentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void newFormOpensThePersonalLoginLinkAndHandsBrabetixLinksOn() {
        AppRun.startServer();
        AppRun.personalLogin("luka@osobni.example", "luka123");

        // A bare Activity hosts the editor, so the test needs no screen of the app around it.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FormEditorFragment editor = new FormEditorFragment();
        // commitNow attaches the fragment at once, so its button is in the host's view tree for
        // the click.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        host.findViewById(R.id.fab_new_form).performClick();
        // next waits until the host has started an activity, and returns its intent.
        Intent open = AppRun.next(host);
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("url").startsWith(AppRun.server.getUrl()));
        assertTrue(open.getStringExtra("url").contains("formrowid=00000000-0000-0000-0000-000000000000"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView wv = (WebView) web.findViewById(R.id.wv_web_view);
        assertEquals(open.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());
        assertEquals(web.getString(R.string.personal_adding_form_title), web.getActionBar().getTitle());

        String back = "brabetix://form?status=100&lokacijaId=L-0001";
        // true means the web view does not load the link itself; the activity starts
        // DeepLinkIntentActivity with the link as its data instead.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, back));
        Intent link = shadowOf(web).getNextStartedActivity();
        assertEquals(DeepLinkIntentActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(back, link.getDataString());
    }
}
