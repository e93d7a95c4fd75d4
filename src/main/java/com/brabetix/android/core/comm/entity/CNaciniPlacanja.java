/*
 * Holds id, sifra and naziv; toString yields naziv alone, ignoring the others.
 */
package com.brabetix.android.core.comm.entity;

public class CNaciniPlacanja {

	public String id;
	public String sifra;
	public String naziv;

	@Override
	public String toString() {
		return naziv;
	}
}
