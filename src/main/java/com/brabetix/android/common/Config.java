package com.brabetix.android.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brabetix.android.core.config.CommonConfig;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.StringUtil;

/**
 * Settings of this build. Every server address derives from one setting: the system property
 * "brabetix.server" (for example http://127.0.0.1:8765); when it is not set the built-in server
 * of the app type is used.
 *
 * Addresses come in two forms. The "server only" form is the bare server, such as the provisioning
 * answer gives it and UserData.serverUrl stores it. The service form adds the service path and
 * is what RestClient appends "/read", "/write" and the other actions to.
 */
public class Config extends CommonConfig {

	public static final String SERVER_PROPERTY = "brabetix.server";

	private static final String SERVER = "https://api.example";
	private static final String SERVER_DEV = "http://dev.example";
	private static final String SERVICE_PATH = "/service";

	/**
	 * Server learned during login (provisioning, stored server or login server). Kept in memory only,
	 * so it outlives clearApplicationData, which wipes the stored UserData.
	 */
	private static String tempServerUrl = null;

	public Config() {
	}

	@Override
	public boolean isDebug() {
		return false;
	}

	/**
	 * Service URL of the data server, without a trailing "/".
	 */
	@Override
	public String getServerUrl() {
		return getServerOnly() + SERVICE_PATH;
	}

	@Override
	public String getDbName() {
		return "brabetix.db";
	}

	@Override
	public String getPrefs() {
		return "brabetix_prefs";
	}

	@Override
	public String getDbType() {
		return "sqlite";
	}

	@Override
	public String getClientType() {
		return "android";
	}

	/**
	 * The versionName of the installed package, "1.0" when it cannot be read.
	 */
	@Override
	public String getAppVersion() {
		String version = null;
		Context app = Application.getInstance();
		if (app != null) {
			try {
				version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return StringUtil.isNullOrEmpty(version) ? "1.0" : version;
	}

	@Override
	public int getAppType() {
		return Version.appType;
	}

	/**
	 * Decimals for rounding amounts: the server option ZaokruzivanjeDecimale, 2 without a database.
	 */
	public int getRoundingDecimals() {
		if (Application.getDbHandler() == null) {
			return 2;
		}
		return com.brabetix.android.helpers.ConfigHelper.getRoundingDecimals();
	}

	/**
	 * DecimalFormat pattern for amounts, with as many decimals as getRoundingDecimals.
	 */
	public String getCurrencyFormat() {
		StringBuilder pattern = new StringBuilder("#,##0");
		int decimals = getRoundingDecimals();
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		return pattern.toString();
	}

	/**
	 * The fixed login (personal, multi-tenant) server, in "server only" form.
	 */
	public static String getLoginServer() {
		String server = System.getProperty(SERVER_PROPERTY);
		if (!StringUtil.isNullOrEmpty(server)) {
			return stripSlash(server);
		}
		return Version.appType == APP_BRABETIX_STAGING ? SERVER_DEV : SERVER;
	}

	public static String getLoginServerWithService() {
		return getLoginServer() + SERVICE_PATH;
	}

	/**
	 * Base of the personal account actions; ends with "/".
	 */
	public static String getPersonalServerUrl() {
		return getLoginServerWithService() + "/";
	}

	/**
	 * Complete URL of the provisioning action, which names the server of a domain user.
	 */
	public static String getProvisioningServerUrl() {
		return getLoginServerWithService() + "/Provisioning";
	}

	/**
	 * The temporary server if set, else the stored UserData.serverUrl, else the login server.
	 */
	public static String getServerOnly() {
		if (!StringUtil.isNullOrEmpty(tempServerUrl)) {
			return tempServerUrl;
		}
		UserData data = CommonFunctions.getUserData();
		if (data != null && !StringUtil.isNullOrEmpty(data.serverUrl)) {
			return stripSlash(data.serverUrl);
		}
		return getLoginServer();
	}

	/**
	 * @param url server without service path; one trailing "/" is dropped
	 */
	public static void setTempServerUrl(String url) {
		tempServerUrl = url == null ? null : stripSlash(url);
	}

	private static String stripSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
