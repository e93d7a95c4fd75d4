/*
 * Plain holder of login and connection settings. Every String field except serverUrl starts empty,
 * while serverUrl and userType start null.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.common.UserTypeEnum;

public class UserData {
    public String serverUrl;
    public String username = "";
    public String domain = "";
    public String simSerial = "";
    public String guest = "";
    public String gcmRegId = "";
    public String hash = "";
    public UserTypeEnum userType = null;
    public String pass = "";
    public String proxyUser = "";
    public String proxyPass = "";
}
