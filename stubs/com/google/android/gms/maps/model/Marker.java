// Stand-in for the Google Maps SDK Marker. It lives in its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Not in the real Marker, which can set an icon but not read it back.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
