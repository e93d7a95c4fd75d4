/*
 * Joins the string form of each array item with a delimiter between neighbours, so {1, 2, 3} and
 * ", " give "1, 2, 3".
 */
package com.brabetix.android.core.util;

public class ArrayUtil {
    public static String join(Object[] inputs, String delimiter) {
        StringBuffer sb = new StringBuffer();
        String d = "";
        for (Object item : inputs) {
            sb.append(d).append(item);
            // The first pass appends no delimiter; after it, every item is preceded by one.
            if (d.compareTo("") == 0) d = delimiter;
        }
        return sb.toString();
    }
}
