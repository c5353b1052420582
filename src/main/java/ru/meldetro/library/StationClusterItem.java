package ru.meldetro.library;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A station on the map, as the clustering sees it: its position (a()) and name.
 */
public class StationClusterItem implements ClusterItem {

    private final LatLng position;
    private final String name;

    public StationClusterItem(double latitude, double longitude, String name) {
        this.position = new LatLng(latitude, longitude);
        this.name = name;
    }

    @Override
    public LatLng a() {
        return position;
    }
}
