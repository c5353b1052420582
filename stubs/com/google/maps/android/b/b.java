// Stand-in for the maps-utils geometry Point (short name b.b): a = x, b = y.
package com.google.maps.android.b;

public class b {
    public final double a;
    public final double b;

    public b(double x, double y) {
        a = x;
        b = y;
    }
}
