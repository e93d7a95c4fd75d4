/*
 * Drives login against the stub server that AppRun.startServer runs, with one credential set per
 * test. AppRun.login returns the intent that follows a success and null otherwise. For the three
 * refused cases, the latest toast is therefore the only sign of which check refused them: a wrong
 * password, an ended trial, and an empty second field each map to their own string resource.
 */
package com.brabetix.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void companyLoginEndsInSplashLoggedIn() {
        AppRun.startServer();
        Intent next = AppRun.login("demo", "ana", "ana123");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("loggedIn", false));
        // checkLoginStatus returns 1 once the login has been stored.
        assertEquals(1, CommonFunctions.checkLoginStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void wrongPasswordGetsTheAppsFailureMessage() {
        AppRun.startServer();
        // The server refuses with 403 {"status":2}; the app reads that body (code 42).
        assertNull(AppRun.login("demo", "ana", "wrong"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_login_failed_unknown),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialEndedAccountGetsItsMessage() {
        AppRun.startServer();
        // The stub server's second account is set up as a trial that has ended, so the same flow
        // yields the trial message.
        assertNull(AppRun.login("demo", "petra", "petra123"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_login_failed_trial_expired),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldGetsItsCheck() {
        AppRun.startServer();
        // An empty field is refused before any request, with the registration screen's no-input
        // message.
        assertNull(AppRun.login("demo", "", "ana123"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.personal_registration_no_input),
                ShadowToast.getTextOfLatestToast());
    }
}
