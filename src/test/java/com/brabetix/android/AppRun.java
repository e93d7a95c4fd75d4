package com.brabetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brabetix.android.ui.login.FirstReadActivity;
import com.brabetix.android.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs the app as a user does against the stub server on this machine: the server is started once
 * per test, and the app finds it through the brabetix.server setting.
 */
public class AppRun {

    public static StubServer server;

    public static StubServer startServer() {
        if (server != null) {
            server.stop();
        }
        try {
            server = StubServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("brabetix.server", server.getUrl());
        return server;
    }

    /** Lets the main looper and the app's background work run until the condition holds (or 20 s). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in through the login screen; returns the intent the screen ended with (Splash on success). */
    public static Intent login(String domain, String user, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editDomain)).setText(domain);
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonSubmit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null
                        || org.robolectric.shadows.ShadowToast.getLatestToast() != null;
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in as the stub's first rep and runs the first read until the home drawer opens. */
    public static void loginAndFirstRead() {
        startServer();
        login("demo", "ana", "ana123");
        final Activity read = Robolectric.buildActivity(FirstReadActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(read).peekNextStartedActivity() != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }
}
