/*
 * Holds sixteen String fields: seven numbered zag_ values, five numbered racunTxt_ values and four
 * more named ones, all null until assigned.
 */
package com.brabetix.android.core.comm.entity;

public class CExtraAtributi {

	public String zag_1;
	public String zag_2;
	public String zag_3;
	public String zag_4;
	public String zag_5;
	public String zag_6;
	public String zag_7;

	public String racunTxt_1;
	public String racunTxt_2;
	public String racunTxt_3;
	public String racunTxt_4;
	public String racunTxt_5;

	public String oib;
	public String vrstaRacuna;
	public String mjestoRacuna;
	public String dnoRacuna;
}
