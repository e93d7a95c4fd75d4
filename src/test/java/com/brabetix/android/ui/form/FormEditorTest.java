/*
 * Tests that a personal user reaches the web form editor through the home drawer. After a personal
 * login and the first read, the home screen is built, the form-editor drawer entry chosen and its
 * list checked for at least one form. Tapping the first form and tapping the new-form button each
 * start the web view screen, told apart by the title extra; the edit case's url must contain the
 * web login path.
 */
package com.brabetix.android.ui.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.helpers.view.WebViewActivity;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.FirstReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormEditorTest {

    @Test
    public void personalUserOpensTheWebEditorFromTheDrawer() {
        AppRun.startServer();
        AppRun.personalLogin("luka@osobni.example", "luka123");
        AppRun.next(Robolectric.buildActivity(FirstReadActivity.class).setup().get());
        // Idled so the first read's posted work finishes before the home screen is built.
        shadowOf(Looper.getMainLooper()).idle();

        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeDrawerActivity.class)).setup().get();
        AppRun.chooseDrawerEntry(home, AppRun.drawerEntry(home, R.string.navigation_form_editor));
        shadowOf(Looper.getMainLooper()).idle();
        ListView forms = (ListView) home.findViewById(R.id.lv_form_editor);
        assertTrue(forms.getAdapter().getCount() > 0);

        // Earlier started activities are dropped, so the next one read is the one started by the
        // item tap.
        shadowOf(home).clearNextStartedActivities();
        forms.performItemClick(null, 0, 0);
        Intent web = AppRun.next(home);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(home.getString(R.string.personal_edit_form_title), web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").contains("/webLogin"));

        home.findViewById(R.id.fab_new_form).performClick();
        web = AppRun.next(home);
        assertEquals(home.getString(R.string.personal_adding_form_title), web.getStringExtra("title"));
    }
}
