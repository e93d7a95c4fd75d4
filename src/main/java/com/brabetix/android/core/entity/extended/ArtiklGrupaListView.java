/*
 * List row for an article group, with int counts and a double price that all start at zero.
 */
package com.brabetix.android.core.entity.extended;

public class ArtiklGrupaListView extends BasicListView {
    public int type = 0;
    public int komada = 0;
    public int artikala = 0;
    public int artikalaUkupno = 0;
    public double cijena = 0;
}
