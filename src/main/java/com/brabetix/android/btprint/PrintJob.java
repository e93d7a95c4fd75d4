package com.brabetix.android.btprint;

import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.test.PrintTester;
import com.zebra.sdk.comm.ConnectionException;

/**
 * Row formatting and sending shared by the print jobs (documents, polls, the financial report):
 * each job builds its text row by row and hands it here to go to the printer.
 */
public class PrintJob {

	/**
	 * Indents text to the 1-based column and cuts it to pageWidth printed characters. Printer codes
	 * (an ESC sequence up to its capital letter or '@', a CPCL "! U1" command up to its line end)
	 * take no width and are kept, so a code that switches a font off survives the cut.
	 */
	public static String formatRow(int column, String text, int pageWidth) {
		if (text == null)
			text = "";
		if (column > 1)
			text = StringHelper.getPadding(" ", column - 1) + text;
		if (text.length() <= pageWidth)
			return text;

		StringBuilder row = new StringBuilder();
		int sirina = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int kraj = i + 1;
			boolean kod = true;
			if (c == 0x1b) {
				while (kraj < text.length() && !isEscKraj(text.charAt(kraj)))
					kraj++;
				kraj = Math.min(kraj + 1, text.length());
			} else if (text.startsWith("! U1", i)) {
				kraj = text.indexOf('\n', i);
				kraj = kraj < 0 ? text.length() : kraj + 1;
			} else if (c == '\\' || c == '\r' || c == '\n' || c == 12) {
				// a CPCL letter escape or a line/page end takes no column
			} else {
				kod = false;
			}
			if (kod || sirina < pageWidth)
				row.append(text, i, kraj);
			if (!kod)
				sirina++;
			i = kraj;
		}
		return row.toString();
	}

	private static boolean isEscKraj(char c) {
		return (c >= 'A' && c <= 'Z') || c == '@';
	}

	/**
	 * Pads (width - length) / 2 spaces on the left and the rest on the right; text not shorter
	 * than width is returned unchanged.
	 */
	public static String alignTextCenter(String text, int width) {
		if (text.length() < width) {
			int emptySpace = width - text.length();
			text = StringHelper.getPadding(" ", emptySpace / 2) + text
					+ StringHelper.getPadding(" ", emptySpace - emptySpace / 2);
		}
		return text;
	}

	/**
	 * Sends the whole text: ESC through EscEngine, CPCL through ZebraEngine at the given speed,
	 * FILE to PrintTester. lang ("hr", "sl", "en" or "") selects the engines' character set.
	 */
	public static void send(String document, PrinterType printerType, String deviceMac, String lang,
			int printingSpeed) throws WrongMacAddressException, ConnectionException, BluetoothException {
		if (printerType == PrinterType.BLUETOOTH_ESC) {
			EscEngine print = new EscEngine(deviceMac, lang);
			print.print(document);
			print.endPrintSession();
		} else if (printerType == PrinterType.BLUETOOTH_CPCL) {
			ZebraEngine print = new ZebraEngine(deviceMac, lang);
			print
					.setPrintingSpeed(printingSpeed)
					.print(document)
					.endPrintSession();
		} else if (printerType == PrinterType.FILE) {
			PrintTester.printToFile(document);
		}
	}
}
