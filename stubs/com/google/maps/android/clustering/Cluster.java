// Stand-in for the maps-utils Cluster: a group of items drawn at one position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Cluster<T extends ClusterItem> {
    private final LatLng position;
    private final List<T> items = new ArrayList<T>();

    /**
     * A class with a public constructor here, whereas the real Cluster is an interface.
     */
    public Cluster(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getSize() {
        return items.size();
    }

    public Collection<T> getItems() {
        return items;
    }
}
