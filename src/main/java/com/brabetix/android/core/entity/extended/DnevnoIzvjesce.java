/*
 * Daily report row keyed by datum, location and putnikId, with location details, int counters, an
 * amount and Date start and end values. Two rows are equal, and hash alike, when the concatenation
 * of those three keys matches.
 */
package com.brabetix.android.core.entity.extended;

import java.util.Date;

public class DnevnoIzvjesce extends BasicListView {

    public String period;
    public Date prvoVrijeme;
    public int datum;
    public String lokacijaId;
    public String lokacijaNaziv;
    public String lokacijaAdresa;
    public String lokacijaNapomena;
    public String putnikId;
    public String putnikNaziv;
    public int brojLokacija;

    public int posjeta;

    public int fotografija;
    public int biljeska;
    public int anketa;
    public int dokumenata;
    public int priceScan;
    public double iznos;
    public int poruka;
    public int radnoVrijeme;
    public Date workStart;
    public Date workEnd;
    public Date obilazakStart;
    public Date obilazakEnd;

    public DnevnoIzvjesce() {
        period = null;
    }

    /**
     * Concatenates datum, lokacijaId and putnikId into one string per side, e.g. datum 7 with "L1"
     * and "P2" gives "7L1P2"; a null id appears as "null". Comparing a non-DnevnoIzvjesce throws
     * ClassCastException, and a null argument throws NullPointerException.
     */
    public boolean equals(Object otherObject) {
        String thisString = (this.datum + this.lokacijaId + this.putnikId);
        String otherString = (((DnevnoIzvjesce) otherObject).datum + ((DnevnoIzvjesce) otherObject).lokacijaId + ((DnevnoIzvjesce) otherObject).putnikId);

        return thisString.compareTo(otherString) == 0;
    }

    /**
     * Hashes the same concatenation equals compares, so equal rows land in the same hash bucket.
     */
    public int hashCode() {
        return (this.datum + this.lokacijaId + this.putnikId).hashCode();
    }
}
