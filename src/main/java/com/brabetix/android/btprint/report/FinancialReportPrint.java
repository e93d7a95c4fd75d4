/*
 * Builds the daily financial recapitulation for either a summed report (ReportFinancialDailySum)
 * or a detailed one (ReportFinancialDaily) as text in a StringBuilder. It then sends the text to
 * an ESC or CPCL Bluetooth printer, or to a file. Both print overloads run the same order: centred
 * header, print time, body grouped by payment method, cash handover line, signature block, a last
 * page footer on cut sheets, then endPrint. Content rows go through printRow, which counts rows
 * and inserts footers on cut sheets, while skipRowSuper writes raw line breaks that are not
 * counted. Font codes come from the FormattingCodes chosen in the constructor, and endPrint drops
 * the buffer, so an instance prints only once.
 */
package com.brabetix.android.btprint.report;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.CpclCode;
import com.brabetix.android.btprint.EscCode;
import com.brabetix.android.btprint.EscEngine;
import com.brabetix.android.btprint.FormattingCodes;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.btprint.ZebraEngine;
import com.brabetix.android.core.entity.VrstaTransakcijeEnum;
import com.brabetix.android.core.entity.extended.BasicListView;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.report.ReportFinancialDaily;
import com.brabetix.android.report.ReportFinancialDailySum;
import com.brabetix.android.test.PrintTester;
import com.zebra.sdk.comm.ConnectionException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FinancialReportPrint {
    int tvrtkaId;
    int mCurrentRow = 1;
    int mCurrentPage = 1;
    int mPageWidth = 64;
    /**
     * Rows per cut sheet. printRow starts a new page after row 56 (mPageHeight - 3).
     */
    int mPageHeight = 59;
    PrintSettings mSettings;
    /**
     * Printer-specific formatting codes placed around headings and totals.
     */
    FormattingCodes codes;

    /**
     * Separator one character narrower than the page. The constructor rebuilds it once the real
     * width is known.
     */
    String line = StringHelper.getPadding("-", mPageWidth - 1);

    /**
     * Date format used in the header and in the payment-method summary.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    SimpleDateFormat sdf2 = new SimpleDateFormat("", Locale.US);
    SimpleDateFormat sdf3 = new SimpleDateFormat("", Locale.US);
    /**
     * Holds the whole report until endPrint sends it and sets it to null.
     */
    StringBuilder document = new StringBuilder();

    /**
     * Takes the page width straight from the settings without snapping it. CPCL gets CpclCode,
     * while ESC and every other type, file output included, get EscCode.
     */
    public FinancialReportPrint(PrintSettings settings) {
        mSettings = settings;
        mPageWidth = settings.pageWidth;
        line = StringHelper.getPadding("-", mPageWidth - 1);
        if (settings.printerType == PrinterType.BLUETOOTH_ESC)
            codes = new EscCode();
        else if (settings.printerType == PrinterType.BLUETOOTH_CPCL)
            codes = new CpclCode("");
        else
            codes = new EscCode();
    }

    protected void printRow(int column, String text) {
        // Only cut sheets (paperRoll false) get footers. Once 56 rows are on the page, the 57th
        // row is written as row 1 of a fresh page.
        if (!mSettings.paperRoll && mCurrentRow > mPageHeight - 3)
            printKrajStranice(false);
        if (column > 1)
            text = StringHelper.getPadding(" ", column - 1) + text;
        // Text that fits keeps its control codes. Only over-long text is stripped and then cut,
        // which removes its codes.
        if (text.length() > mPageWidth) {
            // strip printer control sequences before truncating to the page width
            StringBuilder line = new StringBuilder();
            if (mSettings.printerType == PrinterType.BLUETOOTH_CPCL) {
                for (int i = 0; i < text.length(); i++) {
                    // A '!' starts a CPCL command line, which is skipped through its newline.
                    // Stray CR and LF characters are dropped too.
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
                    // An ESC sequence is skipped up to the next space. The bounds check stops a
                    // sequence with no space from reading past the end.
                    if (text.charAt(i) == 0x1b) {
                        while (i < text.length() && text.charAt(i) != ' ')
                            i++;
                    }
                    if (i < text.length())
                        line.append(text.charAt(i));
                }
            } else
                line.append(text);
            // The text is cut to mPageWidth characters only when the visible text is still too
            // wide.
            if (line.length() > mPageWidth)
                text = line.substring(0, mPageWidth);
        }
        document.append(text + "\r\n");
        mCurrentRow++;
    }

    private void printKrajStranice(boolean kraj) {
        // Pads with raw line breaks, which neither count rows nor trigger another page break. At
        // row 40 this writes 59 - 40 - 1 = 18 of them, so the footer lands at the page bottom.
        if (mCurrentRow < mPageHeight - 1) {
            skipRowSuper(mPageHeight - mCurrentRow - 1);
        }
        document.append(line);
        // "Stranica" numbering starts at 1 and increases with each footer.
        document.append("Stranica: " + String.valueOf(mCurrentPage++) + "\r\n");
        // The last page (kraj true) gets no form feed.
        if (!kraj)
            newPage();
        mCurrentRow = 1;
    }

    protected void newPage() {
        // A form feed (character 12) starts the next sheet. ESC printers also get one uncounted
        // line break.
        document.append((char) 12);
        if (mSettings.printerType == PrinterType.BLUETOOTH_ESC)
            skipRowSuper();
    }

    protected void skipRow() {
        skipRow(1);
    }

    protected void skipRow(int n) {
        for (int i = 0; i < n; i++)
            printRow(1, "");
    }

    protected void skipRowSuper() {
        skipRowSuper(1);
    }

    /**
     * Writes n CRLFs directly to the buffer, bypassing printRow's row count and page check.
     */
    protected void skipRowSuper(int n) {
        for (int i = 0; i < n; i++)
            document.append("\r\n");
    }

    /**
     * CPCL output gets one extra trailing line break before sending, and its speed comes from the
     * settings. Printer types other than these three send nothing. After this, any further row on
     * the instance fails because document is null.
     */
    protected void endPrint() throws WrongMacAddressException, ConnectionException, BluetoothException {
        if (mSettings.printerType == PrinterType.BLUETOOTH_ESC) {
            EscEngine print = new EscEngine(mSettings.deviceMac, "");
            print.print(document.toString());
            print.endPrintSession();
        } else if (mSettings.printerType == PrinterType.BLUETOOTH_CPCL) {
            document.append("\r\n");
            ZebraEngine print = new ZebraEngine(mSettings.deviceMac, "");
            print
                    .setPrintingSpeed(mSettings.printingSpeed)
                    .print(document.toString())
                    .endPrintSession();
        } else if (mSettings.printerType == PrinterType.FILE) {
            PrintTester.printToFile(document.toString());
        }
        document = null;
    }

    /**
     * The header shows the report's own date. Roll paper gets no closing footer.
     */
    public void print(ReportFinancialDailySum report) throws PrintException,
            WrongMacAddressException, ConnectionException, BluetoothException {
        printZaglavlje(report.date);
        printVrijemeIspisa();
        printBody(report);
        printVrijemePredaja();
        printPotpisi();
        if (!mSettings.paperRoll)
            printKrajStranice(true);
        endPrint();
    }

    /**
     * Same sequence as the summed report; only the printBody overload differs.
     */
    public void print(ReportFinancialDaily report) throws PrintException,
            WrongMacAddressException, ConnectionException, BluetoothException {
        printZaglavlje(report.date);
        printVrijemeIspisa();
        printBody(report);
        printVrijemePredaja();
        printPotpisi();
        if (!mSettings.paperRoll)
            printKrajStranice(true);
        endPrint();
    }

    private void printZaglavlje(Date date) throws PrintException {
        String tekst;
        tekst = "ZBIRNA REKAPITULACIJA DANA";
        // Centres the text by starting at width / 2 - length / 2, so on a 64-wide page the
        // 26-character title starts at column 19. The font codes are not counted when centring,
        // but they do count toward printRow's width check.
        printRow(mPageWidth / 2 - tekst.length() / 2, codes.FontWide_On + tekst + codes.FontWide_Off);
        tekst = "" + mSettings.uredjaj;
        // A null setting is concatenated as the text "null". The normal-font code goes before this
        // row, which follows the wide title.
        printRow(mPageWidth / 2 - tekst.length() / 2, codes.FontNormal_On + tekst);
        tekst = "" + mSettings.oznaka;
        printRow(mPageWidth / 2 - tekst.length() / 2, tekst);
        tekst = "" + mSettings.naziv;
        printRow(mPageWidth / 2 - tekst.length() / 2, tekst);
        tekst = "Datum: " + sdf1.format(date);
        printRow(mPageWidth / 2 - tekst.length() / 2, tekst);

        // Three blank rows separate the header from the print time.
        printRow(1, "");
        printRow(1, "");
        printRow(1, "");
    }

    private void printVrijemeIspisa() throws PrintException {
        String tekst;
        // The print time is the current moment formatted by sdf2.
        tekst = "Vrijeme ispisa: " + sdf2.format(new Date());
        printRow(1, tekst);

        printRow(1, "");
    }

    private void printVrijemePredaja() throws PrintException {
        StringBuilder tekst = new StringBuilder("Gotovina predana dana: ");
        // razmak is the width left after the 23-character prompt and one spare column. At width 64
        // it is 40, and each underline blank is built with a count of (40 - 3) / 2 = 18.
        int razmak = mPageWidth - tekst.length() - 1;
        tekst.append(StringHelper.getPadding("_", (razmak - 3) / 2));
        tekst.append("");
        tekst.append(StringHelper.getPadding("_", (razmak - 3) / 2));
        printRow(1, tekst.toString());

        printRow(1, "");
        printRow(1, "");
    }

    private void printPotpisi() throws PrintException {
        // Three equal signature lines with two 3-space gaps. At width 64 each line is (64 - 7) / 3
        // = 19 wide, 63 columns in all.
        int sirina = (mPageWidth - 7) / 3;
        printRow(1,
                StringHelper.getPadding("_", sirina) + StringHelper.getPadding(" ", 3)
                        + StringHelper.getPadding("_", sirina) + StringHelper.getPadding(" ", 3)
                        + StringHelper.getPadding("_", sirina));
        printRow(1,
                alignTextCenter("(Putnik)", sirina) + StringHelper.getPadding(" ", 3)
                        + alignTextCenter("(Kontrolirao)", sirina) + StringHelper.getPadding(" ", 3)
                        + alignTextCenter("(Odobrio)", sirina));
    }

    /**
     * Centres text in width columns and gives the odd leftover space to the right, so "(Putnik)"
     * in 19 columns gets 5 spaces before and 6 after. Text as wide as width or wider is returned
     * unchanged.
     */
    private String alignTextCenter(String text, int width) {
        if (text.length() < width) {
            int emptySpace = width - text.length();
            StringBuilder sb = new StringBuilder();
            int i;
            for (i = 0; i < emptySpace / 2; i++) {
                sb.append(" ");
            }
            sb.append(text);
            for (i = 0; i < (emptySpace - emptySpace / 2); i++) {
                sb.append(" ");
            }
            text = sb.toString();
        }

        return text;
    }

    /**
     * Sections follow runs of equal nacinPlacanjaId, so items must arrive grouped by payment
     * method. An id that reappears after another id opens a new section.
     */
    private void printBody(ReportFinancialDailySum report) throws PrintException {
        String label_id = null;

        for (ReportFinancialDailySum.Item i : report.items) {
            // A new payment method first closes the previous section with its subtotal and then
            // prints the new name and column header. label_id is null only before the first item.
            if (!i.nacinPlacanjaId.equals(label_id)) {
                if (label_id != null)
                    printReportSubtotal(report, label_id);
                label_id = i.nacinPlacanjaId;

                printRow(1, "");
                printRow(1, i.nacinPlacanjaNaziv);
                printReportHeader(i);
            }
            printReportRow(i);
        }
        // The loop never closes the last section, so its subtotal is printed here. An empty report
        // skips the subtotal and grand total and leaves only the two blank rows.
        if (report.items.size() > 0) {
            printReportSubtotal(report, label_id);
            printRow(1, "");
            printReportTotal(report, label_id);
        }
        printRow(1, "");
        printRow(1, "");
    }

    private void printReportHeader(ReportFinancialDailySum.Item item) throws PrintException {
        String s, s1, s2, s3;

        // Columns are name (width - 26), count 5, base 10 and amount 10. At width 64 that is 38 +
        // 5 + 10 + 10 = 63, the same span as the separator.
        s = StringHelper.padRight("vrsta transakcije", mPageWidth - 26);
        s1 = StringHelper.padRight("", 5);
        s2 = StringHelper.padRight("osnovica", 10);
        s3 = StringHelper.padRight("", 10);

        printRow(1, line);
        printRow(1, s + s1 + s2 + s3);
        printRow(1, line);
    }

    private void printReportSubtotal(ReportFinancialDailySum report, String nacinPlacanjaId) throws PrintException {
        String s, s1, s2, s3;

        s = StringHelper.padRight("", mPageWidth - 26);
        // Subtotal figures are requested from the report for this payment method, with null as the
        // second argument, and placed in the header's columns.
        s1 = StringHelper.padRight(String.valueOf(report.getBrojUkupno(nacinPlacanjaId, null)), 5);
        s2 = StringHelper.padRight(StringHelper.formatCurrency(report.getOsnovicaUkupno(nacinPlacanjaId, null)), 10);
        s3 = StringHelper.padRight(StringHelper.formatCurrency(report.getUkupno(nacinPlacanjaId, null)), 10);

        printRow(1, line);

        printRow(1, s + s1 + s2 + s3);
    }

    private void printReportTotal(ReportFinancialDailySum report, String nacinPlacanjaId) throws PrintException {
        String s, s1, s2, s3;

        s = StringHelper.padRight(" ", mPageWidth - 26);
        // The grand total passes null for both arguments to the same report getters.
        s1 = StringHelper.padRight(String.valueOf(report.getBrojUkupno(null, null)), 5);
        s2 = StringHelper.padRight(StringHelper.formatCurrency(report.getOsnovicaUkupno(null, null)), 10);
        s3 = StringHelper.padRight(StringHelper.formatCurrency(report.getUkupno(null, null)), 10);

        printRow(1, codes.FontBold_On + "" + codes.FontBold_Off);
        printRow(1, line);
        printRow(1, s + s1 + s2 + s3);
    }

    private void printReportRow(ReportFinancialDailySum.Item item) throws PrintException {
        String s = "", s1 = "";
        // Same column widths as printReportHeader, so the values line up under their labels.
        s = StringHelper.padRight(item.vrstaTransakcijeNaziv, mPageWidth - 26);
        s += StringHelper.padRight(String.valueOf(item.broj), 5);
        s1 = StringHelper.padRight(StringHelper.formatCurrency(item.osnovica), 10);
        s1 += StringHelper.padRight(StringHelper.formatCurrency(item.ukupno), 10);
        printRow(1, s + s1);
    }

    private void printBody(ReportFinancialDaily report) throws PrintException {
        String nacinPlacanjaId = null;
        VrstaTransakcijeEnum vrstaTransakcije = null;

        for (ReportFinancialDaily.Item i : report.items) {
            // A section changes on a new payment method, or on a transaction kind that is neither
            // the current kind nor its getOpposite, so a kind and its opposite share one section.
            // On the first item the equals test is already true, so the || never calls getOpposite
            // on the still-null vrstaTransakcije.
            if (!i.nacinPlacanjaId.equals(nacinPlacanjaId) ||
                    (i.vrstaTransakcije != vrstaTransakcije && i.vrstaTransakcije != vrstaTransakcije.getOpposite())
                    ) {
                if (nacinPlacanjaId != null)
                    printReportSubtotal(report, nacinPlacanjaId, vrstaTransakcije);
                nacinPlacanjaId = i.nacinPlacanjaId;
                // The section keeps its first item's kind, and its subtotal is requested for that
                // kind.
                vrstaTransakcije = i.vrstaTransakcije;

                printRow(1, "");
                printRow(1, codes.FontBold_On + i.nacinPlacanjaNaziv + " - " + i.vrstaTransakcijeNaziv + codes.FontBold_Off);
                printReportHeader(i);
            }
            printReportRow(i);
        }
        // Closes the last section, since the loop only closes a section when the next one starts.
        if (report.items.size() > 0) {
            printReportSubtotal(report, nacinPlacanjaId, vrstaTransakcije);
            printRow(1, "");
            printReportTotal(report, nacinPlacanjaId);
        }
        printRow(1, "");
        printRow(1, "");
    }

    private void printReportHeader(ReportFinancialDaily.Item item) throws PrintException {
        String s, s1, s2, s3, s4, s5;
        s = codes.FontBold_On;
        s1 = StringHelper.padRight("Datum", 12);
        // The column widths 12 + (width - 39) + 16 + 10 add up to width - 1, which is 63 at width
        // 64, the same span as printReportRow.
        s2 = StringHelper.padRight("Prod.mjesto", mPageWidth - 39);
        s3 = StringHelper.padRight("", 16);
        s4 = StringHelper.padLeft("Iznos", 10);
        s5 = codes.FontBold_Off;

        printRow(1, line);
        printRow(1, s + s1 + s2 + s3 + s4 + s5);
        printRow(1, line);
    }

    private void printReportSubtotal(ReportFinancialDaily report, String nacinPlacanjaId, VrstaTransakcijeEnum vrstaTransakcije) throws PrintException {
        String s, s1, s2, s3;
        s = codes.FontBold_On;
        // A blank fill of width - 12 plus an 11-wide right-aligned amount also ends at width - 1,
        // under the Iznos column.
        s1 = StringHelper.padLeft("", mPageWidth - 12);
        s2 = StringHelper.padLeft(StringHelper.formatCurrency(report.getUkupno(nacinPlacanjaId, vrstaTransakcije)), 11);
        s3 = codes.FontBold_Off;

        printRow(1, line);

        printRow(1, s + s1 + s2 + s3);
    }

    private void printReportTotal(ReportFinancialDaily report, String nacinPlacanjaId) throws PrintException {
        String s, s1;
        // The summary table is a fixed 37 columns (12 + 15 + 10), whatever the page width.
        StringBuilder header = new StringBuilder();
        header.append(StringHelper.padRight("Datum", 12));
        header.append(StringHelper.padRight("", 15));
        header.append(StringHelper.padLeft("Iznos", 10));

        printRow(1, StringHelper.getPadding("-", header.length()));
        printRow(1, codes.FontBold_On + header.toString() + codes.FontBold_Off);
        printRow(1, StringHelper.getPadding("-", header.length()));

        ArrayList<BasicListView> items = report.getNaciniPlacanja();
        for (BasicListView item : items) {
            // One row per payment method. The date column shows today's date from new Date(), not
            // the report date.
            printRow(1, StringHelper.padRight(sdf1.format(new Date()), 12) +
                    StringHelper.padRight(item.naziv, 15) +
                    StringHelper.padLeft(
                            StringHelper.formatCurrency(report.getUkupno(item.id, null)), 10));
        }
        // The grand total is right-aligned to end at column 37, below the per-method amounts: 26
        // blank columns plus 11 for the amount.
        s = StringHelper.padLeft("", header.length() - 11);
        s1 = StringHelper.padLeft(StringHelper.formatCurrency(report.getUkupno(null, null)), 11);

        printRow(1, StringHelper.getPadding("-", header.length()));
        printRow(1, codes.FontBold_On + s + s1 + codes.FontBold_Off);
    }

    private void printReportRow(ReportFinancialDaily.Item item) throws PrintException {
        String s = "", s1 = "";
        s = StringHelper.padRight(sdf3.format(item.datum), 12);
        // The place column is one narrower than in the header (width - 40) and is followed by a
        // space, so at width 64 the row is 12 + 24 + 1 + 16 + 10 = 63.
        s += StringHelper.padRight(item.lokacijaNaziv, mPageWidth - 40) + " ";
        s1 = StringHelper.padRight(item.brojDokumenta, 16);
        s1 += StringHelper.padLeft(StringHelper.formatCurrency(item.ukupno), 10);
        printRow(1, s + s1);
    }
}
