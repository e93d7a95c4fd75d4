/*
 * Turns dates, numbers and strings into display text, and parses user text back into numbers. The
 * date methods share one rule: a date before a cut-off shows as a date, and anything at or after
 * it shows only as a time. The cut-off is midnight at the start of the current day, or a limit the
 * caller passes. Several of them lazily fill and then reuse static formatter fields on
 * DateFormats, so the format built from the first Context passed stays in use for later calls. The
 * parsing methods do not throw on unparseable text; they fall back to 0.
 */
package com.brabetix.android.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import com.brabetix.android.common.Application;
import com.brabetix.android.core.util.DateFormats;
import com.brabetix.android.core.util.StringUtil;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class StringHelper {

    /**
     * Builds the medium date format from the Context only while the shared field is null. Later
     * calls reuse it and ignore their own Context.
     */
    public static String formatDate(Date date, Context context) {
        if (DateFormats.systemDateMediumFormat == null)
            DateFormats.systemDateMediumFormat = DateFormat.getMediumDateFormat(context);

        return DateFormats.systemDateMediumFormat.format(date);
    }

    /**
     * Same lazy caching as formatDate, but for the user's time format in a separate shared field.
     */
    public static String formatTime(Date date, Context context) {
        if (DateFormats.systemTimeFormat == null)
            DateFormats.systemTimeFormat = DateFormat.getTimeFormat(context);

        return DateFormats.systemTimeFormat.format(date);
    }

    public static String formatDateTime2(Date date){
        SimpleDateFormat df;
        String result;

        Calendar cal = Calendar.getInstance();
        // Building a calendar from only year, month and day gives midnight at the start of the
        // current day in the default time zone. Any earlier instant counts as a past day.
        Date today = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTime();
        // Past days get weekday name, month name, day and year. Dates from today onward, including
        // future ones, get hour, minutes and AM/PM.
        if(date.before(today)) {
            df = new SimpleDateFormat("EEEE, MMMM d, y");
            result = df.format(date);
        } else {
            df = new SimpleDateFormat("h:mm a");
            result = df.format(date);
        }

        return result;
    }

    /**
     * Same two patterns as the no-limit overload, but the caller chooses the cut-off instead of
     * today's midnight.
     */
    public static String formatDateTime2(Date date, Date limitDate){
        SimpleDateFormat df;
        String result;

        if(date.before(limitDate)) {
            df = new SimpleDateFormat("EEEE, MMMM d, y");
            result = df.format(date);
        } else {
            df = new SimpleDateFormat("h:mm a");
            result = df.format(date);
        }

        return result;
    }

    /**
     * Picks between the cached Android date and time formats using the same today's-midnight
     * cut-off.
     */
    public static String formatDateTime(Date date, Context context){
        String result;

        Calendar cal = Calendar.getInstance();
        Date today = new GregorianCalendar(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE)).getTime();

        if(date.before(today))
            result = formatDate(date, context);
        else
            result = formatTime(date, context);

        return result;
    }

    /**
     * Like formatDateTime, but past days use the short numeric date format, which is lazily cached
     * in its own shared field.
     */
    public static String formatDateTimeShort(Date date, Context context){
        String result;

        Calendar cal = Calendar.getInstance();
        Date today = new GregorianCalendar(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE)).getTime();

        if(date.before(today)) {
            if (DateFormats.systemDateShortFormat == null)
                DateFormats.systemDateShortFormat = DateFormat.getDateFormat(context);

            result = DateFormats.systemDateShortFormat.format(date);
        }
        else
            result = formatTime(date, context);

        return result;
    }

    /**
     * Uses the JVM default-locale formats rather than the Android user settings, so no Context is
     * needed.
     */
    public static String formatDateTime(Date date, Date limitDate){
        if(date.before(limitDate))
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date);
        else
            return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
    }

    public static String formatDateTimeWithTime(Date date, Context context){
        // Builds fresh formatters on every call instead of using the shared cached ones.
        java.text.DateFormat formatDate = DateFormat.getMediumDateFormat(context);
        java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);

        Calendar cal = Calendar.getInstance();
        Date today = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTime();

        // A past day shows as the date and time joined by ", ". Today or later shows the time
        // alone.
        if(date.before(today))
            return formatDate.format(date) + ", " + formatTime.format(date);
        else
            return formatTime.format(date);
    }

    public static String formatCurrency(double amount){
        // The pattern is read from the app config on every call, so a config change takes effect
        // on the next format.
        DecimalFormat myFormatter = new DecimalFormat(Application.getAppConfig().getCurrencyFormat());
        String output = myFormatter.format(amount);
        return output;

    }

    public static String formatDiscount(double value){
        // The default-locale NumberFormat keeps up to three fraction digits and adds grouping.
        // With zero minimum fraction digits, 10.0 gives "10" and 12.5 gives "12.5".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(0);
        return nf.format(value);
    }

    public static double parseDouble(String text){
        double result = 0;

        // Null or empty text yields 0 without any parse attempt.
        if(!StringUtil.isNullOrEmpty(text)){
            try{
                result = Double.parseDouble(text);
            }
            catch (NumberFormatException e){
                // Fallback for text such as "1,234.5" in a US-style locale, which
                // Double.parseDouble rejects and the locale parser reads as 1234.5. The locale
                // parser stops at the first character it cannot use.
                NumberFormat nf = NumberFormat.getInstance();
                try{
                    result = nf.parse(text).doubleValue();
                }
                catch (ParseException ex){
                    ex.printStackTrace();
                    result = 0;
                }

            }
        }

        return result;
    }

    public static int parseInt(String text){
        int result = 0;
        try{
            // Null and non-numeric text both end in NumberFormatException here, so both return 0.
            // So does a value outside int range.
            result = Integer.parseInt(text);
        }
        catch (NumberFormatException e){
            //do nothing, return 0
        }

        return result;
    }

    public static int parseIntWithSeperators(String text){
        int result = 0;

        if(text!=null){
            NumberFormat format = NumberFormat.getInstance();

            try{
                // The locale parser accepts grouping separators, so "1,234" gives 1234 in a
                // US-style locale. intValue drops any fraction, so "12.7" gives 12.
                result = format.parse(text).intValue();
            }
            catch(ParseException e){
                // do nothing means it is 0
            }
        }

        return result;
    }

    public static String roundToString(double unrounded, int precision, int roundingMode)
    {
        // BigDecimal(double) keeps the exact binary value of the double. setScale then rounds it
        // with the given mode, for example 1.25 at scale 1 with half-up gives 1.3.
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, roundingMode);
        // toPlainString never uses exponent notation, so large or tiny values stay as plain
        // digits.
        return rounded.toPlainString();
    }

    /**
     * Repeats text count times, for example ("ab", 3) gives "ababab". A count of zero or less
     * gives "".
     */
    public static String getPadding(String text, int count){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < count; i++){
            sb.append(text);
        }

        return sb.toString();
    }

    public static String padRight(String text, int width){
        // The pattern becomes "%1$-N.Ns", which left-justifies to N characters and cuts longer
        // text to N. For example width 5 turns "abc" into "abc  " and "abcdefg" into "abcde".
        return String.format("%1$-" + width + "." + width + "s", text);
    }

    public static String padLeft(String text, int width){
        // Same width and cut as padRight, but right-justified, so "abc" at width 5 becomes "
        // abc".
        return String.format("%1$" + width + "." + width + "s", text);
    }

    public static void replace(String target, String replacement, StringBuilder builder) {
        for (;;){
            // Each pass searches again from the start of the builder, so text formed by a
            // replacement is itself checked for target.
            int indexOfTarget = builder.indexOf(target);
            if (indexOfTarget < 0){ //replace until there are no occurrences of target
                return;
            }

            builder.replace(indexOfTarget, indexOfTarget + target.length(), replacement);
        }
    }

    /**
     * Every kept piece is preceded by the delimiter, so a non-empty result always starts with it.
     * For example (",", true, "a", "b") gives ",a,b".
     */
    public static String concatString(String delimiter, boolean repeat, String... input){
        StringBuilder sb = new StringBuilder();
        for(String s : input){
            if(s!=null){
                if(!repeat){
                    // The duplicate check is a substring search over everything built so far. So
                    // with repeat off, "a" is skipped after "ab", and an empty string is always
                    // skipped.
                    if(sb.indexOf(s)<0)
                        sb.append(delimiter).append(s);
                }
                else
                    sb.append(delimiter).append(s);
            }

        }

        return sb.toString();
    }

    public static String ltrim(String text){
        int i = 0;
        // Strips leading whitespace, including line breaks, and NUL characters.
        while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == Character.MIN_VALUE)) {
            i++;
        }
        return text.substring(i);
    }

    public static String rtrim(String text){
        int i = text.length()-1;
        // Strips trailing whitespace and NUL characters but stops at '\r' or '\n', so line endings
        // survive. For example "ab \n " becomes "ab \n".
        while (i >= 0 && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == Character.MIN_VALUE) && text.charAt(i)!='\r' && text.charAt(i)!='\n') {
            i--;
        }
        return text.substring(0,i+1);
    }

    public static boolean isStringUrl(String urlString) {
        boolean result = false;

        if(!StringUtil.isNullOrEmpty(urlString))
        {
            try {
                new URL(urlString);
                result = true;
            } catch (MalformedURLException e) {
                //nothing to do
            }
        }

        return result;
    }

    public static boolean isStringDouble(String text){
        boolean result = false;

        try{
            // Double.parseDouble trims surrounding whitespace and accepts forms like "1e3", "NaN"
            // and "Infinity", so all of these count as doubles.
            Double.parseDouble(text);
            result = true;
        }
        catch (NumberFormatException e){
            result =  false;
        }

        return result;
    }

    public static boolean isStringInteger(String text){
        boolean result = false;

        try{
            // Integer.parseInt does not trim. So " 5" is false, "+5" is true, and any value beyond
            // int range is false.
            Integer.parseInt(text);
            result = true;
        }
        catch (NumberFormatException e){
            result =  false;
        }

        return result;
    }
}
