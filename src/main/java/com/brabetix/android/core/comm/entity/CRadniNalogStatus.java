/*
 * Pairs an int key with a String value, with no behaviour.
 */
package com.brabetix.android.core.comm.entity;

public class CRadniNalogStatus {
    public int key;
    public String value;
}
