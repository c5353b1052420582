// Stand-in for the maps-utils geometry Bounds (short name b.a), as PointQuadTree uses it:
// a/b/c/d = minX/minY/maxX/maxY, e/f = midX/midY. Edges count as inside.
package com.google.maps.android.b;

public class a {
    public final double a;
    public final double b;
    public final double c;
    public final double d;
    public final double e;
    public final double f;

    public a(double minX, double maxX, double minY, double maxY) {
        a = minX;
        b = minY;
        c = maxX;
        d = maxY;
        e = (minX + maxX) / 2;
        f = (minY + maxY) / 2;
    }

    /** Contains the point (x, y). */
    public boolean a(double x, double y) {
        return a <= x && x <= c && b <= y && y <= d;
    }

    public boolean a(com.google.maps.android.b.b point) {
        return a(point.a, point.b);
    }

    /** Overlaps the other bounds. */
    public boolean a(a other) {
        return a <= other.c && other.a <= c && b <= other.d && other.b <= d;
    }

    /** Holds the other bounds whole. */
    public boolean b(a other) {
        return a <= other.a && other.c <= c && b <= other.b && other.d <= d;
    }
}
