/*
 * Stand-in for GoogleMap of the Google Maps Android API (com.google.android.gms.maps, play-services-maps).
 * The served versions lack MapFragment.getMap(), which the app calls, and their SupportMapFragment is
 * not the support-v4 Fragment the app uses; they also need the Play services app to show a map.
 * A plain stand-in: no map is drawn. The map keeps the map type, markers, camera and listeners
 * that the app sets; camera updates take effect at once (animateCamera does not animate). Its view
 * (made by MapFragment/SupportMapFragment) is an empty frame: when it has been laid out the map
 * counts as loaded (OnMapLoadedCallback), and a tap on it is a map click at the camera target.
 * Markers are not drawn, so nothing calls the marker, info-window or info-window-adapter
 * listeners; they are only kept.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View view;
    private boolean loaded;

    GoogleMap() {
    }

    /** Makes the map's view; called by the map fragments. */
    View createView(Context context) {
        final View mapView = new FrameLayout(context);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(cameraPosition.target);
                }
            }
        });
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (view == mapView) {
                    loaded = true;
                    notifyLoaded();
                }
            }
        });
        view = mapView;
        loaded = false;
        return mapView;
    }

    /** Forgets the view when the fragment's view goes away. */
    void destroyView() {
        view = null;
        loaded = false;
    }

    private void notifyLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Stand-in only (no such call in the real API): the markers on the map now, for tests to read. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        cameraPosition = update.apply(cameraPosition, width, height);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The callback runs once, when the map has loaded (at once, posted, if it already has). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    notifyLoaded();
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }
}
