/*
 * Robolectric tests for sales documents started from a client visit's order buttons, plus static
 * helpers that other tests in the package import. The helpers build state step by step and must
 * run in this order: log in and do the first read, open the visit screen, press an order button,
 * pick a group and press articles on the list, then move to the document screen. idle drains the
 * main looper after every UI action, and next polls the activity shadow for the intent a screen
 * started, so that each following screen is built from that intent. The tests cover list sums,
 * finishing with numbering and upload, a retail receipt with stock, payment codes, reopening from
 * history, cancel and copy, and deleting a draft.
 */
package com.brabetix.android.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.btprint.PrintRun;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.entity.DataLink;
import com.brabetix.android.helpers.DogadjajOpenerHelper;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.client.NavigationVisitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * Sales documents from the visit screen's order button: article list, review and finish.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDocumentTest {

    /**
     * Screens post their work to the main looper, so nearly every helper calls this after a click
     * before it reads any result.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Client → visit → the order button named naziv; returns the ARTICLE_LIST_TAB intent it sends. */
    static Intent pressOrderButton(String lokacijaId, String naziv) {
        // The visit screen is built directly from an intent with LokacijaId rather than by
        // navigating from a client list.
        Intent v = new Intent(RuntimeEnvironment.getApplication(), NavigationVisitActivity.class);
        v.putExtra("LokacijaId", lokacijaId);
        NavigationVisitActivity visit = Robolectric.buildActivity(NavigationVisitActivity.class, v).setup().get();
        idle();
        LinearLayout orders = (LinearLayout) visit.findViewById(R.id.linearLayoutOrder);
        // Every frame whose button text equals naziv is clicked. The click goes to the frame, not
        // the button, so the frame's listener is the one that starts the article list.
        for (int i = 0; i < orders.getChildCount(); i++) {
            View frame = orders.getChildAt(i);
            if (naziv.equals(((Button) frame.findViewById(R.id.button)).getText().toString())) {
                frame.performClick();
            }
        }
        return next(visit, "ARTICLE_LIST_TAB");
    }

    /** The next activity a started with the given action (or component class name ending). */
    static Intent next(Activity a, final String what) {
        // Each getNextStartedActivity call removes one intent from the shadow's queue.
        final ShadowActivity s = shadowOf(a);
        final Intent[] found = new Intent[1];
        // The callable consumes queued intents until one matches. Skipped intents are gone for
        // later calls, so two helpers looking for different intents must run in the order the
        // screens start them.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent n;
                while (found[0] == null && (n = s.getNextStartedActivity()) != null) {
                    // An intent is matched by its action if it has one, otherwise by its component
                    // class name. For example, "MAIN" matches the action
                    // android.intent.action.MAIN, "NavigationVisitActivity" matches the class
                    // name, and an empty string matches the first intent.
                    String name = n.getAction() != null ? n.getAction() : n.getComponent().getClassName();
                    if (name.endsWith(what)) found[0] = n;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Tag "Grupa" holds the group list and "Lista" the article list. The cast needs the tagged
     * fragment to be a ListFragment.
     */
    static ListView list(Activity a, String tag) {
        return ((ListFragment) a.getFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /** The row of the list whose article code is sifra. */
    static View row(ListView lv, String sifra) {
        // Builds a detached row view with getView and a null convertView. The tests then click
        // buttons on it, relying on the listeners the adapter sets in getView.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (sifra.equals(((ArtiklListView) lv.getAdapter().getItem(i)).id)) {
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        // Fails the test with the missing article code in the message.
        throw new AssertionError("no row " + sifra);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void press(Activity a, String sifra, int button) {
        row(list(a, "Lista"), sifra).findViewById(button).performClick();
        // Idling after the click updates the summary line before the caller asserts on it.
        idle();
    }

    /** A scan through the zxing Barcode Scanner app that returns ean. */
    static void scan(Activity a, String ean) {
        // Registers a resolver for the scan intent, so that in the shadow package manager this
        // intent resolves to a capture activity.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.google.zxing.client.android";
        ri.activityInfo.name = "CaptureActivity";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), ri);
        a.getActionBar().getCustomView().findViewById(R.id.btn_barcode_scan).performClick();
        ShadowActivity.IntentForResult started;
        // Skips any other started-for-result intents until the SCAN request is found.
        do {
            started = shadowOf(a).getNextStartedActivityForResult();
        } while (!"com.google.zxing.client.android.SCAN".equals(started.intent.getAction()));
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", ean);
        // Delivers RESULT_OK with the SCAN_RESULT extra back to the screen, as if the scanner had
        // returned the code.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Logs in and opens Kafić Ban's wholesale order at the article group Hrana. */
    static NavigationArticleListActivity wholesaleFood() {
        // Every order test goes through this first, so the database holds the first read's data
        // before any screen opens.
        AppRun.loginAndFirstRead();
        NavigationArticleListActivity a = Robolectric.buildActivity(NavigationArticleListActivity.class,
                pressOrderButton("L-0001", "Wholesale order")).setup().get();
        idle();
        // A null view and position 0 select the first group.
        list(a, "Grupa").performItemClick(null, 0, 0); // Hrana
        idle();
        return a;
    }

    /** Kafić Ban, wholesale order: keksi (group Hrana, 13 %) and, scanned, kava (5 % line discount, 25 %). */
    static NavigationArticleListActivity orderWithTwoLines() {
        NavigationArticleListActivity a = wholesaleFood();
        press(a, "2001", R.id.buttonPlus);
        // The home item leaves the group before scanning. In the create test, the scan of this EAN
        // then leaves one row, code 1003, in the list.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        scan(a, "3850000000035");
        press(a, "1003", R.id.buttonPlus);
        return a;
    }

    static NavigationDocumentActivity openDocumentScreen(NavigationArticleListActivity a) {
        // Menu item 1 starts DOCUMENT_TAB, and the document screen is built from that intent.
        shadowOf(a).clickMenuItem(1); // Next
        NavigationDocumentActivity d = Robolectric.buildActivity(NavigationDocumentActivity.class,
                next(a, "DOCUMENT_TAB")).setup().get();
        idle();
        return d;
    }

    /**
     * The menu item must open a dialog, because the most recently shown dialog is the one whose
     * positive button is clicked.
     */
    static void confirm(Activity a, int menuId) {
        shadowOf(a).clickMenuItem(menuId);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Finishes the two-line order and opens it again as the history row does; returns that screen. */
    static NavigationDocumentActivity finishedFromHistory() {
        NavigationDocumentActivity d = openDocumentScreen(orderWithTwoLines());
        // The id is read before finishing, because the same id is then used to open the document
        // again as a history row would.
        String id = d.getIntent().getStringExtra("DokumentId");
        confirm(d, 1);
        DogadjajOpenerHelper.openDogadjaj(new DataLink(id, DogadjajTypeEnum.dokument, null), d);
        // The reopened screen is built from the DOCUMENT_TAB intent that openDogadjaj started.
        NavigationDocumentActivity h = Robolectric.buildActivity(NavigationDocumentActivity.class,
                next(d, "DOCUMENT_TAB")).setup().get();
        idle();
        return h;
    }

    @Test
    public void createDocumentBrowseSearchScanAddRemove() {
        NavigationArticleListActivity a = wholesaleFood();
        press(a, "2001", R.id.buttonPlus);
        // One piece of 2001 at 1.05. The product count counts articles, not pieces, so two pieces
        // still show "1 product".
        assertEquals("EUR 1.05 / 1 product", text(a, R.id.textViewInfo));
        press(a, "2001", R.id.buttonPlus);
        assertEquals("EUR 2.10 / 1 product", text(a, R.id.textViewInfo));
        press(a, "2001", R.id.buttonMinus);
        assertEquals("EUR 1.05 / 1 product", text(a, R.id.textViewInfo));
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        scan(a, "3850000000035");
        // After the scan the list holds only the matching article.
        assertEquals(1, list(a, "Lista").getAdapter().getCount());
        press(a, "1003", R.id.buttonPlus);
        // 1.05 + 3.10 less its 5 % line discount; the client's header discount is not in the list sum.
        assertEquals("EUR 4.00 / 2 products", text(a, R.id.textViewInfo));
        // Two pieces of 1003: 2 × 3.10 = 6.20, less 5 % = 5.89. The row total has no space after
        // EUR, unlike the summary line.
        press(a, "1003", R.id.buttonPlus);
        // The row's own total: 2 × 3.10 less the 5 % line discount.
        assertEquals("EUR5.89", ((TextView) row(list(a, "Lista"), "1003").findViewById(R.id.textTotal)).getText().toString());
    }

    @Test
    public void finishDocumentNumbersItAndUploads() {
        NavigationArticleListActivity a = orderWithTwoLines();
        NavigationDocumentActivity d = openDocumentScreen(a);
        // The intent is kept so the document can be reloaded by its DokumentId after finishing.
        Intent i = d.getIntent();
        // §1.19, wholesale, header regular discount 5 % (the client's):
        //  keksi 1.05: discount 5 %, base round(0.9975)=1.00, tax 13 % 0.13, total 1.13
        //  kava  3.10: discount 1-0.95*0.95 = 9.75 %, base round(2.79775)=2.80, tax 25 % 0.70, total 3.50
        //  document: base 3.80, tax 0.83, total 4.63
        assertEquals("3.80", text(d, R.id.documenteditTextSubtotal));
        assertEquals("13%, 25%", text(d, R.id.documenteditTextTax));
        assertEquals("0.83", text(d, R.id.documenteditTextTaxAmount));
        assertEquals("4.63", text(d, R.id.documenteditTextTotal));
        ((android.widget.EditText) d.findViewById(R.id.documenteditTextNote)).setText("Dostava ujutro");
        confirm(d, 1); // finish and send
        Dokument doc = Dokument.get(Application.getDbHandler(), i.getStringExtra("DokumentId"));
        // Finishing sets status 1, gives the first document number 1 and fills URBrojDokumenta.
        assertEquals(1, doc.status);
        assertEquals(1, doc.brojDokumenta);
        assertNotNull(doc.URBrojDokumenta);
        // The write sync the screen starts uploads it to the server.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service the screen started is created and run by hand with flags 0 and start id 1.
        Robolectric.buildService(ServerWriteService.class, service).create().startCommand(0, 1);
        final String id = doc.id;
        // Polls through AppRun.waitFor until the fake server holds a Dokument row with this id.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.server.getRows("Dokument").containsKey(id);
            }
        });
        // The note typed before finishing reaches the server as napomena.
        assertEquals("Dostava ujutro", AppRun.server.getRows("Dokument").get(id).optString("napomena"));
    }

    @Test
    public void finishRetailReceiptComputesZkiAndReducesStock() {
        AppRun.loginAndFirstRead();
        // The stock as the Storage screen's refresh downloads it.
        com.brabetix.android.core.controller.AppController.ServerReadSkladiste(Application.getAppConfig(), Application.getDbHandler());
        // Retail receipt for Trgovina Dolac (cash): a fiscal and a storage type, so the list opens on stock.
        NavigationArticleListActivity a = Robolectric.buildActivity(NavigationArticleListActivity.class,
                pressOrderButton("L-0002", "Retail receipt")).setup().get();
        idle();
        // Stock for 2001 is read before the article is added, so the drop can be compared.
        double before = com.brabetix.android.core.entity.Skladiste.get(Application.getDbHandler(), "2001").kolicina;
        press(a, "2001", R.id.buttonPlus);
        NavigationDocumentActivity d = openDocumentScreen(a);
        confirm(d, 1);
        Dokument doc = Dokument.get(Application.getDbHandler(), d.getIntent().getStringExtra("DokumentId"));
        // The retail receipt gets its number in the form shown, and ZKI is expected to be 32
        // characters long.
        assertEquals("000001/PP1/AA", doc.URBrojDokumenta);
        assertEquals(32, doc.ZKI.length());
        // Finishing one piece lowers the stored stock by exactly 1.
        assertEquals(before - 1, com.brabetix.android.core.entity.Skladiste.get(Application.getDbHandler(), "2001").kolicina, 0);
    }

    @Test
    public void aPaymentCodeMissingFromThePaymentMethodsIsLeftOut() throws Exception {
        NavigationArticleListActivity a = orderWithTwoLines();
        // The wholesale order lists "T|X"; there is no payment method X.
        String key = "CLIENT_SYSTEM_CONFIGURATION\\CFG\\Option\\TransakcijaPostavke";
        // Reads the stored configuration text, swaps the nacinPlacanja value "T" for "T|X", and
        // writes it back before the document screen opens, so the spinner is built from the
        // changed value.
        String postavke = ((java.util.Map<?, ?>) Application.getDbHandler().getAppDictionary("keyValues")).get(key).toString();
        PrintRun.setConfig("keyValues", key, postavke.replaceFirst("\"nacinPlacanja\":\"T\"", "\"nacinPlacanja\":\"T|X\""));
        NavigationDocumentActivity d = openDocumentScreen(a);
        android.widget.Spinner payment = (android.widget.Spinner) d.findViewById(R.id.documentspinnerPaymentMethod);
        // Only T is left, as one entry and the selected one.
        assertEquals(1, payment.getAdapter().getCount());
        assertEquals("T", ((com.brabetix.android.core.comm.entity.CNaciniPlacanja) payment.getSelectedItem()).sifra);
    }

    @Test
    public void historyOpensFinishedDocumentReadOnly() {
        NavigationDocumentActivity h = finishedFromHistory();
        // The menu ids match those used elsewhere: 1 finish, 0 delete, 2 cancel, 3 copy.
        android.view.Menu menu = shadowOf(h).getOptionsMenu();
        assertNull(menu.findItem(1)); // no finish
        assertNull(menu.findItem(0)); // no delete
        assertNotNull(menu.findItem(2)); // cancel
        // A null key listener means the note field cannot be typed into.
        assertNull(((android.widget.EditText) h.findViewById(R.id.documenteditTextNote)).getKeyListener());
        assertEquals("4.63", text(h, R.id.documenteditTextTotal));
    }

    @Test
    public void cancelAndCopyFinishedDocument() {
        NavigationDocumentActivity h = finishedFromHistory();
        Dokument original = Dokument.get(Application.getDbHandler(), h.getIntent().getStringExtra("DokumentId"));
        confirm(h, 2); // cancel
        assertEquals(1, original.storno);
        // The cancelling document is found through its originalRowId. simpleQueryForString throws
        // if no such row exists.
        android.database.sqlite.SQLiteStatement q = Application.getDbHandler().getDatabase().compileStatement(
                "select id from Dokument where originalRowId = ?");
        q.bindString(1, original.id);
        String stornoId = q.simpleQueryForString();
        Dokument storno = Dokument.get(Application.getDbHandler(), stornoId);
        assertEquals(1, storno.status);
        // The cancelling document carries the original total 4.63 with a negative sign.
        assertEquals(-4.63, storno.ukupnoIznos, 0.001);
        assertTrue(storno.getStorno());

        confirm(h, 3); // copy
        // The copy is opened through an intent whose action ends in MAIN. It carries CopyDocument
        // and the new document's id, and the copy is a draft (status 0) with both lines.
        Intent main = next(h, "MAIN");
        assertTrue(main.getBooleanExtra("CopyDocument", false));
        Dokument copy = Dokument.get(Application.getDbHandler(), main.getStringExtra("DokumentId"));
        assertEquals(0, copy.status);
        assertEquals(2, copy.stavke.size());
    }

    @Test
    public void deleteDraftDocument() {
        NavigationDocumentActivity d = openDocumentScreen(orderWithTwoLines());
        String id = d.getIntent().getStringExtra("DokumentId");
        // Menu item 0 deletes the draft, which leaves no row for the id, and the visit screen is
        // started next.
        confirm(d, 0);
        assertNull(Dokument.get(Application.getDbHandler(), id));
        assertNotNull(next(d, "NavigationVisitActivity"));
    }
}
