/*
 * List row for one article with price, quantity, discount, chosen Pakiranje, group and note.
 */
package com.brabetix.android.core.entity.extended;

public class ArtiklListView extends BasicListView {
    /**
     * Integer sort-mode codes 0, 1 and 2 for article lists.
     */
    public static final int SORT_PO_NAZIVU = 0;
    public static final int SORT_PO_SORTU = 1;
    public static final int SORT_PO_SIFRI = 2;

    public double cijena = 0;
    public double cijenaUkupno = 0;
    public int kolicina = 0;
    public double rabat = 0;
    public Pakiranje pakiranje;
    public String grupa;
    public String grupaProizvodaId;
    public String prikazRabat;
    public String tags;
    /**
     * Boxed Integer, so it can be null when no figure is set, unlike the primitive kolicina.
     */
    public Integer skladisteKolicina;
    public String napomena;

}
