/*
 * Three zoom settings as plain enum constants, with no fields.
 */
package com.brabetix.android.core.entity;

public enum ZoomLevel {
    zoom_current, zoom_level_country, zoom_level_earth
}
