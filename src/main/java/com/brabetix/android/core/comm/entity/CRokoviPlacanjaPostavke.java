/*
 * Maps one nacinPlacanjaSifra String to a boxed Integer array whose elements may be null.
 */
package com.brabetix.android.core.comm.entity;

public class CRokoviPlacanjaPostavke {

    public String nacinPlacanjaSifra;
    public Integer[] rokoviPlacanja;
}
