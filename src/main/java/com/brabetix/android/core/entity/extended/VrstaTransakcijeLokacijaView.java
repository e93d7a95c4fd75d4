/*
 * Plain holder pairing a location id with a transaction type's code and name, a flag and a
 * document id.
 */
package com.brabetix.android.core.entity.extended;

public class VrstaTransakcijeLokacijaView {
	public String lokacijaId;
	public String vrstaTransakcijeSifra;
	public String vrstaTransakcijeNaziv;
	public boolean nedovrsen;
	public String dokumentId;
}
