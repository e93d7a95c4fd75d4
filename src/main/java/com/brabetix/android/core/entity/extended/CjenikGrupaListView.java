package com.brabetix.android.core.entity.extended;

/**
 * Objekt za listu grupe cjenika
 */
public class CjenikGrupaListView extends BasicListView {

    /**
     * Numeric totals default to zero until the row is filled in.
     */
    public int brojProizvoda;
    public String napomena;
    public double ukupno;
    public int brojStavki;
}
