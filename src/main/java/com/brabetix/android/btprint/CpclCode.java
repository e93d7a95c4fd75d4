/*
 * CPCL and line-print commands for the printer, each starting with "! U1" and most ending in CRLF.
 * The byte arrays can be written straight to an output stream. The constructor fills the inherited
 * formatting strings, picking the large font by language code.
 */
package com.brabetix.android.btprint;

public class CpclCode extends FormattingCodes {
	/**
	 * Kept as Strings because they go into the text alongside the inherited FormattingCodes
	 * fields.
	 */
	public static final String ALIGN_LEFT = "! U1 LEFT\r\n";
	public static final String ALIGN_CENTER = "! U1 CENTER\r\n";
	public static final String ALIGN_RIGHT = "! U1 RIGHT\r\n";

	public static final String FONT_BOLD_ON = "! U1 SETBOLD 0.2\r\n";
	public static final String FONT_BOLD_OFF = "! U1 SETBOLD 0\r\n";

	public static final String FONT_ASCII = "! U1 SETLP 7 0 2\r\n";
	public static final String FONT_ASCII_LARGE = "! U1 SETLP 7 2 4\r\n";
	public static final String FONT_ASCII_LARGE_OFF = "! U1 SETLP 7 0 4\r\n";
	public static final String FONT_CRO = "! U1 SETLP CAL08PT.CPF 0 2\r\n";
	public static final String FONT_CRO_LARGE = "! U1 SETLP CAL12PT.CPF 0 4\r\n";
	public static final String FONT_SLO = "! U1 SETLP ARI08PT.CPF 0 2\r\n";
	public static final String FONT_SLO_LARGE = "! U1 SETLP ARI08PT.CPF 0 4\r\n";

	/**
	 * Converted once with the platform default charset; the command text is plain ASCII, so the
	 * charset does not change the bytes.
	 */
	public static final byte[] ENTER_CPCL_MODE = "! U1 setvar \"device.languages\" \"CPCL\"\r\n".getBytes();
	public static final byte[] ENTER_LINE_PRINT_MODE = "! U1 setvar \"device.languages\" \"line_print\"\r\n".getBytes();
	public static final byte[] ENTER_JOURNAL_MODE1 = "! U1 setvar \"media.type\" \"journal\"\r\n".getBytes();
	public static final byte[] ENTER_JOURNAL_MODE = "! U1 JOURNAL\r\n".getBytes();

	public static final byte[] BEGIN_PAGE = "! U1 BEGIN-PAGE\r\n".getBytes();
	public static final byte[] END_PAGE = "! U1 END-PAGE\r\n".getBytes();
	public static final byte[] UNIT_MODE_MM = "! U1 IN-MILLIMETERS\r\n".getBytes();
	public static final byte[] UNIT_MODE_DOT = "! U1 IN-DOTS\r\n".getBytes();

	public static final byte[] LEFT_MARGIN = "! U1 LMARGIN 3\r\n".getBytes();
	public static final byte[] PAPER_WIDTH = "! U1 PAGE-WIDTH 100\r\n".getBytes();
	public static final byte[] PAGE_HEIGHT = "! U1 PH 10\r\n".getBytes();

	/**
	 * Same command text as FONT_ASCII, but as bytes for raw stream writes.
	 */
	public static final byte[] CUSTOM_FONT = "! U1 SETLP 7 0 2\r\n".getBytes();

	public static final byte[] CUT_PAPER = "! U1 CUT".getBytes();
	public static final byte[] CUT_P_PAPER = "! U1 PARTIAL-CUT".getBytes();
	public static final byte[] ADVANCE_PAPER = "! U1 POSTFEED 5".getBytes();

	/**
	 * The language must not be null, because equalsIgnoreCase is called on it. For example, "HR"
	 * selects CAL12PT.CPF, "sl" selects ARI08PT.CPF, and "de" or "" select built-in font 7 at size
	 * 2 4.
	 */
	public CpclCode(String jezik) {

		// the large font depends on the language
		if (jezik.equalsIgnoreCase("hr")) {
			FontHigh_On = FONT_CRO_LARGE;
		} else if (jezik.equalsIgnoreCase("sl")) {
			FontHigh_On = FONT_SLO_LARGE;
		} else {
			FontHigh_On = FONT_ASCII_LARGE;
		}

		FontBold_On = FONT_BOLD_ON;
		FontBold_Off = FONT_BOLD_OFF;
		// High and wide share their "off" string, and wide-on always uses font 7 whatever the
		// language, so only the high font changes with language.
		FontHigh_Off = FONT_ASCII_LARGE_OFF;

		FontNormal_On = FONT_ASCII;
		FontWide_On = FONT_ASCII_LARGE;
		FontWide_Off = FONT_ASCII_LARGE_OFF;
	}

}
