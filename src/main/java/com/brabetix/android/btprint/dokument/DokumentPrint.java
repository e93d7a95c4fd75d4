package com.brabetix.android.btprint.dokument;

import com.brabetix.android.btprint.BluetoothException;
import com.brabetix.android.btprint.EscEngine;
import com.brabetix.android.btprint.PrintException;
import com.brabetix.android.btprint.PrinterType;
import com.brabetix.android.btprint.WrongMacAddressException;
import com.brabetix.android.btprint.ZebraEngine;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.test.PrintTester;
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
     * Column is 1-based; a row wider than the page loses its printer codes and is cut.
     */
    protected void printRow(int column, String text) {
        if (column > 1)
            text = StringHelper.getPadding(" ", column - 1) + text;
        if (text.length() > iPageWidth) {
            // strip printer control sequences before truncating to the page width
            StringBuilder line = new StringBuilder();
            if (postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '!') {
                        while (i < text.length() && text.charAt(i) != '\n')
                            i++;
                        i++;
                    }
                    if (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r')
                        line.append(text.charAt(i));
                }
            } else if (postavke.printerType == PrinterType.BLUETOOTH_ESC) {
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == 0x1b) {
                        while (i < text.length() && text.charAt(i) != ' ')
                            i++;
                    }
                    if (i < text.length())
                        line.append(text.charAt(i));
                }
            } else
                line.append(text);
            if (line.length() > iPageWidth)
                text = line.substring(0, iPageWidth);
        }
        document.append(text + "\r\n");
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

    protected void EndPrint() throws WrongMacAddressException, ConnectionException, BluetoothException {
        if (postavke.printerType == PrinterType.BLUETOOTH_ESC) {
            EscEngine print = new EscEngine(postavke.deviceMac, jezik);
            print.print(document.toString());
            print.endPrintSession();
        } else if (postavke.printerType == PrinterType.BLUETOOTH_CPCL) {
            ZebraEngine print = new ZebraEngine(postavke.deviceMac, jezik);
            print
                    .setPrintingSpeed(postavke.printingSpeed)
                    .print(document.toString())
                    .endPrintSession();
        } else if (postavke.printerType == PrinterType.FILE) {
            PrintTester.printToFile(document.toString());
        }
    }
}
