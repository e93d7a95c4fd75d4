/*
 * Sends text and raw commands to a Bluetooth label printer over one shared, lazily opened Zebra
 * SDK connection addressed by the MAC given at construction. print() opens the link on first use
 * and then writes a fixed CPCL setup sequence. For "hr" and "sl" it wraps each special letter in
 * font-switch commands and encodes as CP1250. It then streams the bytes in chunks paced by
 * printingSpeed. printCmd() shares the same connection but skips the setup and letter handling.
 * endPrintSession() writes closing commands and drops the connection, so the next print()
 * reconnects and repeats the setup.
 */
package com.brabetix.android.btprint;

import com.brabetix.android.core.util.StringUtil;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ZebraEngine {

    private String deviceMac = null;
    /**
     * Language code that selects both the special-letter font substitution and the CP1250
     * encoding; only "hr" and "sl" change behaviour.
     */
    private String lang = null;

    /**
     * Shared by print, printCmd and endPrintSession; null means the next call creates a new
     * BluetoothConnection.
     */
    private Connection conn = null;

    /**
     * 6 has no case in print's switch, so it keeps the defaults: 1000-byte chunks with no pause,
     * as does any value outside 0..5.
     */
    private int printingSpeed = 6;

    public ZebraEngine(String deviceMac, String lang) throws WrongMacAddressException {
        // A MAC with separators such as "00:11:22:33:44:55" has 17 characters and passes, while a
        // bare 12-digit hex form is rejected.
        if( StringUtil.isNullOrEmpty(deviceMac) || deviceMac.length() < 16 ) {
            throw new WrongMacAddressException();
        }
        this.deviceMac = deviceMac;
        this.lang = lang;
    }

    /**
     * Returns this so the call can be chained before print.
     */
    public ZebraEngine setPrintingSpeed(int printingSpeed) {
        this.printingSpeed = printingSpeed;
        return this;
    }

    public ZebraEngine print(String msg) throws ConnectionException {
        if( conn == null ) {
            conn = new BluetoothConnection(deviceMac);
        }

        // Setup commands are sent only when the link is freshly opened, so repeated prints on an
        // open connection are not re-initialised.
        if( !conn.isConnected() ) {
            conn.open();
            initCPCL();
        }

        byte[] message;
        msg = replaceSpecial(msg);
        // Any other language, or a runtime without CP1250, uses the platform default charset, so
        // the substituted letters may not map to the printer font.
        if( ("hr".equalsIgnoreCase(lang) || "sl".equalsIgnoreCase(lang) ) && Charset.isSupported("CP1250") ) {
            try {
                message = msg.getBytes("CP1250");
            } catch (UnsupportedEncodingException e) {
                message = msg.getBytes();
            }
        } else {
            message = msg.getBytes();
        }

        int brojZnakova = 1000;
        int pauzaMs = 0;
        // Lower values send smaller chunks, some with longer pauses; for example speed 0 writes 50
        // bytes then waits 50 ms.
        switch (printingSpeed) {
            case 0:
                brojZnakova = 50;
                pauzaMs = 50;
                break;
            case 1:
                brojZnakova = 100;
                pauzaMs = 100;
                break;
            case 2:
                brojZnakova = 100;
                pauzaMs = 50;
                break;
            case 3:
                brojZnakova = 250;
                pauzaMs = 100;
                break;
            case 4:
                brojZnakova = 500;
                pauzaMs = 50;
                break;
            case 5:
                brojZnakova = 1000;
                pauzaMs = 0;
                break;

        }
        if( brojZnakova > 0 ) {
            int offset = 0;
            while (offset < message.length) {
                // The last chunk is trimmed to the bytes left: 230 bytes at speed 2 gives writes
                // of 100, 100 and 30, because at offset 200 the sum 200 + 100 exceeds 230.
                conn.write(message, offset, offset + brojZnakova > message.length ? message.length - offset : brojZnakova);
                offset = offset + brojZnakova;
                if( pauzaMs > 0 ) {
                    try {
                        Thread.sleep(pauzaMs);
                    } catch(InterruptedException ex){
                    }
                }
            }
        } else {
            conn.write(message);
        }

        try {
            // Fixed 100 ms wait after every message, independent of printingSpeed.
            Thread.sleep(100);
        } catch(InterruptedException ex){
        }
        return this;
    }

    /**
     * Writes cmd as is, without initCPCL or letter substitution; a null or unsupported encode
     * falls back to the platform default charset.
     */
    public void printCmd(String cmd, String encode) throws ConnectionException {
        if( conn == null ) {
            conn = new BluetoothConnection(deviceMac);
        }
        if( !conn.isConnected() ) {
            conn.open();
        }
        if( encode != null && Charset.isSupported(encode)) {
            try {
                conn.write(cmd.getBytes(encode));
            } catch (UnsupportedEncodingException e) {
                conn.write(cmd.getBytes());
            }
        } else {
            conn.write(cmd.getBytes());

        }
    }

    /**
     * Each language maps to its own font file for the special letters; other languages get the
     * text back unchanged.
     */
    private String replaceSpecial(String msg) {
        if( "hr".equalsIgnoreCase(lang)) {
            msg = zamijeniSlovaCPLC(msg, "! U1 SETLP CAL08PT.CPF 0 2\r\n");
        } else if( "sl".equalsIgnoreCase(lang)) {
            msg = zamijeniSlovaCPLC(msg, "! U1 SETLP ARI08PT.CPF 0 2\r\n");
        }
        return msg;
    }

    /**
     * Writes ten CpclCode constants in a fixed order; it runs only from print, right after
     * conn.open().
     */
    private void initCPCL() throws ConnectionException {
        conn.write(CpclCode.ENTER_CPCL_MODE);
        conn.write(CpclCode.BEGIN_PAGE);
        conn.write(CpclCode.ENTER_LINE_PRINT_MODE);
        conn.write(CpclCode.ENTER_JOURNAL_MODE1);
        conn.write(CpclCode.ENTER_JOURNAL_MODE);
        conn.write(CpclCode.UNIT_MODE_MM);
        conn.write(CpclCode.CUSTOM_FONT);
        conn.write(CpclCode.LEFT_MARGIN);
        conn.write(CpclCode.PAPER_WIDTH);
        conn.write(CpclCode.PAGE_HEIGHT);
    }

    /**
     * The closing commands are written only on a live connection, but the close in finally runs
     * even if one of those writes throws.
     */
    public void endPrintSession() throws ConnectionException {
        if (conn != null && conn.isConnected()) {
            try {
                conn.write(CpclCode.ADVANCE_PAPER);
                conn.write(CpclCode.CUT_PAPER);
                conn.write(CpclCode.CUT_P_PAPER);
                conn.write(CpclCode.END_PAGE);
            } finally {
                // Close the connection to release resources.
                try {
                    conn.close();
                } finally {
                    conn = null;
                }
            }
        }
        // Also clears a connection that was created but never opened or already dropped, so the
        // next call builds a fresh one.
        conn = null;
    }

    /**
     * The order matters: the lookbehind skips letters preceded by a backslash, and only afterwards
     * are those backslashes stripped. With hr, "Ča" becomes the CAL08PT switch, then "Č", then the
     * font-7 command, then "a"; "\Č" becomes a plain "Č" with no font switch.
     */
    private String zamijeniSlovaCPLC(String msg, final String fontSubstitutionCommand) {
        // unescaped special letters are printed with the substitute font, after which printer font 7 is restored

        msg = msg
                .replaceAll("(?<!\\\\)(\u010c)", fontSubstitutionCommand + "\u010c" + "! U1 SETLP 7 0 2\r\n") // latin capital letter C with caron
                .replaceAll("(?<!\\\\)(\u010d)", fontSubstitutionCommand + "\u010d" + "! U1 SETLP 7 0 2\r\n") // latin lowercase letter c with caron
                .replaceAll("(?<!\\\\)(\u0106)", fontSubstitutionCommand + "\u0106" + "! U1 SETLP 7 0 2\r\n") // latin capital letter C with acute
                .replaceAll("(?<!\\\\)(\u0107)", fontSubstitutionCommand + "\u0107" + "! U1 SETLP 7 0 2\r\n") // latin lowercase letter c with acute
                .replaceAll("(?<!\\\\)(\u0110)", fontSubstitutionCommand + "\u0110" + "! U1 SETLP 7 0 2\r\n") // latin capital letter D with stroke
                .replaceAll("(?<!\\\\)(\u0111)", fontSubstitutionCommand + "\u0111" + "! U1 SETLP 7 0 2\r\n") // latin lowercase letter d with stroke
                .replaceAll("(?<!\\\\)(\u0160)", fontSubstitutionCommand + "\u0160" + "! U1 SETLP 7 0 2\r\n") // latin capital letter S with caron
                .replaceAll("(?<!\\\\)(\u0161)", fontSubstitutionCommand + "\u0161" + "! U1 SETLP 7 0 2\r\n") // latin lowercase letter s with caron
                .replaceAll("(?<!\\\\)(\u017D)", fontSubstitutionCommand + "\u017D" + "! U1 SETLP 7 0 2\r\n") // latin capital letter Z with caron
                .replaceAll("(?<!\\\\)(\u017E)", fontSubstitutionCommand + "\u017E" + "! U1 SETLP 7 0 2\r\n") // latin lowercase letter z with caron

                // remove escaping backslash to characters
                .replace("\\\u010C", "\u010C")
                .replace("\\\u010D", "\u010D")
                .replace("\\\u0106", "\u0106")
                .replace("\\\u0107", "\u0107")
                .replace("\\\u0110", "\u0110")
                .replace("\\\u0111", "\u0111")
                .replace("\\\u0160", "\u0160")
                .replace("\\\u0161", "\u0161")
                .replace("\\\u017D", "\u017D")
                .replace("\\\u017E", "\u017E");

        return msg;
    }
}
