/*
 * Groups String identifiers with two doubles and two ints, all unset by default: the numbers stay
 * 0 and the Strings null.
 */
package com.brabetix.android.core.comm.entity;

public class CTvrtkaDefaults {

	public String pass;
	public String valuta;
	public double rabat;
	public double porezPostotak;
	public int rokPlacanja;
	public String cjenikId;
	public String kupacCjenikPolitika;
	public String nacinDostaveId;
	public String nacinPlacanjaId;
	public String naciniPlacanjaZaFiskalizaciju;
	public int tvrtkaZaFiskalizaciju;
}
