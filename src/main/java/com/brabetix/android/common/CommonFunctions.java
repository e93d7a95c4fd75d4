package com.brabetix.android.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.controller.AppController;
import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;
import com.brabetix.android.core.entity.SyncData;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.util.DateTimeUtil;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.services.ServerWriteService;
import com.brabetix.android.ui.login.LoginActivity;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers for the user record, login state, language and error reporting.
 */
public class CommonFunctions {

	private static final int LOGIN_STATUS_NOT_LOGGED_IN = 0;
	private static final int LOGIN_STATUS_LOGGED_IN = 1;
	private static final int LOGIN_STATUS_BLOCKED = 2;

	/**
	 * The stored AppDictionary "userData", a new empty record when none is stored, and null
	 * while no DbHandler is registered.
	 */
	public static UserData getUserData() {
		DbHandler db = Application.getDbHandler();
		if (db == null) {
			return null;
		}
		UserData data = (UserData) db.getAppDictionary("userData");
		if (data == null) {
			data = new UserData();
		}
		return data;
	}

	public static void saveUserData(UserData data) {
		String res = SPJsonWriter.UserDataToJson(data);
		if (res == null)
			res = "";
		Application.getDbHandler().setAppDictionary(null, "userData", res);
	}

	public static boolean isNetworkAvailable(Context c) {
		return ServiceStarter.isNetworkAvailable(c);
	}

	/**
	 * Only an activation of a company (non-personal) account makes a paid user.
	 */
	public static boolean isPaidUser() {
		DbHandler db = Application.getDbHandler();
		if (db == null) {
			return false;
		}
		JsonActivateObject activation = (JsonActivateObject) db.getAppDictionary("activation");
		return activation != null && activation.userType == UserTypeEnum.BRABETIX_USER;
	}

	/**
	 * True when connections go through an HTTP proxy set for the system.
	 */
	public static boolean isProxyActive() {
		return !StringUtil.isNullOrEmpty(System.getProperty("http.proxyHost"))
				|| !StringUtil.isNullOrEmpty(System.getProperty("https.proxyHost"));
	}

	/**
	 * 0 = not logged in (no activation stored), 1 = logged in, 2 = the activation is not active
	 * (blocked).
	 */
	public static int checkLoginStatus(Context c) {
		DbHandler db = Application.getDbHandler();
		if (db == null) {
			return LOGIN_STATUS_NOT_LOGGED_IN;
		}
		JsonActivateObject activation = (JsonActivateObject) db.getAppDictionary("activation");
		if (activation == null || StringUtil.isNullOrEmpty(activation.putnikId)) {
			return LOGIN_STATUS_NOT_LOGGED_IN;
		}
		if (!activation.isActive()) {
			return LOGIN_STATUS_BLOCKED;
		}
		return LOGIN_STATUS_LOGGED_IN;
	}

	public static void logOut(NotificationManager n, Activity a) {
		logOut(n, a, LoginActivity.class);
	}

	/**
	 * Signs out, clears the notifications and opens the given screen. The activation is kept as
	 * "activationRetention", which lets the same user log in again without a network.
	 */
	public static void logOut(NotificationManager n, Activity a, Class<?> next) {
		signOut(true);
		if (n != null) {
			n.cancelAll();
		}
		Intent i = new Intent(a, next);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		a.startActivity(i);
	}

	/**
	 * The same from a service, after the server refused the rep (results 41 to 43). Nothing is
	 * kept for an offline login, so the refusal holds until the server accepts the rep again. The
	 * notifications stay: the caller has just posted the one that tells the rep why.
	 */
	public static void logOutToLogin(Context c) {
		signOut(false);
		Intent i = new Intent(c, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	private static void signOut(boolean keepForOfflineLogin) {
		DbHandler db = Application.getDbHandler();
		if (db == null) {
			return;
		}
		JsonActivateObject activation = (JsonActivateObject) db.getAppDictionary("activation");
		if (keepForOfflineLogin && activation != null) {
			db.setAppDictionary(null, "activationRetention", SPJsonWriter.ActivationToJson(activation));
		} else {
			db.delAppDictionary("activationRetention");
		}
		AppController.signOut(db);
	}

	/**
	 * Applies BrabetixApplication.getLocale to the resources of the context.
	 */
	public static void setLanguage(Context c) {
		Resources res = c.getResources();
		Configuration config = res.getConfiguration();
		config.locale = BrabetixApplication.getLocale();
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static Locale getDateLocale() {
		return BrabetixApplication.getLocale();
	}

	/**
	 * End time of the last successful sync, null when there is none.
	 */
	public static Date getLastSync(SimpleDateFormat f) {
		ArrayList<SyncData> list = Application.getDbHandler().getLastSync();
		if (list == null || list.isEmpty() || StringUtil.isNullOrEmpty(list.get(0).endTime)) {
			return null;
		}
		return DateTimeUtil.fromISODateTime(list.get(0).endTime, f);
	}

	public static void StartServerWriteService(Context c) {
		c.startService(new Intent(c.getApplicationContext(), ServerWriteService.class));
	}

	/**
	 * Adds the user and domain to the crash reports.
	 */
	public static void addSplunkExtras() {
		UserData data = getUserData();
		if (data != null) {
			Mint.addExtraData("username", StringUtil.safeString(data.username));
			Mint.addExtraData("domain", StringUtil.safeString(data.domain));
		}
	}

	public static void sendSplunkException(Exception e) {
		Mint.logException(e);
	}

	public static void splunkLogPutnik(CPutnik putnik) {
		if (putnik != null) {
			Mint.setUserIdentifier(putnik.id);
			Mint.addExtraData("putnik", StringUtil.safeString(putnik.putnik));
			Mint.addExtraData("tvrtka", StringUtil.safeString(putnik.tvrtka));
		}
	}

	public static void sendCustomDimensionToGoogleAnalytics(int index, String value) {
		Tracker tracker = BrabetixApplication.tracker();
		if (tracker != null) {
			tracker.set("&cd" + index, value);
		}
	}
}
