// Stand-in for the maps-utils distance-based clustering algorithm. Each item not yet taken
// starts a cluster of the untaken items in a 100 px square around it at the zoom, found through
// PointQuadTree on a Mercator world of 0..1.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> {
    public static final int MAX_DISTANCE_AT_ZOOM = 100;

    private final List<QuadItem<T>> items = new ArrayList<QuadItem<T>>();
    private final PointQuadTree<QuadItem<T>> tree = new PointQuadTree<QuadItem<T>>(0, 1, 0, 1);

    public void addItems(Collection<T> newItems) {
        for (T item : newItems) {
            QuadItem<T> quadItem = new QuadItem<T>(item);
            items.add(quadItem);
            tree.add(quadItem);
        }
    }

    public void clearItems() {
        items.clear();
        tree.clear();
    }

    public List<Cluster<T>> getClusters(double zoom) {
        double half = MAX_DISTANCE_AT_ZOOM / (256 * Math.pow(2, (int) zoom)) / 2;
        Set<QuadItem<T>> taken = new HashSet<QuadItem<T>>();
        List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        for (QuadItem<T> candidate : items) {
            if (taken.contains(candidate)) continue;
            Cluster<T> cluster = new Cluster<T>(candidate.item.getPosition());
            cluster.getItems().add(candidate.item);
            taken.add(candidate);
            Point p = candidate.point;
            // An item near two candidates stays with the first cluster that took it; the library
            // instead moves it to whichever candidate is closer.
            for (QuadItem<T> near : tree.search(new Bounds(p.x - half, p.x + half, p.y - half, p.y + half))) {
                if (taken.add(near)) cluster.getItems().add(near.item);
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item {
        final T item;
        final Point point;

        QuadItem(T item) {
            this.item = item;
            double sinLat = Math.sin(Math.toRadians(item.getPosition().latitude));
            point = new Point((item.getPosition().longitude + 180) / 360, 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI));
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }
}
