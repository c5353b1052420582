// Stand-in for the maps-utils DefaultClusterRenderer: each render puts every cluster, or each item
// of a cluster not drawn as one, on the map as a marker, through the overridable hooks.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    /** Each marker drawn, with the cluster or the item it shows. */
    private final Map<Marker, Object> markers = new HashMap<Marker, Object>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Any cluster of two or more items is drawn as one marker here; the library's default
        // needs at least four, its minimum cluster size.
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {}

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {}

    /**
     * Replaces every marker at once, without the library's animation or marker reuse.
     */
    public void render(Collection<Cluster<T>> clusters) {
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markers.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    markers.put(map.addMarker(options), item);
                }
            }
        }
    }

    public void clear() {
        for (Marker marker : markers.keySet()) marker.remove();
        markers.clear();
    }

    /** The cluster or item a marker of this renderer shows, or null. */
    public Object find(Marker marker) {
        return markers.get(marker);
    }
}
