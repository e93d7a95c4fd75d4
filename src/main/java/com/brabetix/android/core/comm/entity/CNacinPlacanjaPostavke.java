/*
 * Links one vrstaTransakcijeSifra String to a String array, nacinPlacanjaSifra.
 */
package com.brabetix.android.core.comm.entity;

public class CNacinPlacanjaPostavke {
    public String vrstaTransakcijeSifra;
    public String[] nacinPlacanjaSifra;
}
