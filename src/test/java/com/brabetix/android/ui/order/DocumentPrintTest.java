/*
 * Tests printing a finished order document on a paired Bluetooth printer simulated by PrintRun.
 * finishDocument builds the document through the article list and document screens; print reopens
 * it by id and presses its print item. ESC output is captured by a PrintRun.EscSink made before
 * printing and decoded with a named charset. CPCL output is read through PrintRun.zebraText after
 * deleteZebraText. Without a saved printer, the print item asks for one through DeviceChooser;
 * with one saved, PrintRun's language and printer settings pick the layout.
 */
package com.brabetix.android.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brabetix.android.AppRun;
import com.brabetix.android.R;
import com.brabetix.android.btprint.CpclCode;
import com.brabetix.android.btprint.DeviceChooser;
import com.brabetix.android.btprint.PrintRun;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.helpers.DocFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DocumentPrintTest {

    /** Client L-0001 → the order button → one article → document tab → submit; the finished document. */
    static Dokument finishDocument(String button) {
        // The order button comes from OrderDocumentTest's visit helper; the first group in the
        // "Grupa" fragment is opened, and article "2001" gets one plus in the "Lista" fragment.
        Intent i = OrderDocumentTest.pressOrderButton("L-0001", button);
        NavigationArticleListActivity list = Robolectric.buildActivity(NavigationArticleListActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView glv = ((android.app.ListFragment) list.getFragmentManager().findFragmentByTag("Grupa")).getListView();
        glv.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = ((android.app.ListFragment) list.getFragmentManager().findFragmentByTag("Lista")).getListView();
        OrderDocumentTest.row(lv, "2001").findViewById(R.id.buttonPlus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 1 on the article list opens the document screen, and item 1 there submits
        // after the latest alert dialog is confirmed.
        shadowOf(list).clickMenuItem(1);
        Intent d = shadowOf(list).getNextStartedActivity();
        NavigationDocumentActivity doc = Robolectric.buildActivity(NavigationDocumentActivity.class, d).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(doc).clickMenuItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The document is read back by the id carried in the intent, so its fields reflect what
        // the submit stored.
        return DocFunctions.openDocument(d.getStringExtra("DokumentId"));
    }

    /** Opens the finished document as the history does and presses its print item. */
    static NavigationDocumentActivity print(Dokument d) {
        // The intent carries only the DOCUMENT_TAB action and the id, as the history sends it.
        Intent i = new Intent("com.brabetix.android.DOCUMENT_TAB");
        i.putExtra("DokumentId", d.id);
        NavigationDocumentActivity doc = Robolectric.buildActivity(NavigationDocumentActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 4 is print; assertTrue requires the menu to have handled it.
        assertTrue(shadowOf(doc).clickMenuItem(4));
        return doc;
    }

    @Test
    public void choosePrinterThenPrintFinishedDocument() throws Exception {
        AppRun.loginAndFirstRead();
        PrintRun.pairPrinter();
        Dokument d = finishDocument("Wholesale order");
        // Status 1 is what the submit leaves on the stored document.
        assertEquals(1, d.status);

        NavigationDocumentActivity doc = print(d);
        // With only a paired printer and none saved, the print item starts DeviceChooser for a
        // result.
        Intent chooser = shadowOf(doc).getNextStartedActivityForResult().intent;
        assertEquals(DeviceChooser.class.getName(), chooser.getComponent().getClassName());
        DeviceChooser dc = Robolectric.buildActivity(DeviceChooser.class, chooser).setup().get();
        dc.getListView().performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(dc).getResultCode());
        // Picking the first device stores its address under "printer_bt_mac" in the app's
        // preferences, where it must equal PrintRun.MAC.
        assertEquals(PrintRun.MAC, doc.getSharedPreferences(Application.getAppConfig().getPrefs(), Context.MODE_PRIVATE)
                .getString("printer_bt_mac", null));

        PrintRun.EscSink esc = new PrintRun.EscSink();
        // Feeding the chooser's result back to the document screen is what starts the print job.
        shadowOf(doc).receiveResult(chooser, Activity.RESULT_OK, null);
        String text = esc.text("ISO-8859-2");
        assertTrue(text.contains(d.URBrojDokumenta));
    }

    @Test
    public void finishedDocumentPrintsInEveryLayoutOnEscAndCpcl() throws Exception {
        AppRun.loginAndFirstRead();
        PrintRun.pairPrinter();
        PrintRun.savePrinter();
        Dokument d = finishDocument("Wholesale order");
        // Each pair is a language code and a paper width in columns; "sl" is tried only at 46
        // columns.
        String[][] layouts = { { "hr", "64" }, { "en", "64" }, { "sl", "46" }, { "hr", "130" }, { "en", "130" } };
        for (String[] l : layouts) {
            PrintRun.setConfig("defaults", "jezik", l[0]);
            PrintRun.setPrinter("ESC", l[1]);
            PrintRun.EscSink esc = new PrintRun.EscSink();
            print(d);
            String text = esc.text("ISO-8859-2");
            assertTrue(l[0] + l[1], text.contains(d.URBrojDokumenta));
            // The narrower layouts print the due date (L-0001 pays in 15 days), not the order's own date.
            String due = new SimpleDateFormat(l[0].equals("en") ? "MM.dd.yyyy" : "dd.MM.yyyy", Locale.US)
                    .format(DateTimeUtil.getDate(d.datumValute));
            // The 130-column layout is exempt from the due-date check.
            assertTrue(l[0] + l[1], l[1].equals("130") || text.contains(due));

            // The same language and width on a CPCL printer; the text is read only once "END-PAGE"
            // has been written.
            PrintRun.setPrinter("CPCL", l[1]);
            PrintRun.deleteZebraText();
            print(d);
            AppRun.waitFor(new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return PrintRun.zebraText().contains("END-PAGE");
                }
            });
            text = PrintRun.zebraText();
            assertTrue(l[0] + l[1], text.contains(d.URBrojDokumenta));
            // The 130 title starts at column 37 and fits the page: its number and the code ending the wide font stay.
            assertTrue(l[0] + l[1], !l[1].equals("130") || text.contains(d.URBrojDokumenta + CpclCode.FONT_ASCII_LARGE_OFF));
        }
    }
}
