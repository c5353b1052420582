/*
 * Keeps items in a region quadtree over a fixed rectangle so that a rectangle query can skip whole
 * areas instead of scanning every item. add() drops points outside the root bounds. insert() then
 * walks down by comparing the point with each node's midX and midY until it reaches a leaf. A leaf
 * with more than MAX_ITEMS items splits into four children while its depth is below MAX_DEPTH.
 * search() collects matches through searchInto(), which skips any subtree whose bounds miss the
 * query. A node is either a leaf (children null) or an inner node (children set, items null).
 */
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PointQuadTree<T extends PointQuadTree.Item> {

    public PointQuadTree(double left, double right, double top, double bottom) {
        this(new Bounds(left, right, top, bottom));
    }

    /**
     * Used only by subdivide(), so each child records its parent's depth plus one.
     */
    private PointQuadTree(double left, double right, double top, double bottom, int depth) {
        this(new Bounds(left, right, top, bottom), depth);
    }

    public PointQuadTree(Bounds bounds) {
        this(bounds, 0);
    }

    private PointQuadTree(Bounds bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * A leaf splits on the insert that takes it past 50, so the 51st item triggers subdivide(). At
     * depth 40 a leaf stops splitting and takes any number of items, which stops the recursion for
     * many identical points.
     */
    private static final int MAX_ITEMS = 50;
    private static final int MAX_DEPTH = 40;

    public interface Item {
        Point getPoint();
    }

    private final Bounds bounds;
    private final int depth;
    /**
     * Null marks a leaf. Once set, it holds four quadrants in the order subdivide() adds them, and
     * insert() relies on that order.
     */
    private List<PointQuadTree<T>> children = null;
    /**
     * Created on the first insert into a leaf. It is set to null when the node subdivides and is
     * never recreated while children exist. Because it is a set, adding an item already present
     * does not raise its size.
     */
    private Set<T> items;

    /**
     * The child index here must match the order in which subdivide() adds the children.
     * Coordinates equal to bounds.midX go to child 1 or 3, and those equal to bounds.midY go to
     * child 2 or 3, because both tests use strict "<".
     */
    private void insert(double x, double y, T item) {
        if (this.children != null) {
            if (y < this.bounds.midY) {
                if (x < this.bounds.midX) {
                    this.children.get(0).insert(x, y, item);
                } else {
                    this.children.get(1).insert(x, y, item);
                }
            } else {
                if (x < this.bounds.midX) {
                    this.children.get(2).insert(x, y, item);
                } else {
                    this.children.get(3).insert(x, y, item);
                }
            }
            return;
        }
        if (this.items == null) {
            this.items = new HashSet<T>();
        }
        this.items.add(item);
        // The size is checked after the add, so a duplicate item that the set ignores cannot
        // trigger a split.
        if (this.items.size() > MAX_ITEMS && this.depth < MAX_DEPTH) {
            this.subdivide();
        }
    }

    private void searchInto(Bounds queryBounds, Collection<T> results) {
        // Prunes the whole subtree when this.bounds.intersects(queryBounds) is false.
        if (!this.bounds.intersects(queryBounds)) {
            return;
        }
        if (this.children != null) {
            for (PointQuadTree<T> quad : this.children) {
                quad.searchInto(queryBounds, results);
            }
        } else if (this.items != null) {
            // When queryBounds.contains(this.bounds) holds, the whole leaf is copied without
            // testing each point.
            if (queryBounds.contains(this.bounds)) {
                results.addAll(this.items);
            } else {
                for (T item : this.items) {
                    if (queryBounds.contains(item.getPoint())) {
                        results.add(item);
                    }
                }
            }
        }
    }

    private void subdivide() {
        this.children = new ArrayList<PointQuadTree<T>>(4);
        // Children go in the order low-x/low-y, high-x/low-y, low-x/high-y, high-x/high-y, which
        // matches indices 0 to 3 in insert().
        this.children.add(new PointQuadTree<T>(this.bounds.minX, this.bounds.midX, this.bounds.minY, this.bounds.midY, this.depth + 1));
        this.children.add(new PointQuadTree<T>(this.bounds.midX, this.bounds.maxX, this.bounds.minY, this.bounds.midY, this.depth + 1));
        this.children.add(new PointQuadTree<T>(this.bounds.minX, this.bounds.midX, this.bounds.midY, this.bounds.maxY, this.depth + 1));
        this.children.add(new PointQuadTree<T>(this.bounds.midX, this.bounds.maxX, this.bounds.midY, this.bounds.maxY, this.depth + 1));

        // Items move out before reinsertion. Because children is already set, each insert() call
        // goes down into a quadrant instead of back into this set.
        Set<T> oldItems = this.items;
        this.items = null;

        // If all 51 items land in one quadrant, that child passes MAX_ITEMS again and subdivides
        // in turn, until the items spread out or MAX_DEPTH is reached.
        for (T item : oldItems) {
            insert(item.getPoint().x, item.getPoint().y, item);
        }
    }

    public Collection<T> search(Bounds searchBounds) {
        // Each call fills a new list, so callers never share result storage with the tree.
        final List<T> results = new ArrayList<T>();
        searchInto(searchBounds, results);
        return results;
    }

    public void clear() {
        // Dropping the children discards the whole subtree. On a node that had subdivided, items
        // is already null, so only a leaf's set is emptied.
        this.children = null;
        if (this.items != null) {
            this.items.clear();
        }
    }

    /**
     * Insert an item.
     */
    public void add(T item) {
        // Items whose point fails this.bounds.contains(x, y) are ignored without any error.
        Point point = item.getPoint();
        if (this.bounds.contains(point.x, point.y)) {
            this.insert(point.x, point.y, item);
        }
    }
}
