package com.brabetix.android.helpers.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.ui.form.FormEditorFragment;
import com.brabetix.android.ui.personal.DeepLinkIntentActivity;
import com.brabetix.android.ui.personal.PersonalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void newFormOpensThePersonalLoginLinkAndHandsBrabetixLinksOn() {
        AppRun.startServer();
        final PersonalActivity p = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        ((EditText) p.findViewById(R.id.et_personal_email)).setText("luka@osobni.example");
        ((EditText) p.findViewById(R.id.et_personal_password)).setText("luka123");
        p.findViewById(R.id.btn_personal_sign_in).performClick();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(p).peekNextStartedActivity() != null;
            }
        });
        shadowOf(p).getNextStartedActivity();

        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FormEditorFragment editor = new FormEditorFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        host.findViewById(R.id.fab_new_form).performClick();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("url").startsWith(AppRun.server.getUrl()));
        assertTrue(open.getStringExtra("url").contains("formrowid=00000000-0000-0000-0000-000000000000"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView wv = (WebView) web.findViewById(R.id.wv_web_view);
        assertEquals(open.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());
        assertEquals(web.getString(R.string.personal_adding_form_title), web.getActionBar().getTitle());

        String back = "brabetix://form?status=100&lokacijaId=L-0001";
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, back));
        Intent link = shadowOf(web).getNextStartedActivity();
        assertEquals(DeepLinkIntentActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(back, link.getDataString());
    }
}
