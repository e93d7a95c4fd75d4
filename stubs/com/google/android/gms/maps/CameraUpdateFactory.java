/*
 * Stand-in for CameraUpdateFactory of the Google Maps Android API (com.google.android.gms.maps, play-services-maps).
 * The served versions lack MapFragment.getMap(), which the app calls, and their SupportMapFragment is
 * not the support-v4 Fragment the app uses; they also need the Play services app to show a map.
 * A plain stand-in (see GoogleMap): makes the camera moves that the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, Float.NaN, null, 0);
    }

    /** Centres on latLng and keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(null, latLng, Float.NaN, null, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(null, latLng, zoom, null, 0);
    }

    /** Shows all of bounds, padding pixels away from the edges of the map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, Float.NaN, bounds, padding);
    }
}
