package com.brabetix.android.ui.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.helpers.view.WebViewActivity;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.FirstReadActivity;
import com.brabetix.android.ui.personal.PersonalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FormEditorTest {

    /** Waits until the activity starts another screen, and returns its intent. */
    static Intent next(final Activity a) {
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void personalUserOpensTheWebEditorFromTheDrawer() {
        AppRun.startServer();
        PersonalActivity p = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        ((EditText) p.findViewById(R.id.et_personal_email)).setText("luka@osobni.example");
        ((EditText) p.findViewById(R.id.et_personal_password)).setText("luka123");
        p.findViewById(R.id.btn_personal_sign_in).performClick();
        next(p);
        next(Robolectric.buildActivity(FirstReadActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();

        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeDrawerActivity.class)).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.left_drawer);
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().contains(home.getString(R.string.navigation_form_editor))) {
                layout.openDrawer(entries, false);
                entries.performItemClick(null, i, i);
                layout.closeDrawer(entries, false);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView forms = (ListView) home.findViewById(R.id.lv_form_editor);
        assertTrue(forms.getAdapter().getCount() > 0);

        shadowOf(home).clearNextStartedActivities();
        forms.performItemClick(null, 0, 0);
        Intent web = next(home);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(home.getString(R.string.personal_edit_form_title), web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").contains("/webLogin"));

        home.findViewById(R.id.fab_new_form).performClick();
        web = next(home);
        assertEquals(home.getString(R.string.personal_adding_form_title), web.getStringExtra("title"));
    }
}
