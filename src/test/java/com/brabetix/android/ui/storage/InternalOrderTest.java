/*
 * Tests the storage drawer entry and internal orders against the stub server's data. openStorage
 * sets the home and storage fields that later helpers read, so every test starts with it, directly
 * or through openCompose. An order goes from the storage list to the compose screen, then the line
 * editor, then the recap. Submitting it uploads it through ServerWriteService, after which it can
 * be cancelled or copied, or, with no lines, deleted. activeOrder reads back from the database the
 * order the compose screen works on.
 */
package com.brabetix.android.ui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.HomeDrawerActivity;
import com.brabetix.android.ui.tag.TagSelectionDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Storage and internal orders (drawer "Storage"), run against the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class InternalOrderTest {

    /**
     * Set by openStorage and used by the tests after it; it is null until openStorage runs.
     */
    private HomeDrawerActivity home;
    private StorageListFragment storage;

    /** Logs in, reads the rep's data and opens the drawer entry "Storage" of the home screen. */
    private void openStorage() {
        AppRun.loginAndFirstRead();
        home = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppRun.chooseDrawerEntry(home, AppRun.drawerEntry(home, R.string.drawer_menu_storage));
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The storage fragment is added asynchronously under the tag tag_storage, so it is
                // looked up only after it exists.
                return home.getFragmentManager().findFragmentByTag("tag_storage") != null;
            }
        });
        storage = (StorageListFragment) home.getFragmentManager().findFragmentByTag("tag_storage");
    }

    /** Storage → "Internal order": the compose screen as the menu starts it. */
    private ActivityController<InternalOrderArticleListActivity> openCompose() {
        openStorage();
        // The stock comes only with "Refresh".
        shadowOf(home).clickMenuItem(0);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return storage.getListAdapter().getCount() == 4;
            }
        });
        // Menu item 1 starts the compose screen; it is built from the recorded intent after a
        // check of the target class.
        shadowOf(home).clickMenuItem(1);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(InternalOrderArticleListActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<InternalOrderArticleListActivity> c = Robolectric.buildActivity(InternalOrderArticleListActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static ListView list(android.app.Activity a, String tag) {
        // Finds the ListFragment by its tag, such as Lista or Grupa, and returns its list; the tag
        // must exist or the cast fails with a NullPointerException.
        return ((ListFragment) a.getFragmentManager().findFragmentByTag(tag)).getListView();
    }

    private static View row(ListView l, int position) {
        // Builds a row straight from the adapter with no recycled view, so the row does not depend
        // on the list having laid out children.
        return l.getAdapter().getView(position, null, l);
    }

    /**
     * Flattens a view tree into the text of its TextViews in depth-first child order, each
     * followed by "|"; for example, a row with texts A and B gives "A|B|", and a tree with no
     * TextView gives "".
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static void clickYes() {
        // Confirms the newest alert dialog and idles, so the work the button posts runs before the
        // next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InternaNarudzba activeOrder() {
        // Returns null when the database has no active order id; otherwise it loads that order
        // with its lines.
        String id = InternaNarudzba.getInternaNarudzbaActiveId(Application.getDbHandler());
        return id == null ? null : InternaNarudzba.get(Application.getDbHandler(), id);
    }

    /** Runs the write sync the screen started; returns the order row the stub server received. */
    private static JSONObject upload(String id) {
        // The service is taken from the application's record of started services and run
        // synchronously with handleIntent; the result is the stub server's row for the id, or null
        // if the server has none.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerWriteService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildIntentService(ServerWriteService.class, svc).create().handleIntent();
        return AppRun.server.getRows("InternaNarudzba").get(id);
    }

    /** Compose: "+" twice on the first article in storage, then leave the screen. */
    private String composeTwoOfFirst(ActivityController<InternalOrderArticleListActivity> c) {
        View r = row(list(c.get(), "Lista"), 0);
        // Two taps on the "+" of the first article give a line with quantity 2, and pausing the
        // screen stores the order before it is read back.
        r.findViewById(R.id.buttonClickable).performClick();
        r.findViewById(R.id.buttonClickable).performClick();
        c.pause();
        return activeOrder().id;
    }

    private ActivityController<InternalOrderRecapActivity> openRecap(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InternalOrderRecapActivity.class);
        i.putExtra("DokumentId", id);
        // ReadOnly is false here, and after submission the same helper opens the recap in which
        // cancel and copy are offered.
        i.putExtra("ReadOnly", false);
        ActivityController<InternalOrderRecapActivity> c = Robolectric.buildActivity(InternalOrderRecapActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void stockListIsRefreshedFromTheStub() {
        openStorage();
        shadowOf(home).clickMenuItem(0);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return storage.getListAdapter().getCount() == 4;
            }
        });
        String first = text(row(storage.getListView(), 0));
        // The row's flattened text must contain the article name and the two numbers the stub
        // serves for it.
        assertTrue(first, first.contains("Mineralna voda 0,5 l") && first.contains("1001") && first.contains("120"));
    }

    @Test
    public void composeAddsArticlesAndTheFilterShowsAllGroups() {
        ActivityController<InternalOrderArticleListActivity> c = openCompose();
        InternalOrderArticleListActivity compose = c.get();
        // "In storage" is preselected: the four articles the stub has in stock.
        ListView articles = list(compose, "Lista");
        assertEquals(4, articles.getAdapter().getCount());
        View r = row(articles, 0);
        r.findViewById(R.id.buttonClickable).performClick();
        r.findViewById(R.id.buttonClickable).performClick();
        // The row's note field shows the quantity after the two taps.
        assertEquals("2", ((TextView) r.findViewById(R.id.textViewNote)).getText().toString());

        // The filter dialog: "in storage" off → the group list with both groups.
        compose.findViewById(R.id.clearTags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TagSelectionDialogFragment d = (TagSelectionDialogFragment) compose.getFragmentManager().findFragmentByTag("tagSelection");
        android.widget.CompoundButton storageBox = findCheck(d.getView());
        assertTrue(storageBox.isChecked());
        storageBox.setChecked(false);
        d.getView().findViewById(R.id.buttonSetTags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the storage filter off, the Grupa list shows both groups of the stub data.
        assertEquals(2, list(compose, "Grupa").getAdapter().getCount());

        // Pausing stores the order: one line with quantity 2 on the price list CJ-VP.
        c.pause();
        InternaNarudzba n = activeOrder();
        assertEquals(1, n.stavke.size());
        assertEquals(2.0, n.stavke.get(0).kolicina, 0.001);
        assertEquals("CJ-VP", n.cjenikId);
    }

    /**
     * Depth-first search that returns the first CompoundButton in child order, or null when the
     * tree has none.
     */
    private static android.widget.CompoundButton findCheck(View v) {
        if (v instanceof android.widget.CompoundButton) {
            return (android.widget.CompoundButton) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.CompoundButton b = findCheck(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void editLineSetsQuantityAndNote() throws Exception {
        ActivityController<InternalOrderArticleListActivity> c = openCompose();
        ListView articles = list(c.get(), "Lista");
        // Takes the id of the second article, then taps its row; the tap starts the line editor
        // for that article.
        String sifra = ((com.brabetix.android.core.entity.extended.ArtiklListView) articles.getAdapter().getItem(1)).id;
        articles.performItemClick(row(articles, 1), 1, 1);
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(InternalOrderArticleActivity.class.getName(), i.getComponent().getClassName());
        c.pause();

        ActivityController<InternalOrderArticleActivity> e = Robolectric.buildActivity(InternalOrderArticleActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) e.get().findViewById(R.id.editTextQuantity)).setText("5");
        ((EditText) e.get().findViewById(R.id.editTextNote)).setText("hitno");
        // Pausing the editor stores the typed quantity and note on the line, which is the only
        // line of the active order.
        e.pause();

        InternaNarudzba n = activeOrder();
        assertEquals(1, n.stavke.size());
        assertEquals(sifra, n.stavke.get(0).sifra);
        assertEquals(5.0, n.stavke.get(0).kolicina, 0.001);
        assertEquals("hitno", n.stavke.get(0).napomena);

        // A rep without the product-card URL: the screen opens without tabs and back leaves it.
        android.database.Cursor q = Application.getDbHandler().getDatabase().rawQuery("select value from AppDictionary where id='putnik'", null);
        q.moveToFirst();
        JSONObject putnik = new JSONObject(q.getString(0));
        q.close();
        putnik.remove("karticaArtiklaUrl");
        Application.getDbHandler().setAppDictionary(null, "putnik", putnik.toString());
        InternalOrderArticleActivity plain = Robolectric.buildActivity(InternalOrderArticleActivity.class, i).setup().get();
        // Back needs both key down and key up to finish the screen.
        plain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        plain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(plain.isFinishing());
    }

    @Test
    public void recapSubmitUploadsTheOrderThenCancelAndCopy() {
        ActivityController<InternalOrderArticleListActivity> c = openCompose();
        String id = composeTwoOfFirst(c);
        // The screen is resumed after composeTwoOfFirst paused it; menu item 1 then opens the
        // recap with the same DokumentId.
        c.resume();
        shadowOf(c.get()).clickMenuItem(1);
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(InternalOrderRecapActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("DokumentId"));

        ActivityController<InternalOrderRecapActivity> r = Robolectric.buildActivity(InternalOrderRecapActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.0", ((EditText) r.get().findViewById(R.id.editTextQuantity)).getText().toString());
        ((EditText) r.get().findViewById(R.id.editTextNote)).setText("za petak");
        // The order date through its picker.
        View date = r.get().findViewById(R.id.editTextDate);
        // A touch down and up on the date field opens the date picker fragment tagged "dialog".
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) r.get().getFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Month 0 is January, so the uploaded datumIsporuke starts with the picked year, month and
        // day.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 1 submits, the confirmation dialog must be accepted, and the screen then
        // returns to HomeDrawerActivity.
        shadowOf(r.get()).clickMenuItem(1);
        clickYes();
        assertEquals(HomeDrawerActivity.class.getName(), shadowOf(r.get()).getNextStartedActivity().getComponent().getClassName());
        JSONObject sent = upload(id);
        assertNotNull(sent);
        // The uploaded row has status 1 and carries the note typed on the recap.
        assertEquals(1, sent.optInt("status"));
        assertEquals("za petak", sent.optString("napomena"));
        assertTrue(sent.optString("datumIsporuke"), sent.optString("datumIsporuke").startsWith("2030-01-15"));
        // The recap is destroyed before the submitted order is opened again.
        r.pause().stop().destroy();

        // Read-only now: cancel (uploaded with storno) and copy (a new order with the same lines).
        ActivityController<InternalOrderRecapActivity> ro = openRecap(id);
        // Menu item 2 cancels; after confirmation the next upload carries storno 1.
        shadowOf(ro.get()).clickMenuItem(2);
        clickYes();
        assertEquals(1, upload(id).optInt("storno"));
        // Menu item 3 copies; the MAIN intent names the new order, which has status 0 and the
        // original's single line of 2.
        shadowOf(ro.get()).clickMenuItem(3);
        clickYes();
        Intent main = shadowOf(ro.get()).getNextStartedActivity();
        assertEquals("com.brabetix.android.MAIN", main.getAction());
        InternaNarudzba copy = InternaNarudzba.get(Application.getDbHandler(), main.getStringExtra("DokumentId"));
        assertEquals(0, copy.status);
        assertEquals(1, copy.stavke.size());
        assertEquals(2.0, copy.stavke.get(0).kolicina, 0.001);
    }

    @Test
    public void recapOfAnOrderWithoutLinesRefusesToSubmitAndDeleteRemovesIt() {
        ActivityController<InternalOrderArticleListActivity> c = openCompose();
        String id = composeTwoOfFirst(c);
        ActivityController<InternalOrderRecapActivity> r = openRecap(id);
        // The lines tab: long press, "delete selected", OK.
        r.get().getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        InternalOrderListFragment lines = null;
        for (android.app.Fragment f : r.get().getFragmentManager().getFragments()) {
            if (f instanceof InternalOrderListFragment) {
                lines = (InternalOrderListFragment) f;
            }
        }
        ListView l = lines.getListView();
        // The long press is sent straight to the listener, which selects row 0 for deletion.
        l.getOnItemLongClickListener().onItemLongClick(l, row(l, 0), 0, 0);
        // The action mode's "delete selected" opens this dialog on the list fragment.
        InternalOrderListFragment.MyDialogFragment d = InternalOrderListFragment.MyDialogFragment.newInstance();
        d.setTargetFragment(lines, 0);
        d.show(r.get().getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, l.getAdapter().getCount());

        // With no lines, submitting only shows document_no_stavka_message, and no service is
        // started.
        shadowOf(r.get()).clickMenuItem(1);
        assertEquals(r.get().getString(R.string.document_no_stavka_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Menu item 0 deletes the order after confirmation, so the database no longer has it and
        // the screen finishes.
        shadowOf(r.get()).clickMenuItem(0);
        clickYes();
        assertNull(InternaNarudzba.get(Application.getDbHandler(), id));
        assertTrue(r.get().isFinishing());
    }
}
