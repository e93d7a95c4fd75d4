/*
 * List row that adds price-scan values to BasicListView; numbers start at zero and strings at
 * null.
 */
package com.brabetix.android.core.entity.extended;

public class PriceScanStavkeListView extends BasicListView {
	public int prisutan = 0;
	public double cijena = 0;
	public int promocija = 0;
	public String proizvodSifra = null;
	public String napomena = null;
	public int imaPodataka = 0;
	public boolean rasprodan;
}
