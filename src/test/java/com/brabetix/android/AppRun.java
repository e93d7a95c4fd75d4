package com.brabetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dogadjaj;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.services.ServerWriteReadService;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.login.FirstReadActivity;
import com.brabetix.android.ui.login.LoginActivity;
import com.brabetix.android.ui.personal.PersonalActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editDomain)).setText(domain);
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        return press(login, R.id.buttonSubmit);
    }

    /** Signs in on the personal-account screen; returns the intent it ended with (Splash on success). */
    public static Intent personalLogin(String email, String password) {
        PersonalActivity p = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        ((EditText) p.findViewById(R.id.et_personal_email)).setText(email);
        ((EditText) p.findViewById(R.id.et_personal_password)).setText(password);
        return press(p, R.id.btn_personal_sign_in);
    }

    /**
     * Presses the screen's button and lets the app work until the screen finishes, starts another or
     * shows a message; returns the intent it started (null if none).
     */
    public static Intent press(final Activity a, int button) {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits until the screen starts another, and returns its intent. */
    public static Intent next(final Activity a) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    /** Logs in as the stub's first rep and runs the first read until the home drawer opens. */
    public static void loginAndFirstRead() {
        startServer();
        loginAndRead();
    }

    /** Logs in as the stub's first rep again, on the same stub server, and runs the first read. */
    public static void loginAndRead() {
        login("demo", "ana", "ana123");
        final Activity read = Robolectric.buildActivity(FirstReadActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(read).peekNextStartedActivity() != null;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen, opened with the intent the first read ended with. */
    public static HomeDrawerActivity home() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(HomeDrawerActivity.class, intent).setup().get();
    }

    /** The position of the home screen's drawer entry with this title (-1 when there is none). */
    public static int drawerEntry(Activity home, int title) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i).toString().equals(home.getString(title))) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses the home screen's drawer entry at this position. */
    public static void chooseDrawerEntry(Activity home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The drawer's close animation needs drawing, which Robolectric doesn't do: close it at once.
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        layout.openDrawer(drawer, false);
        drawer.performItemClick(null, position, position);
        layout.closeDrawer(drawer, false);
    }

    /** Opens the home drawer entry with this title and returns the fragment of class cls it shows. */
    public static <T extends Fragment> T openDrawer(Activity home, int title, Class<T> cls) {
        chooseDrawerEntry(home, drawerEntry(home, title));
        return shown(home, cls);
    }

    /** Waits until the screen shows a fragment of class cls with its view, and returns it. */
    public static <T extends Fragment> T shown(final Activity a, final Class<T> cls) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(a, cls) != null && find(a, cls).getView() != null;
            }
        });
        return find(a, cls);
    }

    /** The screen's fragment of class cls, null when it has none. */
    public static <T extends Fragment> T find(Activity a, Class<T> cls) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** Runs the services the app has started so far (sync, breadcrumbs), as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        // A sync left running by an earlier test in this JVM would make the new start a no-op.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ServerWriteService.serviceWorking && !ServerWriteReadService.serviceWorking;
            }
        });
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                Robolectric.buildService(c, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A finger pulls the list down from its top and lets go. */
    public static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    /** An event of now (a client update of L-0001) with this status, saved as the app saves its own. */
    public static Dogadjaj saveEvent(int status) {
        Dogadjaj d = new Dogadjaj();
        d.init();
        d.tip = DogadjajTypeEnum.updateKupac;
        d.lokacijaId = "L-0001";
        d.status = status;
        Application.getDbHandler().saveDogadjaj(null, d);
        return d;
    }
}
