/*
 * PCL-style escape sequences that EscEngine writes to the printer. The byte arrays are sent in
 * fixed order when a session starts. The constructor puts the matching escape strings into the
 * inherited formatting fields for use inside printed text.
 */
package com.brabetix.android.btprint;

public class EscCode extends FormattingCodes {
	public static final byte[] ENTER_PCL_MODE = new byte[] { 0x1b, 0x25, 0x1e, 0x41 };
	public static final byte[] ENTER_HP_GL2_MODE = new byte[] { 0x1b, 0x25, 0x1e, 0x42 };
	/**
	 * Written at session start by initESC and again by endPrintSession before closing.
	 */
	public static final byte[] CANCEL_ALL_JOBS = new byte[] { 0x1b, 0x25, 0x2d, 0x31, 0x32, 0x33, 0x34, 0x35, 0x58 };
	/**
	 * Sent during setup; EscEngine.print encodes "hr" and "sl" text as ISO-8859-2 so the bytes fit
	 * this setting.
	 */
	public static final byte[] ISO_8859_2 = new byte[] { 0x1b, 0x28, 0x32, 0x4e };
	// Fixed spacing, 16.66 chars/inch, height 8.5 points, upright,
	// medium stroke weight and Line Printer typeface
	public static final byte[] FontSpacing_Fixed = new byte[] { 0x1b, 0x28, 0x73, 0x30, 0x50 };
	public static final byte[] FontPitch_16_66cpi = new byte[] { 0x1b, 0x28, 0x73, 0x31, 0x36, 0x2e, 0x36, 0x36, 0x48 };
	public static final byte[] FontHeight_8_5point = new byte[] { 0x1b, 0x28, 0x73, 0x38, 0x2e, 0x35, 0x56 };
	public static final byte[] FontStyle_Upright = new byte[] { 0x1b, 0x28, 0x73, 0x30, 0x53 };
	public static final byte[] FontStrokeWeight_Medium = new byte[] { 0x1b, 0x28, 0x73, 0x30, 0x42 };
	public static final byte[] FontTypeface_LinePrinter = new byte[] { 0x1b, 0x28, 0x73, 0x30, 0x54 };

	/**
	 * Sets six of the inherited strings. FontNormal_On stays "", so inserting it adds nothing to
	 * the output.
	 */
	public EscCode() {
		FontBold_On = "\033\050\163\063\102";
		FontBold_Off = "\033\050\163\060\102";

		FontWide_On = "\033\050\163\061\060\110";
		FontWide_Off = "\033\050\163\061\066\056\066\066\110";

		FontHigh_On = "\033\050\163\061\062\126";
		FontHigh_Off = "\033\050\163\070\056\065\126";
	}

}
