/*
 * Holds one line of a price scan, with product, price, stock and question data, and orders lines
 * by their sort string, putting null sort values first.
 */
package com.brabetix.android.core.entity.extended;

public class PriceScanStavka implements Comparable<PriceScanStavka> {
	public String id;
	public String sort;
	public String priceScanId;
	public String proizvodSifra;
	public String proizvodNaziv;
	public int prisutan;
	public Boolean rasprodan;
	public double cijena;
	public double zaliha;
	public String napomena;
	public Integer udioNaPolici;
	public Integer udioNaPoliciPostotak;
	public int promocija;
	public String templateId;
	public AnketaQuestion[] pitanja;

	@Override
	public int compareTo(PriceScanStavka another) {
		// A null argument counts as a null sort; the comparison is lexicographic, so "10" comes
		// before "9".
		String anotherSort = another == null ? null : another.sort;
		if (this.sort == null && anotherSort == null)
			return 0;
		if (this.sort == null && anotherSort != null)
			return -1;
		if (this.sort != null && anotherSort == null)
			return 1;

		return this.sort.compareTo(anotherSort);
	}
}
