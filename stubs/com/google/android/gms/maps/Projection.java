// Stand-in for the Google Maps SDK Projection: the visible region from the camera and the view's
// size on a Mercator world of 256 * 2^zoom px.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double x = (camera.target.longitude + 180) / 360 * world;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;
        // Longitudes are not wrapped here, so a view wider than the world gives values past ±180,
        // which the real projection never returns.
        LatLng southwest = new LatLng(latitude((y + height / 2.0) / world), (x - width / 2.0) / world * 360 - 180);
        LatLng northeast = new LatLng(latitude((y - height / 2.0) / world), (x + width / 2.0) / world * 360 - 180);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double latitude(double worldY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI - 2 * Math.PI * worldY)) - Math.PI / 2);
    }
}
