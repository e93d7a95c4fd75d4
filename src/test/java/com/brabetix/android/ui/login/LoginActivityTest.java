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
        assertEquals(1, CommonFunctions.checkLoginStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void wrongPasswordGetsTheAppsFailureMessage() {
        AppRun.startServer();
        assertNull(AppRun.login("demo", "ana", "wrong"));
        assertTrue(ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void emptyFieldGetsItsCheck() {
        AppRun.startServer();
        assertNull(AppRun.login("demo", "", "ana123"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.personal_registration_no_input),
                ShadowToast.getTextOfLatestToast());
    }
}
