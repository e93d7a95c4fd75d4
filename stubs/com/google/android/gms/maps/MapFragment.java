/*
 * Stand-in for MapFragment of the Google Maps Android API (com.google.android.gms.maps, play-services-maps).
 * The served versions lack MapFragment.getMap(), which the app calls, and their SupportMapFragment is
 * not the support-v4 Fragment the app uses; they also need the Play services app to show a map.
 * A plain stand-in (see GoogleMap): a framework android.app.Fragment that holds one GoogleMap and
 * shows its (empty) view.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /** The fragment's map; never null in the stand-in. */
    public final GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        map.destroyView();
        super.onDestroyView();
    }
}
