/*
 * Builds a plain-text survey printout in a StringBuilder and sends it to an ESC or CPCL Bluetooth
 * printer, or to a file. printAnketa fixes the order: company header rows, customer data, title,
 * description, questions with answers, a closing page footer, then endPrint. Every content row
 * goes through printRow, which indents the text, cuts over-wide text after removing printer
 * control sequences, and counts rows so page footers can be inserted. The width, row and page
 * counters belong to the instance, and endPrint drops the buffer, so each instance prints once.
 */
package com.brabetix.android.btprint.poll;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.EscEngine;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.btprint.ZebraEngine;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.test.PrintTester;
import com.zebra.sdk.comm.ConnectionException;

import java.util.ArrayList;

public class AnketaPrint {
    static final String FontWide_On = "";
    static final String FontWide_Off = "";
    static final String FontHigh_On = "";
    static final String FontHigh_Off = "";
    static final String FontBold_On = "";
    static final String FontBold_Off = "";
    static final String mLine = StringHelper.getPadding("", 129);
    /**
     * Rows per page. printKrajStranice pads the page toward this height before writing its footer.
     */
    static final int mPageHeight = 59; // default 59
    int mPageWidth = 130;
    /**
     * Row on the current page, counted from 1. printRow advances it and printKrajStranice resets
     * it.
     */
    int mCurrentRow = 1;
    int mCurrentPage = 1;
    /**
     * Speed handed to ZebraEngine in endPrint for CPCL output.
     */
    int mPrintingSpeed = 6;
    /**
     * Holds the whole printout. endPrint sends it and then sets it to null.
     */
    StringBuilder document = new StringBuilder();
    AnketaPostavke mSettings;

    /**
     * Snaps the requested width to one of three layouts, or keeps it: over 130 gives 130, 61 to
     * 130 gives 64, 41 to 60 gives 46, and 40 or less is kept. For example, 130 itself maps to 64
     * and 50 maps to 46.
     */
    public AnketaPrint(AnketaPostavke settings, int pageWidth) {
        mSettings = settings;
        if (pageWidth > 130)
            mPageWidth = 130;
        else if (pageWidth > 60)
            mPageWidth = 64;
        else if (pageWidth > 40)
            mPageWidth = 46;
        else
            mPageWidth = pageWidth;
    }

