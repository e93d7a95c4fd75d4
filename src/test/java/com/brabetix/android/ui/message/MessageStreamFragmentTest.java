package com.brabetix.android.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MessageStreamFragmentTest {

    /** Opens the home drawer entry with this title and returns the fragment of class cls it shows. */
    public static <T extends Fragment> T openDrawer(final Activity home, int title, final Class<T> cls) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i).toString().equals(home.getString(title))) {
                position = i;
            }
        }
        // The drawer's close animation needs drawing, which Robolectric doesn't do: close it at once.
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        layout.openDrawer(drawer, false);
        drawer.performItemClick(null, position, position);
        layout.closeDrawer(drawer, false);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(home, cls) != null && find(home, cls).getView() != null;
            }
        });
        return find(home, cls);
    }

    public static <T extends Fragment> T find(Activity a, Class<T> cls) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** Runs the services the app has started so far (the sync), as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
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

    /** The office posts a new message to the reps on the stub server. */
    public static void officePosts(String id, String text) throws Exception {
        AppRun.server.postMaster("Poruka", new JSONObject().put("id", id).put("vrstaPoruke", 0).put("conversationId", "C-" + id)
                .put("procitana", 0).put("autor", "Uprava").put("tekst", text).put("putnikNaziv", "Uprava")
                .put("datumVrijeme", "2030-01-01T09:00:00+01:00"));
    }

    static boolean shows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Poruka && text.equals(((Poruka) o).tekst)) {
                return true;
            }
        }
        return false;
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    @Test
    public void pullToRefreshBringsTheOfficesNewMessageWithTheUnreadCount() throws Exception {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        MessageStreamFragment stream = openDrawer(home, R.string.drawer_menu_messages, MessageStreamFragment.class);
        final ListView list = ((PullToRefreshListView) stream.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Dobrodošli! Novi cjenik vrijedi od ponedjeljka.");
            }
        });
        runStartedServices();

        officePosts("M-0100", "Sastanak u petak u 9.");
        pull(stream.getView().findViewById(R.id.list));
        runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Sastanak u petak u 9.");
            }
        });
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        int messages = 0;
        while (!drawer.getAdapter().getItem(messages).toString().equals(home.getString(R.string.drawer_menu_messages))) {
            messages++;
        }
        View row = drawer.getAdapter().getView(messages, null, drawer);
        assertEquals("1", ((TextView) row.findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void newMessageIsSavedUploadedAndShownInTheStream() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        MessageStreamFragment stream = openDrawer(home, R.string.drawer_menu_messages, MessageStreamFragment.class);
        stream.getView().findViewById(R.id.fabNewMsg).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.brabetix.android.MESSAGE_NEW", intent.getAction());

        NavigationMessageNewActivity write = Robolectric.buildActivity(NavigationMessageNewActivity.class, intent).setup().get();
        // An empty message is not sent and the screen stays open.
        shadowOf(write).clickMenuItem(0);
        assertFalse(write.isFinishing());

        ((EditText) write.findViewById(R.id.editText1)).setText("Stigla roba");
        shadowOf(write).clickMenuItem(0);
        assertTrue(write.isFinishing());
        runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (JSONObject d : AppRun.server.getRows("Dogadjaj").values()) {
                    if (d.toString().contains("Stigla roba")) {
                        return true;
                    }
                }
                return false;
            }
        });

        MessageStreamFragment again = openDrawer(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(),
                R.string.drawer_menu_messages, MessageStreamFragment.class);
        final ListView list = ((PullToRefreshListView) again.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Stigla roba");
            }
        });
    }
}
