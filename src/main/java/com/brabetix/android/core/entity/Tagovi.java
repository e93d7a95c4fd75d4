/*
 * Holds a named array of tags, plus three string constants for tag names.
 */
package com.brabetix.android.core.entity;

public class Tagovi {

    public String id;
    public String naziv;
    public String[] tagoviList;

    public static final String NAZIV_TAG_PHOTO = "FOTOTAG";
    public static final String NAZIV_TAG_ARTIKL = "PROIZVODTAG";
    public static final String NAZIV_TAG_LOKACIJA = "KUPACLOKACIJATAG";
}
