/*
 * Holds a username and password; the constructor copies both and keeps domain empty.
 */
package com.brabetix.android.core.entity;

public class RegUserData {
    public String username = "";
    public String password = "";
    public String domain = "";

    public RegUserData(String username, String password) {
        this.username = username;
        this.password = password;
        this.domain = "";
    }
}
