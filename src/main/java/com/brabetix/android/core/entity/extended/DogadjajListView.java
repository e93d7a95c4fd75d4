/*
 * Event list row with a DogadjajTypeEnum type, timestamp, location details, message text and visit
 * durations; rows sort chronologically by datumVrijeme.
 */
package com.brabetix.android.core.entity.extended;

import java.util.Date;

public class DogadjajListView extends BasicListView implements Comparable<DogadjajListView> {

    public DogadjajTypeEnum tip;
    public String sifra;
    public Date datumVrijeme;
    public String lokacijaId;
    public String lokacijaNaziv;
    public String lokacijaAdresa;
    public int porukaType = 0;
    public String tekst = "";
    public long visitMilisec;
    public boolean storno;
    public long activeVisitMilisec;
    public String vrijeme = "";


    /**
     * naziv and sifra start as empty strings, not null.
     */
    public DogadjajListView() {
        naziv = "";
        sifra = "";
    }

    @Override
    public int compareTo(DogadjajListView another) {
        // Ascending by datumVrijeme; a null datumVrijeme on either side throws
        // NullPointerException.
        return datumVrijeme.compareTo(another.datumVrijeme);
    }
}
