/*
 * Defines shared constants and the abstract configuration that each concrete build variant
 * implements to supply its server URL, database name and type, preferences name, client type, app
 * version, debug flag and app type.
 */
package com.brabetix.android.core.config;

public abstract class CommonConfig {
	final public static int DATABASE_VERSION = 45; // verzija baze
	final public static String dbVersion = "1.0.1"; // text verzija baze
	
	final public static int APP_BRABETIX = 1;
	final public static int APP_BRABETIX_STAGING = 2;
	final public static int APP_BRABETIX_DEV = 3;
	
	final public static int photoMaxSize = 1600;
	final public static int SEARCH_LIMIT = 100;
	
	abstract public boolean isDebug();
	abstract public String getServerUrl();
	abstract public String getDbName();
	abstract public String getPrefs();
	abstract public String getDbType();
	abstract public String getClientType();
	abstract public String getAppVersion();
	abstract public int getAppType();
}
