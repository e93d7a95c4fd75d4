/*
 * Document list row whose date and amount are held as display strings, plus a storno flag.
 */
package com.brabetix.android.core.entity.extended;

public class DokumentListView extends BasicListView {
    public String vrstaTransakcijeSifra;
    public String datum;
    public boolean storno;
    public String iznos;

}
