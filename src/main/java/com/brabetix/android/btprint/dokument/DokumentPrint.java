package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrintJob;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.zebra.sdk.comm.ConnectionException;

/**
 * Base of the document layouts: the rows of the document are collected in document and sent to
 * the printer named in the settings by EndPrint.
 */
public abstract class DokumentPrint {
    /**
     * Broj znakova u retku; postavlja ga layout
     */
    protected int iPageWidth = 64;
    protected StringBuilder document = new StringBuilder();
    /**
     * Printer, brzina i jezik ispisa (hr, sl, en); postavlja ih layout
     */
    private RacunPostavke postavke;
    private String jezik;

    protected void postavi(RacunPostavke postavke, String jezik) {
        this.postavke = postavke;
        this.jezik = jezik;
    }

    public abstract boolean PrintDokument() throws PrintException, WrongMacAddressException, ConnectionException, BluetoothException;

    /**
     * Column is 1-based; the row is cut to the page width.
     */
    protected void printRow(int column, String text) {
        document.append(PrintJob.formatRow(column, text, iPageWidth) + "\r\n");
    }

    /**
     * Word-wraps text to the room left after the column, one printRow per line.
     */
    protected void printRowWrapped(int column, String text) {
        printRowWrapped(column, text, false);
    }

    protected void printRowWrapped(int column, String text, boolean wrapLongWords) {
        for (String red : wrap(text, iPageWidth - column + 1, "\n", wrapLongWords).split("\n"))
            printRow(column, red);
    }

    /**
     * A printer command, sent as it is (it carries its own line end).
     */
    protected void printCommand(String cmd) {
        document.append(cmd);
    }

    protected void skipRow() {
        skipRow(1);
    }

    protected void skipRow(int n) {
        for (int i = 0; i < n; i++)
            printRow(1, "");
    }

    protected void newPage() {
        document.append((char) 12);
        if (postavke.printerType == PrinterType.BLUETOOTH_ESC)
            document.append("\r\n");
    }

    /**
     * Breaks str at spaces into lines of at most wrapLength characters joined by newLineStr; a
     * longer word is cut only with wrapLongWords. Null gives "".
     */
    protected String wrap(String str, int wrapLength, String newLineStr, boolean wrapLongWords) {
        if (str == null)
            return "";
        if (wrapLength < 1)
            wrapLength = 1;
        StringBuilder sb = new StringBuilder();
        String ostatak = str.trim();
        while (ostatak.length() > wrapLength) {
            int razmak = ostatak.lastIndexOf(' ', wrapLength);
            if (razmak > 0) {
                sb.append(ostatak.substring(0, razmak)).append(newLineStr);
                ostatak = ostatak.substring(razmak + 1).trim();
            } else if (wrapLongWords) {
                sb.append(ostatak.substring(0, wrapLength)).append(newLineStr);
                ostatak = ostatak.substring(wrapLength).trim();
            } else {
                razmak = ostatak.indexOf(' ', wrapLength);
                if (razmak < 0)
                    break;
                sb.append(ostatak.substring(0, razmak)).append(newLineStr);
                ostatak = ostatak.substring(razmak + 1).trim();
            }
        }
        return sb.append(ostatak).toString();
    }

    protected String alignTextCenter(String text, int width) {
        return PrintJob.alignTextCenter(text, width);
    }

    protected void EndPrint() throws WrongMacAddressException, ConnectionException, BluetoothException {
        PrintJob.send(document.toString(), postavke.printerType, postavke.deviceMac, jezik, postavke.printingSpeed);
    }
}
