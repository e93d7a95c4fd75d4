/*
 * Plain holder pairing a Date and an author string with an array of AnketaQuestion objects.
 */
package com.brabetix.android.core.entity.extended;

import java.util.Date;

public class AnketaPredupis {
    public Date datumVrijeme;
    public String autor;
    public AnketaQuestion[] pitanja;
}
