// Stand-in for the Google Maps SDK GoogleMap. It keeps the markers, the camera and the listeners;
// the visible region comes from the camera and the MapView's size on a Mercator world of
// 256 * 2^zoom px. Short names: a()/a(update)/b(update)/b()/c()/d() are camera position,
// move camera, animate camera, clear, UI settings and projection; interface b is the camera-idle
// listener and e the marker-click listener.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface b {
        void a();
    }

    public interface e {
        boolean a(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private b cameraIdleListener;
    private e markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition a() {
        return camera;
    }

    public void a(CameraUpdateFactory.CameraUpdate update) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        camera = new CameraPosition(update.target, update.zoom);
        // The camera comes to rest once the current main-looper work is done.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.a();
        });
    }

    /** Animations finish at once here, so this is the same as a move. */
    public void b(CameraUpdateFactory.CameraUpdate update) {
        a(update);
    }

    public void b() {
        markers.clear();
    }

    public UiSettings c() {
        return uiSettings;
    }

    public Projection d() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void a(b listener) {
        cameraIdleListener = listener;
    }

    public void a(e listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /** The markers on the map now. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** A tap on a marker: it goes to the marker-click listener, which says whether it was handled. */
    public boolean click(Marker marker) {
        return markers.contains(marker) && markerClickListener != null && markerClickListener.a(marker);
    }

    /** a is the target, b the zoom. */
    public static final class CameraPosition {
        public final LatLng a;
        public final float b;

        CameraPosition(LatLng target, float zoom) {
            a = target;
            b = zoom;
        }
    }

    /** The switches the code sets: a..g (zoom controls, compass, gestures and toolbar). */
    public static final class UiSettings {
        public final boolean[] flags = new boolean[7];

        public void a(boolean on) { flags[0] = on; }
        public void b(boolean on) { flags[1] = on; }
        public void c(boolean on) { flags[2] = on; }
        public void d(boolean on) { flags[3] = on; }
        public void e(boolean on) { flags[4] = on; }
        public void f(boolean on) { flags[5] = on; }
        public void g(boolean on) { flags[6] = on; }
    }

    /** a() is the visible region. */
    public static final class Projection {
        private final CameraPosition camera;
        private final int width;
        private final int height;

        Projection(CameraPosition camera, int width, int height) {
            this.camera = camera;
            this.width = width;
            this.height = height;
        }

        public VisibleRegion a() {
            double world = 256 * Math.pow(2, camera.b);
            double sinLat = Math.sin(Math.toRadians(camera.a.latitude));
            double x = (camera.a.longitude + 180) / 360 * world;
            double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;
            LatLng southwest = new LatLng(latitude((y + height / 2.0) / world), (x - width / 2.0) / world * 360 - 180);
            LatLng northeast = new LatLng(latitude((y - height / 2.0) / world), (x + width / 2.0) / world * 360 - 180);
            return new VisibleRegion(new LatLngBounds(southwest, northeast));
        }

        private static double latitude(double worldY) {
            return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI - 2 * Math.PI * worldY)) - Math.PI / 2);
        }
    }

    public static final class VisibleRegion {
        public final LatLngBounds latLngBounds;

        VisibleRegion(LatLngBounds latLngBounds) {
            this.latLngBounds = latLngBounds;
        }
    }
}
