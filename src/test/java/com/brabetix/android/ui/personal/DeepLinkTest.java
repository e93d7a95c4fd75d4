package com.brabetix.android.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brabetix.android.AppRun;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.ui.DeepLinkActivationActivity;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    static Activity open(String link) {
        // The link is delivered as a view intent with the parsed URI, the way a tapped link would
        // arrive.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(DeepLinkIntentActivity.class, i).setup().get();
    }

    @Test
    public void inviteActivationLogsInTheInvitedRep() {
        AppRun.startServer();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivationActivity.class)
                .putExtra("rowId", "A1B2C3D4-0002-4000-8000-000000000002");
        Activity a = Robolectric.buildActivity(DeepLinkActivationActivity.class, i).setup().get();
        Intent splash = AppRun.next(a);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("loggedIn", false));
        // checkLoginStatus returns 1 once logged in and 0 otherwise, as the tests below use it.
        assertEquals(1, CommonFunctions.checkLoginStatus(a));
    }

    @Test
    public void loginLinkAndMessageLink() {
        AppRun.startServer();
        // The user part is URL-encoded, so %40 appears as @ in the dialog message.
        String login = "brabetix://login?status=200&user=luka%40osobni.example&pass=luka123";
        // The user is asked first: Cancel signs nobody in.
        Activity a = open(login);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("luka@osobni.example", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After Cancel the next screen is still started, but without the loggedIn flag.
        assertFalse(AppRun.next(a).getBooleanExtra("loggedIn", false));
        assertEquals(0, CommonFunctions.checkLoginStatus(a)); // not logged in

        // The same link is opened again on a fresh activity, this time confirmed with the positive
        // button.
        a = open(login);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent splash = AppRun.next(a);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("loggedIn", false));

        // The unknown host x still reaches the splash screen; only the status and message are used
        // here.
        splash = AppRun.next(open("brabetix://x?status=500&message=Poruka"));
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("Poruka", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formEditorLinksOpenTheClientsForm() {
        AppRun.loginAndFirstRead();
        // Clears the activities started during login and first read so AppRun.next only sees what
        // the links start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // 101: straight to the home screen with the client.
        Intent home = AppRun.next(open("brabetix://form?status=101&lokacijaId=L-0001"));
        assertEquals(HomeDrawerActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("L-0001", home.getStringExtra("lokacijaId"));
        assertTrue(home.getBooleanExtra("formediting", false));

        // 100: a write sync first, then the form.
        Activity a = open("brabetix://form?status=100&lokacijaId=L-0001&formrowid=F0000000-0000-4000-8000-000000000001");
        // With status 100 the write sync service is started before anything else.
        Intent sync = shadowOf(a).getNextStartedService();
        assertEquals(com.brabetix.android.services.ServerWriteService.class.getName(), sync.getComponent().getClassName());
        // The service is run by hand, and only after that is the home intent read, carrying
        // formrowid.
        Robolectric.buildService(com.brabetix.android.services.ServerWriteService.class, sync).create().startCommand(0, 1);
        home = AppRun.next(a);
        assertEquals(HomeDrawerActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("F0000000-0000-4000-8000-000000000001", home.getStringExtra("formrowid"));
    }
}
