package com.brabetix.android.common;

import android.database.sqlite.SQLiteDatabase;

import com.brabetix.android.core.controller.BrabetixApplication;
import com.brabetix.android.core.data.DbHandler;

import io.branch.referral.Branch;

/**
 * The app's Application (manifest android:name). It sets the instance and registers the
 * DbHandler before BrabetixApplication.onCreate, which already reads both, and sets up the
 * libraries that are later asked for their instance (Branch).
 */
public class Application extends BrabetixApplication {

	private static Config appConfig;

	@Override
	public void onCreate() {
		instance = this;
		setDbHandler(createDbHandler());
		// SplashActivity starts the session itself, so no automatic session is set up
		Branch.getInstance(this);
		super.onCreate();
	}

	/**
	 * The registered handler; null after clearApplicationData until a new one is set.
	 */
	public static DbHandler getDbHandler() {
		return (DbHandler) dbHelper;
	}

	public static Config getAppConfig() {
		if (appConfig == null) {
			appConfig = new Config();
		}
		return appConfig;
	}

	/**
	 * Drops the user data cached in memory (after a server reset has wiped the database and
	 * preferences), so it is read again from the new database.
	 *
	 * @param createDbHandler register a new DbHandler, replacing any registered one
	 */
	public static void resetPersitentData(boolean createDbHandler) {
		setPutnikId(null);
		setPutnikNaziv(null);
		setSimSerial(null, false, null);
		setGcmRegId(null, false, null);
		setLocale(null);
		setDateFormats(null);
		setConfig(null);
		setGeneration(-1);

		if (createDbHandler) {
			if (dbHelper != null) {
				dbHelper.close();
			}
			setDbHandler(createDbHandler());
		}
	}

	/**
	 * As in ActivationFragment: when the upgrade fails the database is opened at its own version
	 * and marked FailedUpdate.
	 */
	private static DbHandler createDbHandler() {
		DbHandler dbHandler;
		try {
			dbHandler = new DbHandler(getInstance(), getAppConfig());
		} catch (RuntimeException e) {
			SQLiteDatabase sdb = getInstance().openOrCreateDatabase(getAppConfig().getDbName(),
					SQLiteDatabase.OPEN_READWRITE, null);
			int version = sdb.getVersion();
			sdb.close();
			dbHandler = new DbHandler(getInstance(), version, getAppConfig());
			dbHandler.dbState = DbHandler.DbState.FailedUpdate;
		}
		return dbHandler;
	}
}
