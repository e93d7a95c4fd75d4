/*
 * Tests for the message stream, opened from a HomeDrawerActivity drawer entry, against the stub
 * server in AppRun.server. Office messages go in as "Poruka" master rows, and the rep's replies
 * and new messages come back as "Dogadjaj" rows. AppRun.runStartedServices runs the sync services
 * that the screens start. The helpers match messages by text among the adapter's items, so a match
 * does not depend on the list having laid out its rows. Each test begins with
 * AppRun.loginAndFirstRead, whose welcome message serves as the sign that the stream has loaded;
 * AppRun.loginAndRead fetches server changes again.
 */
package com.brabetix.android.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.common.Config;
import com.brabetix.android.core.comm.RestClient;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.ServerActionEnum;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.entity.Poruka;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageStreamFragmentTest {

    /** The office posts a new message to the reps on the stub server. */
    public static void officePosts(String id, String text) throws Exception {
        // Posts an unread office message (procitana 0) whose conversation id is "C-" plus its id,
        // so "M-0100" lands in conversation "C-M-0100".
        AppRun.server.postMaster("Poruka", new JSONObject().put("id", id).put("vrstaPoruke", 0).put("conversationId", "C-" + id)
                .put("procitana", 0).put("autor", "Uprava").put("tekst", text).put("putnikNaziv", "Uprava")
                .put("datumVrijeme", "2030-01-01T09:00:00+01:00"));
    }

    /**
     * True when any Poruka item's text equals the given text exactly; items of other types are
     * skipped.
     */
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
        // Waits for the first load to show the welcome message, so the new post is not part of the
        // initial read.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Dobrodošli! Novi cjenik vrijedi od ponedjeljka.");
            }
        });
        // Runs the services that loading the stream started, before the office posts.
        AppRun.runStartedServices();

        officePosts("M-0100", "Sastanak u petak u 9.");
        // The pull is made on the PullToRefreshListView itself, not on its inner list; the
        // refresh's services are then run so the new message is fetched.
        AppRun.pull(stream.getView().findViewById(R.id.list));
        AppRun.runStartedServices();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Sastanak u petak u 9.");
            }
        });
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        int messages = AppRun.drawerEntry(home, R.string.drawer_menu_messages);
        // Asks the drawer adapter for a fresh row at the Messages entry's position; text2 carries
        // the unread count.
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

    /**
     * Delivered by the first read and used as the marker that the stream has loaded.
     */
    static final String WELCOME = "Dobrodošli! Novi cjenik vrijedi od ponedjeljka.";

    @Test
    public void replyToAnOfficeMessageReachesItsConversationAndKeepsTheReplyButton() throws Exception {
        AppRun.loginAndFirstRead();
        ListView list = stream();
        // imageButton2 is the row's reply button, shown for office messages.
        Button reply = (Button) row(list, WELCOME).findViewById(R.id.imageButton2);
        assertEquals(View.VISIBLE, reply.getVisibility());
        reply.performClick();
        // The activity behind stream() is not kept, so the start is read from the application's
        // shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.brabetix.android.MESSAGE_NEW", intent.getAction());

        NavigationMessageNewActivity write = Robolectric.buildActivity(NavigationMessageNewActivity.class, intent).setup().get();
        ((EditText) write.findViewById(R.id.editText1)).setText("Hvala, primljeno");
        // Menu item 0 sends the message; the started services must run before the reply reaches
        // the server.
        shadowOf(write).clickMenuItem(0);
        AppRun.runStartedServices();
        // A one-element array lets the anonymous Callable hand back the matching row, because a
        // captured local must be final; if several rows match, the last one scanned is kept.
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
        // The reply's "extra" object carries the conversation id of the message it answers.
        assertEquals("C-0001", sent[0].getJSONObject("extra").getString("conversationId"));

        // A fresh read and a fresh stream show the server's state after the reply.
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

        // A new home screen and stream load the message from storage, not from the screen that
        // wrote it.
        MessageStreamFragment again = AppRun.openDrawer(Robolectric.buildActivity(HomeDrawerActivity.class).setup().get(),
                R.string.drawer_menu_messages, MessageStreamFragment.class);
        final ListView list = ((PullToRefreshListView) again.getView().findViewById(R.id.list)).getRefreshableView();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Stigla roba");
            }
        });
    }

    @Test
    public void aRowReusedForAMessageWithoutAPictureKeepsThePlaceholder() throws Exception {
        AppRun.loginAndFirstRead();
        // The rep's photo, uploaded as the account screen uploads it, on two office messages, one of each kind.
        File photo = File.createTempFile("avatar", ".png");
        // The 20 px width tells the real photo apart from the 48 px placeholder in the checks
        // below.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        RestClient client = new RestClient(Application.getAppConfig(), Application.getDbHandler());
        // The client needs its serverUrl set before Execute; the upload then stores the rep's
        // avatarUrl in the "putnik" dictionary.
        client.serverUrl = Config.getLoginServerWithService();
        client.AddParam("data", SPJsonWriter.accountInfoToJson(photo.getPath(), null));
        client.Execute(RestClient.RequestMethod.POST, ServerActionEnum.PERSONAL_UPDATE_ACCOUNT);
        String avatar = ((CPutnik) Application.getDbHandler().getAppDictionary("putnik")).avatarUrl;
        // kind takes the values 0 and 1, giving ids "M-0100" and "M-0101", conversations "C-0100"
        // and "C-0101", and texts "Slika 0" and "Slika 1".
        for (int kind = 0; kind < 2; kind++) {
            AppRun.server.postMaster("Poruka", new JSONObject().put("id", "M-010" + kind).put("vrstaPoruke", kind).put("conversationId", "C-010" + kind)
                    .put("procitana", 0).put("autor", "Uprava").put("tekst", "Slika " + kind).put("putnikNaziv", "Uprava")
                    .put("avatarUrl", avatar).put("datumVrijeme", "2030-01-01T09:00:00+01:00"));
        }
        AppRun.loginAndRead();
        // The stream's adapter alone, so that no row of a shown list loads the photo first.
        final ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The adapter is built over the stored messages with no list on screen, so only rows asked
        // for by this test start loading pictures.
        list.setAdapter(new MessageStreamAdapter(RuntimeEnvironment.getApplication(), R.layout.message_stream_content,
                Application.getDbHandler().getPorukaArrayList(null, false, 0), null, null));

        for (int kind = 0; kind < 2; kind++) {
            int withPhoto = 0, without = 0;
            // withPhoto and without default to 0 when their text is not found.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o instanceof Poruka && ("Slika " + kind).equals(((Poruka) o).tekst)) withPhoto = i;
                if (o instanceof Poruka && WELCOME.equals(((Poruka) o).tekst)) without = i;
            }
            // Two rows wait for the photo; one is then reused for the welcome message, which has none.
            View reused = list.getAdapter().getView(withPhoto, null, list);
            // A second fresh row for the same message; its picture reaching width 20 shows that
            // the photo load has finished.
            final ImageView shown = (ImageView) list.getAdapter().getView(withPhoto, null, list).findViewById(R.id.imageView1);
            // Rebinding reused to the welcome message, which has no avatar, must cancel or ignore
            // the load that reused started.
            list.getAdapter().getView(without, reused, list);
            AppRun.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 20;
                }
            });
            // Ten rounds of 100 ms of looper time plus 50 ms of real sleep give any late callback
            // meant for reused time to arrive.
            for (int k = 0; k < 10; k++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            // reused must still show the 48 px placeholder; the message names the kind that
            // failed.
            assertEquals("kind " + kind, 48, ((BitmapDrawable) ((ImageView) reused.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
        }
    }
}
