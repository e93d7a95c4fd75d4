/*
 * Converts between Date values, packed yyyymmdd integers and text in fixed ISO-like patterns or
 * device-locale formats, and measures the spans between instants. The packed-integer helpers
 * round-trip through getDate(Date) and getDate(int), so month and week boundaries are worked out
 * on a Calendar and packed again. The ISO parsers return the current time for missing input and
 * also for unparseable input, after reporting the ParseException to the application exception
 * handler; the locale-based parsers return null instead. Apart from formatters a caller supplies,
 * each method builds its own formatter and Calendar in the default time zone, so calls share no
 * state.
 */
package com.brabetix.android.core.util;

import android.content.Context;

import com.brabetix.android.core.controller.BrabetixApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
	/**
	 * Pattern with milliseconds and an RFC 822 offset such as +0200; formatting writes the default
	 * zone's offset.
	 */
	public final static String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Same pattern without milliseconds; parsing expects the offset without a colon, which
	 * fromServerISODateTime prepares.
	 */
	public final static String SERVER_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * No zone field: text formatted or parsed with this pattern is local wall-clock time in the
	 * formatter's zone.
	 */
	public final static String SERVER_DATETIME_FORMAT2 = "yyyy-MM-dd'T'HH:mm:ss";
	public final static String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Packs a date as year*10000 + month*100 + day, so 3 Feb 2014 gives 20140203; a null date
	 * packs today. Calendar.MONTH is zero-based, hence the +1.
	 */
	public static int getDate(Date datum) {
		Calendar c = Calendar.getInstance();
		if (datum != null)
			c.setTime(datum);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	public static Date getDate(int dbDate) {
		return getDateTime(dbDate, 0, 0);
	}

	/**
	 * Unpacks yyyymmdd: 20140203 splits into year 2014 and monthDay 203, then month 2 and day 3,
	 * and month - 1 converts to Calendar's zero-based months. Starting from epoch millis 0 means
	 * the seconds and milliseconds that set() leaves untouched do not carry the current time.
	 */
	public static Date getDateTime(int dbDate, int hours, int minutes) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(0);
		int year = dbDate / 10000;
		int monthDay = dbDate % 10000;
		int month = monthDay / 100;
		int day = monthDay % 100;
		c.set(year, month - 1, day, hours, minutes);
		return c.getTime();
	}

	public static Date getDateTime() {
		return new Date(System.currentTimeMillis());
	}

	/**
	 * Midnight at the start of d's day in the default zone; the cleared fields resolve to zero.
	 */
	public static Date getDayStart(Date d) {
		Calendar cal = Calendar.getInstance(); // creates calendar
		cal.setTime(d); // sets calendar time/date
		cal.set(Calendar.HOUR_OF_DAY, 0); // sets hour of day to 0
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		return cal.getTime();
	}

	/**
	 * Last millisecond of d's day, 23:59:59.999, which pairs with getDayStart as an inclusive
	 * upper bound.
	 */
	public static Date getDayEnd(Date d) {
		Calendar cal = Calendar.getInstance(); // creates calendar
		cal.setTime(d); // sets calendar time/date
		cal.set(Calendar.HOUR_OF_DAY, 23); // sets hour of day to 23
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal.getTime();
	}

	/**
	 * Pobirti date u ISO formatu
	 *
	 * @return ex. 2014-02-03
	 */
	public static String toISODate(Date d) {
		if (d == null) {
			d = new Date(System.currentTimeMillis());
		}

		// Locale.US keeps the digits ASCII whatever the device language is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return sdf.format(d);
	}

	/**
	 * prela d String u datum
	 *
	 * @param d
	 *            String (2014-02-03)
	 * @return {@link Date} ili, ako dodje error, DateTime.Now i
	 *         dojavljuje na ExceptionHandler. Kod unosa samo datuma, vrijeme
	 *         none
	 */
	public static Date fromISODate(String d) {
		Date date = null;

		// bez vremena
		if (d == null) {
			date = new Date(System.currentTimeMillis());
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			try {
				// parse(String) reads from the start and ignores trailing text, so
				// "2014-02-03T10:00" also yields local midnight of 3 Feb.
				date = sdf.parse(d);
			} catch (ParseException e) {
				// The failure is reported, but the caller still gets the current time, so a bad
				// string cannot be told apart from "now" by the result.
				BrabetixApplication.getExceptionHandler().handle(e);

				date = new Date(System.currentTimeMillis());
			}
		}

		return date;
	}

	/**
	 * Pobirti date u ISO formatu
	 *
	 * @return ex. 2014-04-16T11:45:14.327+0200
	 */
	public static String toISODateTime(Date d) {

		if (d == null) {
			d = new Date(System.currentTimeMillis());
		}

		// Writes the default zone's offset, e.g. 2014-04-16T11:45:14.327+0200 on a device two
		// hours east of UTC.
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
		return sdf.format(d);
	}

	/**
	 * Pobirti date u ISO formatu
	 *
	 * @return ex. 2014-04-16T11:45:14
	 */
	public static String toServerDateTime2(Date d) {
		if (d == null) {
			d = new Date(System.currentTimeMillis());
		}

		// Drops the zone and the milliseconds, so the text carries local wall-clock time only.
		SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATETIME_FORMAT2, Locale.US);
		return sdf.format(d);
	}

	public static String toISODateTime(Date d, SimpleDateFormat sdf) {

		if (d == null) {
			d = new Date(System.currentTimeMillis());
		}

		// A supplied formatter lets the caller pick the pattern and zone and reuse one instance;
		// null falls back to DATETIME_FORMAT.
		if (sdf == null) {
			sdf = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);

		}
		return sdf.format(d);
	}

	/**
	 * prela d String u datum
	 *
	 * @return {@link Date} ili, ako dodje error, DateTime.Now i dojavljuje na
	 *         ExceptionHandler
	 */

	public static Date fromISODateTime(String d) {
		Date date = null;

		if (d == null) {
			date = new Date(System.currentTimeMillis());
		} else {
			// Input must carry milliseconds and a colon-free numeric offset, the shape
			// toISODateTime writes, so the two round-trip.
			SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);

			try {
				date = sdf.parse(d);
			} catch (ParseException e) {
				BrabetixApplication.getExceptionHandler().handle(e);
				date = new Date(System.currentTimeMillis());
			}
		}

		return date;
	}

	public static Date fromISODateTime(String d, SimpleDateFormat sdf) {
		Date date = null;

		if (d == null) {
			date = new Date(System.currentTimeMillis());
		} else {
			// Null falls back to DATETIME_FORMAT in the default zone; failure is handled as in the
			// one-argument version.
			if (sdf == null) {
				sdf = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
			}
			try {
				date = sdf.parse(d);
			} catch (ParseException e) {
				BrabetixApplication.getExceptionHandler().handle(e);
				date = new Date(System.currentTimeMillis());
			}
		}

		return date;
	}

	public static Date fromServerISODateTime2(String d) {
		Date date = null;

		if (d == null) {
			date = new Date(System.currentTimeMillis());
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATETIME_FORMAT2, Locale.US);
			// Every 'Z' is removed and the pattern has no zone, so "2014-04-16T11:45:14Z" is read
			// as 11:45:14 in the device zone; trailing fractional seconds end the prefix parse and
			// are ignored.
			d = d.replace("Z", "");

			try {
				date = sdf.parse(d);
			} catch (ParseException e) {
				BrabetixApplication.getExceptionHandler().handle(e);
				date = new Date(System.currentTimeMillis());
			}
		}

		return date;
	}

	public static Date fromServerISODateTime(String d, SimpleDateFormat sdf) {
		Date date = null;

		if (d == null) {
			date = new Date(System.currentTimeMillis());
		} else {
			if (sdf == null) {
				sdf = new SimpleDateFormat(SERVER_DATETIME_FORMAT, Locale.US);

				// Only this default formatter gets the UTC zone; a supplied formatter keeps its
				// own.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			}

			// A trailing 'Z' becomes an explicit +00:00 offset, so the colon removal below and the
			// Z pattern treat it like any other offset.
			d = d.replace("Z", "+00:00");

			// drops the colon of the zone offset so the "Z" pattern can parse it
			if (d.length() >= 25) {
				try {
					// Cuts the character at index 22, which is the colon only when the offset
					// starts at index 19: "2014-04-16T11:45:14+02:00" (25 characters) becomes
					// "2014-04-16T11:45:14+0200". With fractional seconds a digit sits at index 22
					// instead, so this path expects whole-second timestamps.
					d = d.substring(0, 22) + d.substring(23);
				} catch (IndexOutOfBoundsException e) {
					BrabetixApplication.getExceptionHandler().handle(e);
				}
			}

			try {
				date = sdf.parse(d);

			} catch (ParseException e) {
				BrabetixApplication.getExceptionHandler().handle(e);
				date = new Date(System.currentTimeMillis());
			}
		}

		return date;
	}

	public static Date fromServerISODateTime2(String d, SimpleDateFormat sdf) {
		Date date = null;

		// Unlike the other parsers, any input StringUtil.isNullOrEmpty accepts returns the current
		// time directly, without reaching the exception handler.
		if (StringUtil.isNullOrEmpty(d)) {
			date = new Date(System.currentTimeMillis());
		} else {
			if (sdf == null) {
				sdf = new SimpleDateFormat(SERVER_DATETIME_FORMAT2, Locale.US);
			}

			// As in the one-argument version, 'Z' is stripped and the time is read in the
			// formatter's zone, which for the default formatter is the device zone.
			d = d.replace("Z", "");

			try {
				date = sdf.parse(d);
			} catch (ParseException e) {
				BrabetixApplication.getExceptionHandler().handle(e);
				date = new Date(System.currentTimeMillis());
			}
		}

		return date;
	}

	/**
	 * Funkcija vraca broj dana razdvojen izmedju ta dva datuma
	 *
	 * @param startDate
	 *            pocetni datum
	 * @param endDate
	 *            zavrsni datum
	 * @return broj dana medj datumima
	 */
	public static long daysBetween(Date startDate, Date endDate) {
		// raw result
		long diff = endDate.getTime() - startDate.getTime();

		// ako je negativno, vise puta morgao pomnoziti sa -1
		if (diff < 0)
			diff *= -1;

		// 1000     = seconds,
		// 60       = minutes,
		// 60       = hours,
		// 24       = days

		long sec = 1000;
		long min = sec * 60;
		long hour = min * 60;
		long days = hour * 24;

		// Floor division by 86,400,000 counts whole elapsed 24-hour spans, not calendar days:
		// 23:00 to 01:00 the next day gives 0, and 36 hours gives 1. Argument order does not
		// matter because the sign was dropped.
		diff /= days;

		return diff;
	}

	/**
	 * Funkcija vraca broj sati razdvojen izmedju ta dva datuma
	 *
	 * @param startTime
	 *            pocetni datum
	 * @param endTime
	 *            zavrsni datum
	 * @return broj sati medj datumima
	 */
	public static long hoursBetween(Date startTime, Date endTime) {
		// Null dates throw NullPointerException from getTime(); the long overload does the
		// arithmetic.
		return hoursBetween(startTime.getTime(), endTime.getTime());
	}

	public static long minutesBetween(Date startTime, Date endTime, long deductHours) {
		// deductHours is passed through unchanged to the long overload.
		return minutesBetween(startTime.getTime(), endTime.getTime(), deductHours);
	}

	public static long hoursBetween(long startTime, long endTime) {
		// raw result
		long diff = endTime - startTime;

		// ako je negativno, vise puta morgao pomnoziti sa -1
		if (diff < 0)
			diff *= -1;

		// 1000     = seconds,
		// 60       = minutes,
		// 60       = hours,

		long sec = 1000;
		long min = sec * 60;
		long hour = min * 60;

		// Whole hours only: 5,399,999 ms, just under 1.5 hours, gives 1.
		diff /= hour;

		return diff;
	}

	public static long minutesBetween(long startTime, long endTime, long deductHours) {
		// raw result
		long diff = endTime - startTime;

		// ako je negativno, vise puta morgao pomnoziti sa -1
		if (diff < 0)
			diff *= -1;

		// Taking off whole hours first leaves the minute remainder: 2 h 30 min is 9,000,000 ms,
		// deductHours 2 leaves 1,800,000, which gives 30. If deductHours exceeds the span, the
		// result goes negative.
		diff = diff - 3600000 * deductHours;

		// 1000     = seconds,
		// 60       = minutes,

		long sec = 1000;
		long min = sec * 60;

		diff /= min;

		return diff;
	}

	/**
	 * Funkcija vraca da li se datumi odnose na istu sedmicu
	 *
	 * @param startDate
	 *            pocetni datum
	 * @param endDate
	 *            zavrsni datum
	 * @return true ako se datumi nalaze u istom tjednu
	 */
	public static boolean isSameWeek(Date startDate, Date endDate) {
		// Nulls never match. WEEK_OF_YEAR follows the default locale's first day of week and
		// minimal days, so the same two dates can share a week on one device and not on another.
		if (startDate == null || endDate == null)
			return false;

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(startDate);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(endDate);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Funkcija vraca da li se datumi odnose na isti mjesec
	 *
	 * @param startDate
	 *            pocetni datum
	 * @param endDate
	 *            zavrsni datum
	 * @return true ako se datumi nalaze u istom mjesecu
	 */
	public static boolean isSameMonth(Date startDate, Date endDate) {
		// Nulls never match; the year is compared too, so June 2013 and June 2014 differ.
		if (startDate == null || endDate == null)
			return false;

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(startDate);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(endDate);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
	}

	public static boolean isSameDay(Date startDate, Date endDate) {
		if (startDate == null || endDate == null)
			return false;

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(startDate);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(endDate);
		// DAY_OF_YEAR together with YEAR identifies the local calendar day, so 23:59 and 00:01 on
		// adjacent days differ although only two minutes apart.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Round-trips through a Date: 20140216 becomes 20140201. Null stays null.
	 */
	public static Integer getFirstDayOfMonth(Integer datum) {
		if (datum == null)
			return null;

		Calendar c = Calendar.getInstance();

		c.setTime(getDate(datum));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return getDate(c.getTime());
	}

	public static Integer getLastDayOfMonth(Integer datum) {
		if (datum == null)
			return null;

		Calendar c = Calendar.getInstance();

		c.setTime(getDate(datum));
		c.set(Calendar.DAY_OF_MONTH, 1);
		// The result is the first day of the following month: 20140216 gives 20140301, and
		// December rolls into January of the next year.
		c.add(Calendar.MONTH, 1);
		return getDate(c.getTime());
	}

	public static Integer getFirstDayOfWeek(Integer datum) {
		if (datum == null)
			return null;

		Calendar c = Calendar.getInstance();

		c.setTime(getDate(datum));
		// 1 is Calendar.SUNDAY, and the Sunday chosen lies in the same week as the default locale
		// defines it: with a Sunday-first locale 20140212 (a Wednesday) gives 20140209, with a
		// Monday-first locale 20140216.
		c.set(Calendar.DAY_OF_WEEK, 1);
		return getDate(c.getTime());
	}

	public static Integer getLastDayOfWeek(Integer datum) {
		if (datum == null)
			return null;

		Calendar c = Calendar.getInstance();

		c.setTime(getDate(datum));
		// 7 is Calendar.SATURDAY, and one more day is then added, so with a Sunday-first locale
		// 20140212 goes to Saturday the 15th and returns 20140216.
		c.set(Calendar.DAY_OF_WEEK, 7);
		c.add(Calendar.DAY_OF_WEEK, 1);
		return getDate(c.getTime());
	}

	public static Integer getNextday(Integer datum) {
		if (datum == null)
			return null;

		Calendar c = Calendar.getInstance();

		c.setTime(getDate(datum));
		// add() carries into month and year: 20140228 gives 20140301.
		c.add(Calendar.DAY_OF_MONTH, 1);
		return getDate(c.getTime());
	}

	public static String formatDateTimeWithTime(Date d, Context c) {

		java.text.DateFormat formatDate = android.text.format.DateFormat.getMediumDateFormat(c);
		java.text.DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(c);

		Calendar cal = Calendar.getInstance();

		// Midnight today in the default zone, built from today's year, month and day.
		Date todayStart = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTime();

		// Dates before today show the medium date plus the time; today's and future dates show
		// only the time, both following the device's date and 12/24-hour settings.
		if (d.before(todayStart)) {

			return formatDate.format(d) + ", " + formatTime.format(d);

		} else {
			return formatTime.format(d);
		}

	}

	public static long getHours(long milisec) {

		// Whole hours, truncated toward zero: 5,400,000 ms gives 1.
		return milisec / (1000 * 60 * 60);

	}

	public static long getMinutes(long milisec, int hoursToRemove, boolean showZero) {

		// Minutes left after taking off hoursToRemove whole hours. The hour product is int
		// arithmetic, so hoursToRemove must stay below 597 to avoid wrapping.
		long minute = (milisec - (1000 * 60 * 60) * hoursToRemove) / (1000 * 60);

		// With showZero false, a span under one minute with no hours taken off reports 1 instead
		// of 0, so 30,000 ms gives 1.
		if (!showZero && hoursToRemove == 0 && minute == 0) {
			minute = 1;
		}
		return minute;

	}

	public static long getSeconds(long milisec, int hoursToRemove, int minutesToRemove, boolean showZero) {

		// Seconds left after taking off hours and minutes; the minute product is also int
		// arithmetic, so minutesToRemove must stay below 35,792.
		long second = (milisec - (1000 * 60 * 60) * hoursToRemove - (1000 * 60) * minutesToRemove) / (1000);

		// Same rule: a sub-second span with nothing taken off reports 1 when showZero is false.
		if (!showZero && hoursToRemove == 0 && minutesToRemove == 0 && second == 0) {
			second = 1;
		}
		return second;

	}

	public static String getSystemDateFromDate(Date d) {
		// Default-locale short date style, so the text varies with the device language.
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(d);
	}

	public static String getSystemTimeFromDate(Date d) {
		return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(d);
	}

	public static String getSystemFullDateFromDate(Date d) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(d);
	}

	public static Date getTimeFromString(String s) {

		java.text.DateFormat df = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		Date date = null;

		try {
			// Parses the default locale's short time style; the date fields default to the epoch
			// date.
			date = df.parse(s);
		} catch (ParseException e) {
			// Unlike the ISO parsers, failure is only printed and null is returned.
			e.printStackTrace();
		}

		return date;
	}

	public static Date getDateFromString(String s) {

		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		Date date = null;

		try {
			date = df.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	public static Date getUTCDateFromString(String s) {

		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);

		// Same parse, but read as midnight UTC, so the instant differs from getDateFromString by
		// the device's zone offset.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;

		try {
			date = df.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	public static int getDayOfMonthDayFromDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		// 1 to 31, in the default zone.
		return c.get(Calendar.DAY_OF_MONTH);

	}

	public static String getStringFormatedDateFromString(String date, String sdfFormat) {

		// Input must match the device's short date style; sdfFormat is then applied with the
		// application locale, converting one display format into another.
		Date ddd = getDateFromString(date);
		SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat, BrabetixApplication.getLocale());

		// A date that does not parse gives null, as getDateFromString does.
		return ddd == null ? null : sdf.format(ddd);
	}

	public static String getStringFormatedDateFromDate(Date date, String sdfFormat) {
		// The application locale supplies month and weekday names for the caller's pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat, BrabetixApplication.getLocale());

		return sdf.format(date);
	}
}
