/*
 * Builds and hands out date and time formatters for one locale. The constructor checks the locale,
 * then starts a background task that creates the formatters and stores them in instance fields.
 * Getters may be called before that task finishes, so each one returns a freshly built equivalent
 * while its field is still null. reinitialize repeats the build with the stored locale.
 */
package com.brabetix.android.core.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.brabetix.android.core.controller.BrabetixApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormats {

	private DateFormat defaultDateFormat;

	public static DateFormat systemDateMediumFormat;
	public static DateFormat systemDateShortFormat;
	public static DateFormat systemTimeFormat;

	@SuppressLint("NewApi")
	public DateFormats(Locale locale) {

		// Checked first so the background task receives the locale that passed the language test.
		setmLocale(locale);

		SetDatesAsync task = new SetDatesAsync();
		// AsyncTask.execute must be called on the main thread, so this constructor must run there.
		task.execute(getmLocale());
	}

	// Builds all date formats for the given locale off the main thread
	private class SetDatesAsync extends AsyncTask<Locale, Void, Void> {

		@Override
		protected Void doInBackground(Locale... params) {

			// Read at build time; the chosen time pattern stays fixed until the task runs again.
			boolean is24format = android.text.format.DateFormat.is24HourFormat(BrabetixApplication
					.getInstance());

			// Without a locale, the patterns use the default locale of the JVM.
			if (params[0] == null) {

				sdfDF = new SimpleDateFormat("yyyy-MM-dd");
				sdfDTF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

				sdfDFS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

				longDateFormat = new SimpleDateFormat("EEEE, MMMM d, y");

				if (is24format) {
					timeFormat = new SimpleDateFormat("HH:mm");
					time24Format = new SimpleDateFormat("H:mm");
				} else {
					timeFormat = new SimpleDateFormat("h:mm a");
					time24Format = new SimpleDateFormat("H:mm");
				}
				defaultDateFormat = android.text.format.DateFormat
						.getDateFormat(BrabetixApplication.getInstance());
			} else {

				sdfDF = new SimpleDateFormat("yyyy-MM-dd", params[0]);
				sdfDTF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
						params[0]);
				sdfDFS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
						params[0]);
				longDateFormat = new SimpleDateFormat("EEEE, MMMM d, y",
						params[0]);

				if (is24format) {
					timeFormat = new SimpleDateFormat("HH:mm", params[0]);
					time24Format = new SimpleDateFormat("H:mm", params[0]);
				} else {
					timeFormat = new SimpleDateFormat("h:mm a", params[0]);
					time24Format = new SimpleDateFormat("H:mm", params[0]);
				}
				defaultDateFormat = android.text.format.DateFormat
						.getDateFormat(BrabetixApplication.getInstance());

			}

			return null;
		}

	}

	private Locale mLocale = null;

	public Locale getmLocale() {
		return mLocale;
	}

	/**
	 * Keeps the given locale only when some available locale shares its language; for example, a
	 * locale whose language no available locale has is replaced by Locale.getDefault().
	 */
	public void setmLocale(Locale mLocale) {
		this.mLocale = mLocale;
		Locale[] aLocale = Locale.getAvailableLocales();
		boolean hasLocale = false;
		for (int i = 0; i < aLocale.length; i++) {

			if (aLocale[i].getLanguage().equals(mLocale.getLanguage())) {

				hasLocale = true;
			}
		}

		if (hasLocale == false) {

			this.mLocale = Locale.getDefault();

		}

	}

	/**
	 * Starts a new build with the stored locale; until it completes, getters return the formatters
	 * from the previous build.
	 */
	public void reinitialize() {

		SetDatesAsync task = new SetDatesAsync();
		task.execute(getmLocale());
	}

	// YYYY's nisu isti kao y

	private SimpleDateFormat sdfDF = null;

	private SimpleDateFormat sdfDTF = null;

	public SimpleDateFormat getSdfDTF() {

		// Until the task sets the field, every call builds a new formatter, so callers get no
		// shared instance.
		if (this.sdfDTF == null && mLocale == null)
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		else if (this.sdfDTF == null && mLocale != null)
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
					mLocale);

		return this.sdfDTF;
	}

	private SimpleDateFormat sdfDFS = null;

	private SimpleDateFormat longDateFormat = null;

	public SimpleDateFormat getSdf1() {

		if (this.longDateFormat == null && mLocale == null)
			return new SimpleDateFormat("EEEE, MMMM d, y");
		else if (this.longDateFormat == null && mLocale != null)
			return new SimpleDateFormat("EEEE, MMMM d, y",
					mLocale);

		return longDateFormat;
	}

	public void setSdf1(SimpleDateFormat sdf1) {

		this.longDateFormat = sdf1;

	}

	private SimpleDateFormat timeFormat = null;
	private SimpleDateFormat time24Format = null;

	public SimpleDateFormat getSdf2() {

		// The fallback follows the current 24-hour setting, but a built timeFormat keeps the
		// setting read when the task last ran.
		boolean is24format = android.text.format.DateFormat.is24HourFormat(BrabetixApplication
				.getInstance());

		if (is24format) {
			if (timeFormat == null && mLocale == null)
				return new SimpleDateFormat("HH:mm");
			else if (timeFormat == null && mLocale != null)
				return new SimpleDateFormat("HH:mm", mLocale);
		} else {
			if (timeFormat == null && mLocale == null)
				return new SimpleDateFormat("h:mm a");
			else if (timeFormat == null && mLocale != null)
				return new SimpleDateFormat("h:mm a", mLocale);
		}
		return timeFormat;

	}

	public DateFormat getDf1() {

		// Falls back to the system date format for the application context.
		if (defaultDateFormat == null) {
			return android.text.format.DateFormat.getDateFormat(BrabetixApplication
					.getInstance());
		}
		return defaultDateFormat;
	}

}
