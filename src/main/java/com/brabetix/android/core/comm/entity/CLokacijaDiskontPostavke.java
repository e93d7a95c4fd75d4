/*
 * Pairs two String fields, lokacijaDiskontId and vrstaTransakcijeSifra, with no logic.
 */
package com.brabetix.android.core.comm.entity;

public class CLokacijaDiskontPostavke {
    public String lokacijaDiskontId;
    public String vrstaTransakcijeSifra;
}
