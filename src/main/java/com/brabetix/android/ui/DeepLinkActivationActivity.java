/*
 * Acts as the entry point for a deep-link activation. When the launch intent carries a non-empty
 * "rowId" extra, it adds an ActivationFragment and calls activateByDeepLink on it; otherwise it
 * goes straight to SplashActivity. loginResult, the ILogin callback, updates and saves the stored
 * UserData, then restarts SplashActivity with a "loggedIn" extra and finishes.
 */
package com.brabetix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.CommonFunctions;
import com.brabetix.android.common.Config;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.interfaces.ILogin;
import com.brabetix.android.ui.login.ActivationFragment;
import com.brabetix.android.ui.login.SplashActivity;

public class DeepLinkActivationActivity extends Activity implements ILogin {
    @Override
    public void loginResult (String serverAdd) {
        // Reuses the saved user record when one exists, so fields not set below keep their
        // previous values; otherwise it starts from an empty record.
        UserData dt = CommonFunctions.getUserData();
        if (dt == null)
            dt = new UserData();
        dt.guest = "";
        dt.simSerial = BrabetixApplication.getSimSerialWithGUID(Application.getDbHandler());

        // A null server address falls back to the configured login server.
        if (serverAdd != null)
            dt.serverUrl = serverAdd;
        else
            dt.serverUrl = Config.getLoginServer();

        dt.proxyUser = BrabetixApplication.proxyUser;
        dt.proxyPass = BrabetixApplication.proxyPass;
        CommonFunctions.saveUserData(dt);
        CommonFunctions.addSplunkExtras();
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing SplashActivity in the
        // task instead of stacking another copy on top.
        Intent i = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("loggedIn", true);
        // Any exception from startActivity is ignored, so finish() below still runs.
        try {
            startActivity(i);
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String rowId = intent.getStringExtra("rowId");
        setContentView(R.layout.personal_intent_login_activity);
        if (!StringUtil.isNullOrEmpty(rowId))
            loginUser(rowId);
        else
            startSplashActivity();
    }

    private void startSplashActivity() {
        Intent i = new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    private void loginUser(String rowId) {
        ActivationFragment frag = new ActivationFragment();

        // The fragment is added by tag with no container view. commit() is asynchronous, so
        // activateByDeepLink is called before the transaction has run.
        getFragmentManager().beginTransaction().add(frag, "tag_activation").commit();

        frag.activateByDeepLink(rowId);
    }
}
