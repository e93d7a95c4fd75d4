/*
 * Per-printer formatting strings; each defaults to empty, so an unset one adds nothing.
 */
package com.brabetix.android.btprint;

public abstract class FormattingCodes {

	public String FontNormal_On = "";

	public String FontBold_On = "";

	public String FontBold_Off = "";

	public String FontWide_On = "";
	public String FontWide_Off = "";

	public String FontHigh_On = "";
	public String FontHigh_Off = "";

}
