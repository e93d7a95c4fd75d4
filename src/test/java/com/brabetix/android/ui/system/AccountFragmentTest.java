/*
 * Drives the logged-in home drawer to the account screen, checks the shown rep and company names,
 * then confirms logout and checks that the login screen is started and that the stored login
 * status reads 0.
 */
package com.brabetix.android.ui.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @Test
    public void showsNameAndCompanyAndLogsOut() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity drawer = AppRun.home();
        AppRun.chooseDrawerEntry(drawer, AppRun.drawerEntry(drawer, R.string.drawer_menu_account));
        // Idling the main looper lets the drawer's fragment transaction and posted work run before
        // the name views are looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Ana Anić", ((TextView) drawer.findViewById(R.id.textName)).getText().toString());
        assertEquals("Demo Trgovina d.o.o.", ((TextView) drawer.findViewById(R.id.textCompany)).getText().toString());

        // Clearing earlier starts makes getNextStartedActivity below return the activity started
        // by logout, not one left from the login steps.
        shadowOf(drawer).clearNextStartedActivities();
        drawer.findViewById(R.id.buttonSystemLogout).performClick();
        ShadowLooper.idleMainLooper();
        // The idle before this lookup lets the dialog's transaction commit; without it
        // findFragmentByTag would find no fragment under this tag.
        DialogFragment confirm = (DialogFragment) drawer.getFragmentManager().findFragmentByTag("tag_logout");
        confirm.getDialog().findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(drawer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A status of 0 after confirming shows that logout changed the stored login state, not
        // only the visible screen.
        assertEquals(0, CommonFunctions.checkLoginStatus(drawer));
    }
}
