package com.brabetix.android.core.util;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static boolean isNullOrEmpty(String input) {
        return input == null || input.length() == 0;
    }

    /**
     * null gives "".
     */
    public static String safeString(String input) {
        return input == null ? "" : input;
    }

    /**
     * Doubles every ' so the text can stand inside an SQL string literal.
     */
    public static String sqlEscapeString(String input) {
        return input == null ? null : input.replace("'", "''");
    }

    /**
     * -1 for null or text that is not a whole number.
     */
    public static int parseInt(String input) {
        if (isNullOrEmpty(input)) {
            return -1;
        }
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Latitude of a "lat;lng" position, 0 when there is none.
     */
    public static double getLatitude(String gps) {
        return getCoordinate(gps, 0);
    }

    /**
     * Longitude of a "lat;lng" position, 0 when there is none.
     */
    public static double getLongitude(String gps) {
        return getCoordinate(gps, 1);
    }

    private static double getCoordinate(String gps, int index) {
        if (isNullOrEmpty(gps)) {
            return 0;
        }
        String[] parts = gps.split(";");
        if (parts.length <= index) {
            return 0;
        }
        try {
            double value = Double.parseDouble(parts[index].trim());
            return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean checkIfValidEmail(String email) {
        return !isNullOrEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * "?,?,?" with one placeholder per element.
     */
    public static String makePlaceholders(String[] items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
