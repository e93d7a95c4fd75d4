/*
 * Holds four String fields, id, naziv, nacinProdaje and oznakaTransakcije, without behaviour.
 */
package com.brabetix.android.core.comm.entity;

public class CVrstaTransakcije {

	public String id;
	public String naziv;
	public String nacinProdaje;
	public String oznakaTransakcije;
}
