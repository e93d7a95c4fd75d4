package com.brabetix.android.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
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

    @Test
    public void pullToRefreshBringsTheOfficesNewMessageWithTheUnreadCount() throws Exception {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        MessageStreamFragment stream = AppRun.openDrawer(home, R.string.drawer_menu_messages, MessageStreamFragment.class);
        final ListView list = ((PullToRefreshListView) stream.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Dobrodošli! Novi cjenik vrijedi od ponedjeljka.");
            }
        });
        AppRun.runStartedServices();

        officePosts("M-0100", "Sastanak u petak u 9.");
        AppRun.pull(stream.getView().findViewById(R.id.list));
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Sastanak u petak u 9.");
            }
        });
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        int messages = AppRun.drawerEntry(home, R.string.drawer_menu_messages);
        View row = drawer.getAdapter().getView(messages, null, drawer);
        // Unread and not tied to a client: the office's M-0001 and M-0002, and the new one.
        assertEquals("3", ((TextView) row.findViewById(R.id.text2)).getText().toString());
    }

    /** The stream's row of the message with this text, as the list shows it. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Poruka && text.equals(((Poruka) o).tekst)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Opens Messages on a new home screen and waits until it shows the office's welcome message. */
    static ListView stream() {
        MessageStreamFragment stream = AppRun.openDrawer(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(),
                R.string.drawer_menu_messages, MessageStreamFragment.class);
        final ListView list = ((PullToRefreshListView) stream.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, WELCOME);
            }
        });
        return list;
    }

    static final String WELCOME = "Dobrodošli! Novi cjenik vrijedi od ponedjeljka.";

    @Test
    public void replyToAnOfficeMessageReachesItsConversationAndKeepsTheReplyButton() throws Exception {
        AppRun.loginAndFirstRead();
        ListView list = stream();
        Button reply = (Button) row(list, WELCOME).findViewById(R.id.imageButton2);
        assertEquals(View.VISIBLE, reply.getVisibility());
        reply.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.brabetix.android.MESSAGE_NEW", intent.getAction());

        NavigationMessageNewActivity write = Robolectric.buildActivity(NavigationMessageNewActivity.class, intent).setup().get();
        ((EditText) write.findViewById(R.id.editText1)).setText("Hvala, primljeno");
        shadowOf(write).clickMenuItem(0);
        AppRun.runStartedServices();
        final JSONObject[] sent = new JSONObject[1];
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (JSONObject d : AppRun.server.getRows("Dogadjaj").values()) {
                    if (d.toString().contains("Hvala, primljeno")) {
                        sent[0] = d;
                    }
                }
                return sent[0] != null;
            }
        });
        assertEquals("C-0001", sent[0].getJSONObject("extra").getString("conversationId"));

        AppRun.loginAndRead();
        list = stream();
        assertEquals(View.VISIBLE, row(list, WELCOME).findViewById(R.id.imageButton2).getVisibility());
        assertTrue(shows(list, "Hvala, primljeno"));
    }

    @Test
    public void newMessageIsSavedUploadedAndShownInTheStream() {
        AppRun.loginAndFirstRead();
        HomeDrawerActivity home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        MessageStreamFragment stream = AppRun.openDrawer(home, R.string.drawer_menu_messages, MessageStreamFragment.class);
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
        AppRun.runStartedServices();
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

        MessageStreamFragment again = AppRun.openDrawer(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(),
                R.string.drawer_menu_messages, MessageStreamFragment.class);
        final ListView list = ((PullToRefreshListView) again.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Stigla roba");
            }
        });
    }
}