    protected void printRow(int column, String text) {
        // A footer is inserted only when paperRoll is set and more than 56 rows have been written.
        // printKrajStranice(false) then starts a new page and resets the row count.
        if (mSettings.paperRoll && mCurrentRow > 56)
            printKrajStranice(false);
        if (column > 1)
            text = StringHelper.getPadding(" ", column - 1) + text;
        // Text that fits is kept with its control codes. Only over-long text is stripped, and when
        // it is cut the result carries no formatting codes.
        if (text.length() > mPageWidth) {
            // strip printer control sequences before truncating to the page width
            StringBuilder line = new StringBuilder();
            if (mSettings.printerType == PrinterType.BLUETOOTH_CPCL) {
                for (int i = 0; i < text.length(); i++) {
                    // A '!' begins a CPCL command line, and everything up to and including its
                    // newline is dropped, so "! X\nHello" keeps "Hello". Other CR and LF
                    // characters are dropped as well.
                    if (text.charAt(i) == '!') {
                        while (i < text.length() && text.charAt(i) != '\n')
                            i++;
                        i++;
                    }
                    if (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r')
                        line.append(text.charAt(i));
                }
            } else if (mSettings.printerType == PrinterType.BLUETOOTH_ESC) {
                for (int i = 0; i < text.length(); i++) {
                    // An ESC byte starts a sequence that is skipped up to the next space, and that
                    // space is kept, so "ESC E1 Total" leaves " Total".
                    if (text.charAt(i) == 0x1b) {
                        while (i < text.length() && text.charAt(i) != ' ')
                            i++;
                    }
                    line.append(text.charAt(i));
                }
            } else
                line.append(text);
            // The text is cut to exactly mPageWidth characters only when the visible text still
            // exceeds the width. Otherwise the original text, codes included, is written.
            if (line.length() > mPageWidth)
                text = line.substring(0, mPageWidth);
        }
        document.append(text + "\r\n");
        mCurrentRow++;
    }

    private void printKrajStranice(boolean kraj) {
        // Written past printRow, whose page-end check would start this page end again.
        if (mCurrentRow < mPageHeight - 1)
            document.append(StringHelper.getPadding("\r\n", mPageHeight - mCurrentRow - 1));
        document.append(mLine + "\r\n");
        // The page number is printed first and then incremented, so the first footer shows 1.
        document.append("" + String.valueOf(mCurrentPage++) + "\r\n");
        // kraj marks the last page, which gets no form feed after it.
        if (!kraj)
            newPage();
        mCurrentRow = 1;
    }

    protected void newPage() {
        // A form feed (character 12) moves to the next sheet. ESC printers also get a line break
        // after it.
        document.append((char) 12);
        if (mSettings.printerType == PrinterType.BLUETOOTH_ESC)
            document.append("\r\n");
    }

    protected void skipRow() {
        skipRow(1);
    }

    protected void skipRow(int n) {
        for (int i = 0; i < n; i++)
            printRow(1, "");
    }

    /**
     * Picks the output by printerType, and any other type sends nothing. Because document becomes
     * null afterwards, a later printRow on this instance fails with a NullPointerException.
     */
    protected void endPrint() throws WrongMacAddressException, ConnectionException, BluetoothException {
        if (mSettings.printerType == PrinterType.BLUETOOTH_ESC) {
            EscEngine print = new EscEngine(mSettings.deviceMac, "");
            print.print(document.toString());
            print.endPrintSession();
        } else if (mSettings.printerType == PrinterType.BLUETOOTH_CPCL) {
            ZebraEngine print = new ZebraEngine(mSettings.deviceMac, "");
            print
                    .setPrintingSpeed(mPrintingSpeed)
                    .print(document.toString())
                    .endPrintSession();
        } else if (mSettings.printerType == PrinterType.FILE) {
            PrintTester.printToFile(document.toString());
        }
        document = null;
    }

    /**
     * The final printKrajStranice(true) closes the last page without a form feed before the buffer
     * is sent. Connection and Bluetooth failures from endPrint reach the caller.
     */
    public boolean printAnketa() throws PrintException,
            WrongMacAddressException, ConnectionException, BluetoothException {
        printTvrtkaZaglavlje();
        printKupacPodaci();
        printNaslov();
        printOpis();
        printPitanja();
        printKrajStranice(true);
        endPrint();
        return false;
    }

    private void printTvrtkaZaglavlje() throws PrintException {
        // Column 80 lies past the end of the narrow pages, so there the header starts at the left.
        int column = mPageWidth > 80 ? 80 : 1;
        // Each of the seven header lines is printed only when non-empty, so a missing line leaves
        // no gap.
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_1))
            printRow(column, mSettings.atributi.zag_1);
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_2))
            printRow(column, mSettings.atributi.zag_2);
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_3))
            printRow(column, mSettings.atributi.zag_3);
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_4))
            printRow(column, mSettings.atributi.zag_4);
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_5))
            printRow(column, mSettings.atributi.zag_5);
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_6))
            printRow(column, mSettings.atributi.zag_6);
        if (!StringUtil.isNullOrEmpty(mSettings.atributi.zag_7))
            printRow(column, mSettings.atributi.zag_7);

        skipRow();
    }

    private void printKupacPodaci() throws PrintException {
        String[] adrese;
        ArrayList<String> kupac_podaci = new ArrayList<String>();
        // The location name comes first. The address is split on commas, so "Street 1, Town"
        // prints as two rows, "Street 1" and "Town".
        kupac_podaci.add(mSettings.lokacija.naziv.trim());
        if (!StringUtil.isNullOrEmpty(mSettings.lokacija.adresa1)) {
            adrese = mSettings.lokacija.adresa1.split(",");
            for (int j = 0; j < adrese.length; j++)
                kupac_podaci.add(adrese[j].trim());
        }

        // The contact's oib row is added only when present.
        if (mSettings.lokacija.kontakt.oib != null)
            kupac_podaci.add("" + mSettings.lokacija.kontakt.oib.trim());

        for (String string : kupac_podaci)
            printRow(1, string);

        // Survey date and time in the application's first date format.
        printRow(1, BrabetixApplication.getDateFormats().getDf1().format(mSettings.anketa.datumVrijeme));

        skipRow();
    }

    private void printPitanja() throws PrintException {
        // Opens the question block with a full-width row.
        printRow(1, StringHelper.getPadding("", mPageWidth));
        for (AnketaQuestion p : mSettings.anketa.pitanja) {
            printRow(1, "" + p.pitanje + "");
            // The answer goes through StringUtil.safeString, and each question and answer pair is
            // followed by a blank row.
            printRow(1, StringUtil.safeString(p.odgovor));
            skipRow();
        }
        skipRow();
    }

    private void printOpis() throws PrintException {
        if (!StringUtil.isNullOrEmpty(mSettings.anketa.description))
            printRow(1, mSettings.anketa.description);
        skipRow();
    }

    private void printNaslov() throws PrintException {
        // The title is indented to column 37, so on a 46-wide page at most 10 title characters
        // remain before printRow cuts the row.
        printRow(37, "" + mSettings.anketa.naziv + "");
        skipRow();
    }
}
