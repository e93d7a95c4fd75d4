/*
 * Thin wrappers over java.util.UUID: parse throws IllegalArgumentException on malformed text, and
 * create and newId both return random version-4 UUIDs.
 */
package com.brabetix.android.core.util;

import java.util.UUID;

public class GuidUtil {
    public static UUID parse(String input) {
        return UUID.fromString(input);
    }

    public static String UUIDString(UUID input) {
        return input.toString();
    }

    public static UUID create() {
        return UUID.randomUUID();
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
