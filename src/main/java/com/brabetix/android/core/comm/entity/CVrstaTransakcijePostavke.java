/*
 * Groups vrstaTransakcijeSifra with a cjenikId String array, and carries other Strings and three
 * booleans that default to false.
 */
package com.brabetix.android.core.comm.entity;

public class CVrstaTransakcijePostavke {

	public String vrstaTransakcijeSifra;
	public String[] cjenikId;
	public String lokacijaDiskontId;
	public String nacinPlacanja;
	public boolean povrat;
	public String storno;
	public String ponasanje;
	public String brojTemplate;
	public boolean skladiste;
	public boolean skladisteFilter;
}
