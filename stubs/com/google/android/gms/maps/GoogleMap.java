// Stand-in for the Google Maps SDK GoogleMap. It keeps the markers, the camera and the listeners;
// the visible region comes from the camera and the MapView's size on a Mercator world of
// 256 * 2^zoom px.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        // The camera comes to rest once the current main-looper work is done.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /** Animations finish at once here, so this is the same as a move. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        // There is no check that the options carry a position, unlike the real map, which throws
        // when it is missing.
        return new Marker(markers, options);
    }

    /** The markers on the map now. */
    public List<Marker> getMarkers() {
        // Not in the real GoogleMap, which gives no way to list its markers.
        return new ArrayList<Marker>(markers);
    }

    /** A tap on a marker: it goes to the marker-click listener, which says whether it was handled. */
    public boolean click(Marker marker) {
        // Not in the real GoogleMap; false here also covers a marker that is no longer on the map
        // or a missing listener.
        return markers.contains(marker) && markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
