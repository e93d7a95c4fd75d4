package com.brabetix.android.helpers;

import android.app.Fragment;

import com.brabetix.android.core.entity.ZoomLevel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Google map helpers for the client screens.
 */
public class MapHelper {

	private static final float ZOOM_STREET = 16f;
	private static final float ZOOM_COUNTRY = 6f;
	private static final float ZOOM_EARTH = 1f;

	/**
	 * The MapFragment declared with the given id inside the host fragment's layout, which puts it
	 * in the host's child fragment manager.
	 */
	public static MapFragment getMapFragment(Fragment host, int id) {
		MapFragment map = (MapFragment) host.getChildFragmentManager().findFragmentById(id);
		if (map == null && host.getFragmentManager() != null) {
			map = (MapFragment) host.getFragmentManager().findFragmentById(id);
		}
		return map;
	}

	/**
	 * Clears the map, marks location when displayMarker is set, and centres the map on it: close
	 * up for zoom_current, a country for zoom_level_country, the whole earth for zoom_level_earth.
	 * With no known position (gpsIsNull) the location is only a default, so the earth is shown.
	 */
	public static void showLocation(GoogleMap map, LatLng location, boolean displayMarker, boolean gpsIsNull, ZoomLevel zoomLevel) {
		if (map == null || location == null) {
			return;
		}
		map.clear();
		if (displayMarker) {
			map.addMarker(new MarkerOptions().position(location));
		}

		float zoom;
		if (gpsIsNull || zoomLevel == ZoomLevel.zoom_level_earth) {
			zoom = ZOOM_EARTH;
		} else if (zoomLevel == ZoomLevel.zoom_level_country) {
			zoom = ZOOM_COUNTRY;
		} else {
			zoom = ZOOM_STREET;
		}
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
	}
}
