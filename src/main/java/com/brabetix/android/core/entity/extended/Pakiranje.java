/*
 * Packaging option; DokumentStavka sets its quantity to kolicinaPakiranja times pretvorba and
 * treats zadano == 1 as the default choice.
 */
package com.brabetix.android.core.entity.extended;

public class Pakiranje {
    public String pakiranjeId;
    public int pretvorba;
    public String sifra;
    public String naziv;
    public int kolicinaPakiranja;
    public int zadano;

    public Pakiranje() {
    }
}
