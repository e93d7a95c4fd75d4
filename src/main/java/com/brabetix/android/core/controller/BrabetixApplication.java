/*
 * Keeps process-wide app state in static fields: the analytics tracker, locale and date formats,
 * licence, config, sync generation, device and user identifiers, and the current GPS fix. Most
 * getters load a value lazily from an SpDbHelper app dictionary and then cache it in a static
 * field until a setter replaces it. Location work depends on checkForGoogleApi running first,
 * because it decides between the fused provider and LocationUtils. getLocation then refreshes
 * gpsLokacija and gpsTimeDiff, checks the move against the last location saved in preferences, and
 * stores the fix there only when the check passes.
 */
package com.brabetix.android.core.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brabetix.android.core.comm.SPJsonWriter;
import com.brabetix.android.core.comm.SpFileManager;
import com.brabetix.android.core.comm.entity.CDefaults;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.comm.entity.JsonActivateObject;
import com.brabetix.android.core.comm.entity.JsonConfig;
import com.brabetix.android.core.comm.entity.ValidGpsMovementSettings;
import com.brabetix.android.core.config.CommonConfig;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.UserData;
import com.brabetix.android.core.entity.extended.GPS;
import com.brabetix.android.core.exception.DefaultExceptionHandler;
import com.brabetix.android.core.exception.IExceptionHandler;
import com.brabetix.android.core.util.DateFormats;
import com.brabetix.android.core.util.FusedProvider;
import com.brabetix.android.core.util.GuidUtil;
import com.brabetix.android.core.util.LocationUtils;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class BrabetixApplication extends Application {

	private static GoogleAnalytics analytics;
	private static Tracker tracker;

	public static GoogleAnalytics analytics() {
		return analytics;
	}

	public static Tracker tracker() {
		return tracker;
	}

	private static DateFormats dateFormats = null;
	private static JsonConfig config = null;

	private static BrabetixLicence licence = null;
	/**
	 * Protected so a subclass can assign it; getInstance, the location methods and the
	 * TelephonyManager lookup all dereference it.
	 */
	protected static BrabetixApplication instance;
	protected static SpDbHelper dbHelper;
	private static long generation = -1;
	private static String simSerial;
	private static String gcmRegId;
	private static String putnikId;
	private static String putnikNaziv;
	private static Location gpsLokacija = null;
	/**
	 * Holds the timestamp of the current fix in epoch milliseconds, not a difference; a reading's
	 * age is computed as now minus this value.
	 */
	private static long gpsTimeDiff = 0;
	private static Locale locale = null;
	private static IExceptionHandler exceptionHandler;
	private static LocationUtils locationUtils;
	private static FusedProvider fusedProvider;
	/**
	 * Only checkForGoogleApi sets these two flags, and each fused-path check needs both to be
	 * true, so until it runs every location call uses LocationUtils.
	 */
	private static boolean googleApiAvailable = false;
	private static boolean fusedProviderEnabled = false;
	public static boolean mixpanelFTUser = false;
	public static boolean isOutOfMemoryException = false;
	public static String proxyUser = "";
	public static String proxyPass = "";

	/**
	 * Built from getLocale on first use and then cached, so a later setLocale does not change the
	 * formats unless setDateFormats replaces them.
	 */
	public static DateFormats getDateFormats() {
		if (dateFormats == null) {
			dateFormats = new DateFormats(getLocale());
			dateFormats.reinitialize();
		}
		return dateFormats;
	}

	/**
	 * Returns null until setLicence or getBrabetixLicence stores a licence; getBrabetixLicence
	 * creates one instead of returning null.
	 */
	public static BrabetixLicence getLicence() {
		return licence;
	}
	public static void setDateFormats(DateFormats dateFormats) {
		BrabetixApplication.dateFormats = dateFormats;
	}

	public static void setLicence(BrabetixLicence licence) {
		BrabetixApplication.licence = licence;
	}
	public static Location getGpsLokacija() {
		return gpsLokacija;
	}
	public static void setGpsLokacija(Location gpsLokacija) {
		BrabetixApplication.gpsLokacija = gpsLokacija;
	}
	
	/**
	 * When no handler is set, a new DefaultExceptionHandler is built on every call and is not
	 * stored.
	 */
	public static IExceptionHandler getExceptionHandler() {
		if(exceptionHandler!=null) {
			return exceptionHandler;
		}
		return new DefaultExceptionHandler();
	}
	public static void setExceptionHandler(IExceptionHandler exceptionHandler) {
		BrabetixApplication.exceptionHandler = exceptionHandler;
	}
	
	public static void checkForGoogleApi(Context c, Activity a){
		// When the switch is off, no provider is created and googleApiAvailable keeps its old
		// value, but the fused path still stays off because callers also need
		// fusedProviderEnabled.
		fusedProviderEnabled = ConfigHelper.isGpsFusedProviderEnabled();
		if (fusedProviderEnabled) {
			fusedProvider = new FusedProvider();
			boolean apiAvailable = fusedProvider.checkForGoogleApi(c);
			if (!apiAvailable) {
				googleApiAvailable = false;
			} else {
				googleApiAvailable = true;
			}
		}
	}

	public static void connectFusedProvider(Context c) {
		if (fusedProviderEnabled && googleApiAvailable) {
			// After disconnectFusedProvider sets the field to null, a new provider is created here
			// before connecting.
			if (fusedProvider == null) {
				fusedProvider = new FusedProvider();
			}
			fusedProvider.connect(c);
		}
	}
	public static void disconnectFusedProvider() {
		if (fusedProviderEnabled && googleApiAvailable) {
			if (fusedProvider != null) {
				fusedProvider.disconnect();
				// Nulling the field makes the next connect or getLocation call build a fresh
				// provider.
				fusedProvider = null;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//Get The Google analytics instance
		analytics = GoogleAnalytics.getInstance(this);

		//Get Tracker that will be used in all activities
		tracker = analytics.newTracker("UA-00000000-0");

		//Enable automatic activity tracking for your app
		tracker.enableAutoActivityTracking(true);

		// Resolving the date formats also resolves and caches the locale; if no dbHelper is set
		// yet, the stored language is skipped and the device default is cached.
		getDateFormats();
		
		// set locale
		Configuration config = getBaseContext().getResources().getConfiguration();
		// Applies the cached locale to the base resources, so strings follow the stored language
		// rather than only the device setting.
		config.locale = getLocale();
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	public static BrabetixApplication getInstance() {
		return instance;
	}
	public static void setDbHandler(SpDbHelper s) {
		dbHelper = s;
	}
	public static void closeDbHandler(SpDbHelper _dbHelper) {
		dbHelper.close();
	}
	public static SpFileManager getFileManager(Context c) {
		// A new SpFileManager is built on every call; nothing is cached.
		return new SpFileManager(c);
	}
	/**
	 * -1 means not loaded. The value is read once from "maxGeneration" and parsed as a long, and
	 * it becomes 0 when absent.
	 */
	public static long getGeneration(SpDbHelper _dbHelper) {
		if (generation == -1) {
			String value = (String) _dbHelper.getAppDictionary("maxGeneration");
			// For example, a stored "42" gives 42, and an absent entry gives 0, which is cached so
			// the database is not read again until generation is reset to -1; a non-numeric value
			// makes Long.parseLong throw NumberFormatException.
			if (value != null) {
				generation = Long.parseLong(value);
			}
			else {
				generation = 0;
			}
		}
		return generation;
	}
	/**
	 * Updates only the cached value; the stored maxGeneration is not changed.
	 */
	public static void setGeneration(long genValue) {
		generation = genValue;
	}
	/**
	 * Writes through the supplied SQLiteDatabase as well as updating the cache.
	 */
	public static void setGeneration(SQLiteDatabase db, long _generation) {
		generation = _generation;
		dbHelper.setAppDictionary(db, "maxGeneration", "" + _generation);
	}
	public static void setGeneration(long _generation, boolean updateDatabase) {
		generation = _generation;
		if (updateDatabase) {
			// Passes a null database, leaving setAppDictionary to work out which database to use.
			dbHelper.setAppDictionary(null, "maxGeneration", "" + _generation);
		}
	}
	public static JsonConfig getConfig() {
		return config;
	}
	public static void setConfig(JsonConfig _config) {
		config = _config;
	}
	public static BrabetixLicence getBrabetixLicence() {
		if (licence == null) {
			licence = new BrabetixLicence();
		}
		return licence;
	}
	public static void setBrabetixLicence(BrabetixLicence licence) {
		BrabetixApplication.licence = licence;
	}
	/**
	 * Lookup order is the stored defaults language, then the device default, then Locale.US; for
	 * example, jezik "de" yields new Locale("de"). The first result is cached, so a call made
	 * before setDbHandler fixes the device default until setLocale is called.
	 */
	public static Locale getLocale() {
		if (locale == null) {
			if(dbHelper!=null) {
				CDefaults defaults = (CDefaults) dbHelper.getAppDictionary("defaults");
				if (defaults != null && !StringUtil.isNullOrEmpty(defaults.jezik)) {
					locale = new Locale(defaults.jezik);
				}
			}
			if (locale == null) {	
				locale = Locale.getDefault();
			}
			if (locale == null) {
				locale = Locale.US;
			}
		}
		return locale;
	}
	public static void setLocale(Locale _locale) {
		locale = _locale;
	}
	/**
	 * Clear application data - delete shared preferences, delete database and try to delete cache dir
	 * @param config
	 */
	public void clearApplicationData(CommonConfig config) {
		SharedPreferences settings = getSharedPreferences(config.getPrefs(), Context.MODE_PRIVATE);
		// commit writes synchronously, so the preferences are empty before the database is
		// removed.
		settings.edit().clear().commit();
		// The helper is closed before its file is deleted; afterwards dbHelper is null, so
		// setDbHandler must be called before any method that uses it.
		dbHelper.close();
		deleteDatabase(config.getDbName());
		dbHelper = null;
		// Resetting to -1 makes the next getGeneration reload from whichever database is then
		// supplied.
		generation = -1;
		File cache = getCacheDir();
		// Walks the parent of the cache directory, the app's data directory, and deletes every
		// entry except the one named "lib".
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}
	/**
	 * Deletes depth-first and returns false at the first child that fails, leaving the remaining
	 * entries in place; a plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	public static GPS getLocation() {
		GPS gps = null;
		// Fused path: the provider is asked directly, and a null answer returns null while
		// gpsLokacija keeps its previous value.
		if (fusedProviderEnabled && googleApiAvailable) {
			if (fusedProvider == null) {
				connectFusedProvider(getInstance());
			}
			Location location = fusedProvider.getLocation(getInstance());

			if (location != null) {
				gpsLokacija = location;
				gpsTimeDiff = location.getTime();
				gps = new GPS();
				gps.datumVrijeme = new Date(gpsLokacija.getTime());
				gps.latitude = gpsLokacija.getLatitude();
				gps.longitude = gpsLokacija.getLongitude();
				gps.preciznost = gpsLokacija.getAccuracy();


				// Validates the move against the last location saved in preferences. When it
				// passes, the age is (now − fix time) / 1000, so a fix taken 45 000 ms ago gives
				// 45, and the fix becomes the new saved reference. When it fails, the age is set
				// to 9999 and the saved reference stays as it was.
				if (checkValidityGpsReading(LocationUtils.getLastKnowLocationFromPreferences(getInstance()))) {
					// ako procitana lokacija prolazi validaciju gpsa, spremi ju u preferences
					gps.starostOcitanja = (int) ((System.currentTimeMillis() - gpsTimeDiff) / 1000);
					LocationUtils.saveLastKnowLocationToPreferences(getInstance(), gpsLokacija);
				} else {
					gps.starostOcitanja = 9999;
				}
			}
		}
		else {
			// findLocation may only start an asynchronous search, so this call works with whatever
			// gpsLokacija already holds or with the last known location.
			findLocation();
			if (gpsLokacija == null) {
				gpsLokacija = LocationUtils.getLastKnownLocation(getInstance());
				if (gpsLokacija != null) {
					gpsTimeDiff = gpsLokacija.getTime();
				}
			}
			else {
				// ako je zadnja poznata gps lokacija novija, ili je zadnja poznata lokacija
				// bez obzira na provider novija za vise od minute, uzmi nju
				if (LocationUtils.getLastKnownLocation(getInstance()) != null &&
					((LocationUtils.getLastKnownLocation(getInstance()).getTime() > gpsLokacija.getTime() &&
					 LocationUtils.getLastKnownLocation(getInstance()).getProvider().equals("gps")) ||
					 LocationUtils.getLastKnownLocation(getInstance()).getTime()>gpsLokacija.getTime() + 1 * 60 * 1000)) {
					gpsLokacija = LocationUtils.getLastKnownLocation(getInstance());
					gpsTimeDiff = gpsLokacija.getTime();
				}
			}


			if (gpsLokacija != null) {
				gps = new GPS();
				gps.datumVrijeme = new Date(gpsLokacija.getTime());
				gps.latitude = gpsLokacija.getLatitude();
				gps.longitude = gpsLokacija.getLongitude();
				gps.preciznost = gpsLokacija.getAccuracy();

				// Same validation and age rule as the fused branch.
				if (checkValidityGpsReading(LocationUtils.getLastKnowLocationFromPreferences(getInstance()))) {
					// ako procitana lokacija prolazi validaciju gpsa, spremi ju u preferences
					gps.starostOcitanja = (int) ((System.currentTimeMillis() - gpsTimeDiff) / 1000);
					LocationUtils.saveLastKnowLocationToPreferences(getInstance(), gpsLokacija);
				} else {
					gps.starostOcitanja = 9999;
				}
			}
		}
		return gps;
	}
	public static void findLocation() {
		// On the fused path the read is synchronous and a null result keeps the old fix.
		if (fusedProviderEnabled && googleApiAvailable) {
			if (fusedProvider == null) {
				connectFusedProvider(getInstance());
			}
			Location location = fusedProvider.getLocation(getInstance());

			if (location != null) {
				gpsLokacija = location;
				gpsTimeDiff = location.getTime();
			}
		} else {
			// A new search starts only when the fix is older than 40 s or its time lies in the
			// future. On first use gpsTimeDiff is 0, so the age test passes.
			if (gpsLokacija == null || System.currentTimeMillis() - gpsTimeDiff > 40000L ||
					System.currentTimeMillis() - gpsTimeDiff < 0) {
				if (System.currentTimeMillis() - gpsTimeDiff > 40000L ||
						System.currentTimeMillis() - gpsTimeDiff < 0) {
					// ako postoji locationutils ukini ga i napravi novi
					stopFindingLocation();
					// The callback updates the static fix later, on its own schedule; null results
					// are ignored so the previous fix is kept.
					LocationUtils.LocationResult locationResult = new LocationUtils.LocationResult() {
						@Override
						public void gotLocation(Location location) {
							if (location != null) {
								gpsLokacija = location;
								gpsTimeDiff = location.getTime();
							}
						}
					};
					locationUtils = new LocationUtils();
					locationUtils.getLocation(getInstance(), locationResult);
				}
			}
		}
	}
	public static void stopFindingLocation() {
		// Acts only on the LocationUtils path; the fused provider is stopped through
		// disconnectFusedProvider.
		if(!fusedProviderEnabled || !googleApiAvailable){
			if (locationUtils!=null) {
				locationUtils.stopLocating();
				locationUtils = null;
			}
		}
	}
	public boolean isUploadData() {
		return uploadData;
	}

	public void setUploadData(boolean uploadData) {
		this.uploadData = uploadData;
	}
	/**
	 * Instance state, unlike the static fields, defaulting to false.
	 */
	private boolean uploadData = false;

	/**
	 * Checks whether the movement from the last saved location to the current one
	 * is within the valid GPS movement settings
	 *
	 * @param latLongTime last saved location as "latitude;longitude;time"
	 * @return true if the reading is valid
	 */
	public static boolean checkValidityGpsReading(String latLongTime) {
		boolean dozvolaSync = true;
		ValidGpsMovementSettings validGpsSettings;
		// Settings come from the common Application's db handler rather than from dbHelper.
		validGpsSettings = com.brabetix.android.common.Application.getDbHandler().getValidGpsMovementSettings();
		boolean isValidGpsMovementEnabled = false;
		if (validGpsSettings != null) {
			// Compared in lower case, so "YES" also enables the check; missing settings leave it
			// disabled, which accepts every reading.
			if (validGpsSettings.enabled.toLowerCase().equals("yes"))
				isValidGpsMovementEnabled = true;
		}
		// ako je gps settings iskljucen onda je sve validno
		if (!isValidGpsMovementEnabled) {
			return true;
		} else {
			// With no saved location or no current fix, the reading is accepted.
			if (!StringUtil.isNullOrEmpty(latLongTime) && gpsLokacija != null) {
				String[] latLongTimeSplit = latLongTime.split(";");
				Location locationA = new Location("newLocation");
				locationA.setLatitude(gpsLokacija.getLatitude());
				locationA.setLongitude(gpsLokacija.getLongitude());

				Location locationB = new Location("lastLocation");
				locationB.setLatitude(Double.valueOf(latLongTimeSplit[0]));
				locationB.setLongitude(Double.valueOf(latLongTimeSplit[1]));

				// prelazena udaljenost u metrima
				float distance = locationA.distanceTo(locationB);
				// razlika u milisekundama
				long timeDiff = gpsTimeDiff - Long.valueOf(latLongTimeSplit[2]);

				// Any one rule can reject the reading. For example, with 1 km in 5 minutes, moving
				// 1 500 m in 3 minutes gives 180 000 < 300 000 and 1 500 > 1 000, so the reading
				// is rejected.
				for (int i = 0; i < validGpsSettings.settings.size(); i++) {
					double currSettingDistance = validGpsSettings.settings.get(i).distance_km;
					double currSettingTime = validGpsSettings.settings.get(i).time_minutes;
					if (timeDiff < currSettingTime * 60 * 1000 && distance > currSettingDistance * 1000) {
						dozvolaSync = false;
					}
				}
			}
		}
		return dozvolaSync;
	}

	/**
	 *	Returns Serial number of SIM card in device.
	 *	If no serial number is stored, it is read from the SIM card and saved into database
	 *	@param dbHandler
	 *	@return
	 */
	public static String getSimSerialOnly(SpDbHelper dbHandler) {
		// Lookup order is the cached value, then the stored userData, then TelephonyManager; a
		// value found on the device is written back to the store.
		if (StringUtil.isNullOrEmpty(simSerial)) {
			UserData d = getUserData(dbHandler);
			simSerial = d.simSerial;
			// An empty stored serial is treated as missing.
			if (simSerial.equals(""))
				simSerial = null;

			if (StringUtil.isNullOrEmpty(simSerial)) {
				TelephonyManager tManager = (TelephonyManager) BrabetixApplication.getInstance()
						.getSystemService(Context.TELEPHONY_SERVICE);
				simSerial = tManager.getSimSerialNumber();
			}
			if (!StringUtil.isNullOrEmpty(simSerial)) {
				saveSimSerial(simSerial, dbHandler);
			}
		}
		return simSerial;
	}
	/**
	 * Reads only the cache and the stored userData; it never queries the device and never writes.
	 */
	public static String getSimSerial(SpDbHelper dbHandler) {
		if (StringUtil.isNullOrEmpty(simSerial)) {
			UserData d = getUserData(dbHandler);
			simSerial = d.simSerial;
			if (simSerial.equals(""))
				simSerial = null;
		}

		return simSerial;
	}
	public static String getSimSerialWithGUID(SpDbHelper dbHandler) {
		if (StringUtil.isNullOrEmpty(simSerial)) {
			UserData d = getUserData(dbHandler);
			simSerial = d.simSerial;
			if (simSerial.equals(""))
				simSerial = null;
			
			if (StringUtil.isNullOrEmpty(simSerial)) {
				// Falls back to a new GUID, and the save below persists it, so later calls and
				// restarts reuse the same id.
				simSerial = GuidUtil.newId();
			}
			saveSimSerial(simSerial, dbHandler);
		}

		return simSerial;
	}

	public static void setSimSerial(String _simSerial, boolean updateDatabase, SpDbHelper dbHandler) {
		simSerial = _simSerial;
		if (updateDatabase) {
			saveSimSerial(_simSerial, dbHandler);
		}
	}

	/**
	 * Returns an empty UserData when nothing is stored, so callers need no null check.
	 */
	private static UserData getUserData(SpDbHelper dbHandler) {
		UserData d = (UserData) dbHandler.getAppDictionary("userData");
		if (d == null)
			d = new UserData();
		return d;
	}

	private static void saveSimSerial(String s, SpDbHelper dbHandler) {
		// Read-modify-write of the whole userData JSON, so other fields such as gcmRegId are kept;
		// a null serialisation is stored as an empty string.
		UserData d = getUserData(dbHandler);
		d.simSerial = s;
		String res = SPJsonWriter.UserDataToJson(d);
		if (res == null)
			res = "";
		dbHandler.setAppDictionary(null, "userData", res);
	}
	public static String getAppName() {
		PackageManager pm = BrabetixApplication.getInstance().getPackageManager();
		ApplicationInfo ai;
		try {
			// If the package lookup fails, ai stays null and the name becomes "(unknown)".
			ai = pm.getApplicationInfo(BrabetixApplication.getInstance().getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}
	public static String getPutnikId(SpDbHelper dbHandler) {
		// Prefers the "putnik" entry and falls back to "activation"; if neither exists the value
		// stays null and the lookup is tried again on the next call.
		if (StringUtil.isNullOrEmpty(putnikId)) {
			if(dbHandler.getAppDictionary("putnik")!=null){
				putnikId = ((CPutnik)dbHandler.getAppDictionary("putnik")).id;
			} else if(dbHandler.getAppDictionary("activation")!=null){
				putnikId = ((JsonActivateObject)dbHandler.getAppDictionary("activation")).putnikId;
			}
		}

		return putnikId;
	}
	public static void setPutnikId(String _putnikId) {
		putnikId = _putnikId;
	}
	public static String getPutnikNaziv(SpDbHelper dbHandler) {
		// Same lookup order and caching as getPutnikId, but reads the putnik field.
		if (StringUtil.isNullOrEmpty(putnikNaziv)) {
			if(dbHandler.getAppDictionary("putnik")!=null){
				putnikNaziv = ((CPutnik)dbHandler.getAppDictionary("putnik")).putnik;
			} else if(dbHandler.getAppDictionary("activation")!=null){
				putnikNaziv = ((JsonActivateObject)dbHandler.getAppDictionary("activation")).putnik;
			}
		}

		return putnikNaziv;
	}
	public static void setPutnikNaziv(String _putnikNaziv) {
		putnikNaziv = _putnikNaziv;
	}
	/**
	 * Returns Google Cloud Messaging Registration ID of application
	 * @param dbHandler
	 * @return
	 */
	public static String getGcmRegId(SpDbHelper dbHandler) {
		// Cached after the first non-empty value; an empty one is reloaded from userData on every
		// call.
		if (StringUtil.isNullOrEmpty(gcmRegId)) {
			UserData d = getUserData(dbHandler);
			gcmRegId = d.gcmRegId;
		}

		return gcmRegId;
	}

	public static void setGcmRegId(String _s, boolean updateDatabase, SpDbHelper dbHandler) {
		gcmRegId = _s;
		if (updateDatabase) {
			// Same read-modify-write of userData as saveSimSerial, so the stored SIM serial is
			// kept.
			UserData d = getUserData(dbHandler);
			d.gcmRegId = _s;
			String res = SPJsonWriter.UserDataToJson(d);
			if (res == null)
				res = "";
			dbHandler.setAppDictionary(null, "userData", res);
		}
	}

	/**
	 * Checks if location services are enabled on user device
	 * @param context
	 * @return
	 */
	public static boolean isLocationEnabled(Context context) {
		int locationMode = 0;
		String locationProviders;

		// From KitKat on, a missing setting leaves locationMode at 0, which equals
		// LOCATION_MODE_OFF, so the result is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		}else{
			locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// Before KitKat, any non-empty list of allowed providers counts as enabled.
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	//	metoda provjerava da li je fused provider uopce ukljucen
	public static boolean isFusedProviderEnabled() {
		// Returns the value captured by the last checkForGoogleApi, or false before it has run.
		return fusedProviderEnabled;
	}
}
