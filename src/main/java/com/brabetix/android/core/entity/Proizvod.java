/*
 * Plain public-field record with one derived check. Prices and percentages are stored as doubles.
 */
package com.brabetix.android.core.entity;

public class Proizvod {

    public String id;
    public int aktivan;
    public String sifra;
    public String ean;
    public String naziv;
    public double cijena;
    public double porezPostotak;
    public double rabatPostotak;
    public String sort;
    public String sort2;
    public String grupa;
    public String search;
    public String grupaSort;
    public String pakiranja;

    public String note;

    public String proizvodId;

    /**
     * True only when aktivan is exactly 1, so 0, 2 or any other value reads as inactive.
     */
    public boolean isAktivan() {
        return aktivan == 1;
    }
}
