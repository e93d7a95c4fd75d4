/*
 * List row that adds a single code string to BasicListView.
 */
package com.brabetix.android.core.entity.extended;

public class SifraListView extends BasicListView {
	public String sifra;
}
