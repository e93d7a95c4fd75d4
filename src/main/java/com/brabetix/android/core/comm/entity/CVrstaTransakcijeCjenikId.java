/*
 * Pairs a sifra String with a single cjenikId String.
 */
package com.brabetix.android.core.comm.entity;

public class CVrstaTransakcijeCjenikId {
	public String sifra;
	public String cjenikId;
}
