/*
 * List row for a location with codes, customer name, address, note and a gps string that starts
 * empty rather than null.
 */
package com.brabetix.android.core.entity.extended;

public class LokacijaListView extends BasicListView {
    public String sifra;
    public String nazivKupac;
    public String sifraKupac;
    public String adresa;
    public String gps = "";
    public String napomena;

    /**
     * These plan fields are boxed Integers, so null marks an absent value where an int would show
     * 0.
     */
    public Integer zadanoObilazaka;
    public Integer posjeta;
    public Integer datumPlanaObilaska;
    public String napomenaPlanaObilaska;
    public String napomenaPlanaObilaskaPutnik;

}
