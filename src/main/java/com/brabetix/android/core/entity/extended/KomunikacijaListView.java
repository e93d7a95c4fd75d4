/*
 * List row with two int counters, poslano and nePoslano, both starting at zero.
 */
package com.brabetix.android.core.entity.extended;

public class KomunikacijaListView extends BasicListView {

    public int poslano = 0;
    public int nePoslano = 0;
}
