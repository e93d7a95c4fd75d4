/*
 * Stand-in for CameraUpdate of the Google Maps Android API (com.google.android.gms.maps, play-services-maps).
 * The served versions lack MapFragment.getMap(), which the app calls, and their SupportMapFragment is
 * not the support-v4 Fragment the app uses; they also need the Play services app to show a map.
 * A plain stand-in (see GoogleMap): a move of the map camera, made by CameraUpdateFactory and
 * applied by GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Pixels of a 256-pixel world tile at zoom 0; each zoom level doubles it. */
    private static final double TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** Any of position, target, bounds may be null; a NaN zoom keeps the current zoom. */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, for a map view of width x height pixels. Bounds put their
     * centre in the middle at the largest zoom that keeps them inside the view less the padding
     * (the current zoom while the view has no size yet).
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            float newZoom = current.zoom;
            int w = width - 2 * padding;
            int h = height - 2 * padding;
            if (w > 0 && h > 0) {
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                double fit = Math.min(zoomToFit(w, lngSpan), zoomToFit(h, latSpan));
                newZoom = (float) Math.max(0, Math.min(MAX_ZOOM, fit));
            }
            return new CameraPosition(centre, newZoom, current.bearing);
        }
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.bearing);
    }

    private static double zoomToFit(int pixels, double degrees) {
        if (degrees <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(pixels * 360 / (TILE_SIZE * degrees)) / Math.log(2);
    }
}
