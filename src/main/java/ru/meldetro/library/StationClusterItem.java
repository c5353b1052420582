/*
 * Adapts a station's coordinates to the clustering ClusterItem interface. The LatLng is built once
 * in the constructor and the same object is returned on every getPosition call.
 */
package ru.meldetro.library;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A station on the map, as the clustering sees it: its position. The name MapActivity
 * passes is not read by anything.
 */
public class StationClusterItem implements ClusterItem {

    private final LatLng position;

    public StationClusterItem(double latitude, double longitude, String name) {
        this.position = new LatLng(latitude, longitude);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
