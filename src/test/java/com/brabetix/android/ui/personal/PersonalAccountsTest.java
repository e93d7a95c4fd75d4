/*
 * Robolectric tests for personal accounts against the fake server. They cover registering from the
 * login screen, which ends on the splash screen logged in as a personal user, and registering with
 * an address already in use, which only shows a toast. They also cover a personal login followed
 * by the forgot-password screen, with a prefilled address, an unknown-address toast and a single
 * mail sent, and the login screen's panel for users who don't know their login, which toggles
 * views and sends nothing.
 */
package com.brabetix.android.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.UserTypeEnum;
import com.brabetix.android.ui.login.LoginActivity;
import com.brabetix.android.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalAccountsTest {

    /**
     * Resolves a string resource so the toast text is compared with the app's own message,
     * whatever the locale's wording.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void registerFromLoginScreenLogsInAsPersonalUser() {
        AppRun.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click starts the register screen, whose intent is passed on to build it.
        login.findViewById(R.id.linear_access_personal_account).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        PersonalRegisterActivity reg = Robolectric.buildActivity(PersonalRegisterActivity.class, open).setup().get();
        ((EditText) reg.findViewById(R.id.et_personal_email)).setText("nova@osobni.example");
        ((EditText) reg.findViewById(R.id.et_show_hide_password)).setText("tajna123");

        // AppRun.press returns the intent the click led to; where only a toast is shown, the tests
        // expect null.
        Intent next = AppRun.press(reg, R.id.btn_personal_sign_in);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("loggedIn", false));
        assertEquals(1, CommonFunctions.checkLoginStatus(reg));
        // The stored user data takes the registered e-mail as username and PERSONAL_USER as type.
        assertEquals(UserTypeEnum.PERSONAL_USER, CommonFunctions.getUserData().userType);
        assertEquals("nova@osobni.example", CommonFunctions.getUserData().username);
    }

    @Test
    public void registeringAnEmailInUseGetsTheAppsMessage() {
        AppRun.startServer();
        // Built without an intent, since this test starts on the register screen itself.
        PersonalRegisterActivity reg = Robolectric.buildActivity(PersonalRegisterActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.et_personal_email)).setText("ana@demo.example");
        ((EditText) reg.findViewById(R.id.et_show_hide_password)).setText("tajna123");

        // The address already belongs to an existing account, so no screen follows and the toast
        // gives the in-use message.
        assertEquals(null, AppRun.press(reg, R.id.btn_personal_sign_in));
        assertEquals(text(R.string.personal_registration_email_in_use), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalLoginThenForgotPassword() {
        AppRun.startServer();
        Intent next = AppRun.personalLogin("luka@osobni.example", "luka123");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("loggedIn", false));
        assertEquals(1, CommonFunctions.checkLoginStatus(RuntimeEnvironment.getApplication()));

        // The stored personal user's e-mail is prefilled; an unknown one gets the app's message.
        PersonalActivity a = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        a.findViewById(R.id.tv_forgot_your_email).performClick();
        PersonalForgotPasswordActivity f = Robolectric.buildActivity(PersonalForgotPasswordActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        EditText email = (EditText) f.findViewById(R.id.et_personal_email);
        assertEquals("luka@osobni.example", email.getText().toString());
        email.setText("nitko@osobni.example");
        // An address the server doesn't know leads to no screen and the not-found toast.
        assertEquals(null, AppRun.press(f, R.id.btn_personal_forgot_password));
        assertEquals(text(R.string.personal_email_not_found), ShadowToast.getTextOfLatestToast());

        email.setText("luka@osobni.example");
        next = AppRun.press(f, R.id.btn_personal_forgot_password);
        assertEquals(PersonalPasswordResetSent.class.getName(), next.getComponent().getClassName());
        // Only the accepted request sends mail, so exactly one message is on the server.
        assertEquals(1, AppRun.server.getEmails().size());
    }

    @Test
    public void dontKnowMyLoginShowsTheEmailPanelAndSendsNothing() {
        AppRun.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_no_login_info).performClick();
        PersonalResendMailActivity r = Robolectric.buildActivity(PersonalResendMailActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // The e-mail entry panel starts hidden.
        assertEquals(View.GONE, r.findViewById(R.id.ll_enter_email).getVisibility());

        // The resend button shows the entry panel and hides the resend texts.
        r.findViewById(R.id.btn_resend_reg_mail).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_enter_email).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.ll_resend_texts).getVisibility());

        // Back swaps the panels again instead of leaving the screen, and no mail has been sent at
        // any step.
        r.onBackPressed();
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_resend_texts).getVisibility());
        assertTrue(AppRun.server.getEmails().isEmpty());
    }
}
