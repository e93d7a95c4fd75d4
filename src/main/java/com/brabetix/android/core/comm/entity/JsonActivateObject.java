/*
 * Holds activation data for a user; the two int states are exposed as booleans through the methods
 * below.
 */
package com.brabetix.android.core.comm.entity;

import com.brabetix.android.common.UserTypeEnum;

public class JsonActivateObject {
    public UserTypeEnum userType = null;
    public String putnik;
    public String tvrtka;
    public String putnikId;

    public int confirmed;
    public boolean isConfirmed() {
        // True only for exactly 1; 0, 2 or any other value reads as not confirmed.
        return confirmed == 1;
    }

    public int active;
    public boolean isActive() {
        // Same rule as isConfirmed: only 1 counts as active.
        return active == 1;
    }
}
