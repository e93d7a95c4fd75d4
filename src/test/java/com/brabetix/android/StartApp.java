/*
 * Walks the app's start for a reader at the console and asserts nothing. It starts the stub
 * server, waits for the splash screen's indicator and buttons, and prints the visible view tree.
 * It then follows "Get started" into the login of ana, the first read and the home screen,
 * printing each step.
 */
package com.brabetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabetix.android.common.Application;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.FirstReadActivity;
import com.brabetix.android.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: the stub server on a loopback port, then the launcher activity under
 * Robolectric, printing what its screen shows; then "Get started" and the login of the stub's
 * rep ana, the first read, and the home screen. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("Stub server: " + AppRun.startServer().getUrl());
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the indicator and button row is visible, so the printed tree is a screen a
        // user can act on.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.findViewById(R.id.ll_indicator_and_buttons).getVisibility() == View.VISIBLE;
            }
        });
        // Runs two more seconds of the main looper's scheduled work, so delayed posts due in that
        // time run before the tree is printed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        print(splash.getWindow().getDecorView(), "  ");

        splash.findViewById(R.id.btn_get_started).performClick();
        System.out.println("Get started -> " + shadowOf(splash).getNextStartedActivity().getAction()
                + "; login demo / ana / ana123");
        AppRun.login("demo", "ana", "ana123");
        // next waits for the intent the first read starts; that intent then opens
        // HomeDrawerActivity below, as AppRun.home does.
        Intent started = AppRun.next(Robolectric.buildActivity(FirstReadActivity.class).setup().get());
        System.out.println("First read: " + Application.getDbHandler().getSimpleLokacijaArrayList("", 100, 0).size()
                + " clients in the database");
        Activity home = Robolectric.buildActivity(HomeDrawerActivity.class, started).setup().get();
        System.out.println("Screen: " + home.getClass().getSimpleName() + " - " + home.getActionBar().getTitle());
        print(home.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces: called with two spaces on the decor view, a
                // grandchild prints with six.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
