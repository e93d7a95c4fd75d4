/*
 * Holds an id and naziv String pair, with no logic.
 */
package com.brabetix.android.core.comm.entity;

public class CStatusKupca {
    public String id;
    public String naziv;
}
