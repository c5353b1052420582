// Stand-in for the Google Maps SDK UiSettings: the switches the code sets (zoom controls, compass,
// gestures and toolbar); there is no map UI here, so they do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setScrollGesturesEnabled(boolean enabled) {}
    public void setZoomGesturesEnabled(boolean enabled) {}
    public void setTiltGesturesEnabled(boolean enabled) {}
    public void setRotateGesturesEnabled(boolean enabled) {}
    public void setMapToolbarEnabled(boolean enabled) {}
}
