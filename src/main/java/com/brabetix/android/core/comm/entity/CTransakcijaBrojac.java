/*
 * Holds a sifra String with two ints, godina and zadnjiBroj, and no logic.
 */
package com.brabetix.android.core.comm.entity;

public class CTransakcijaBrojac {
    public String sifra;
    public int godina;
    public int zadnjiBroj;
}
