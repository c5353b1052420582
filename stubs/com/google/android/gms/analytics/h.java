// Stand-in for the Google Analytics tracker under its short name h (a Tracker): a(boolean) is a
// tracking switch, b/c set the app name and version.
package com.google.android.gms.analytics;

public class h extends Tracker {
    public boolean enabled;

    h(String trackingId) {
        super(trackingId);
    }

    public void a(boolean on) {
        enabled = on;
    }

    public void b(String appName) {
        fields.put("appName", appName);
    }

    public void c(String appVersion) {
        fields.put("appVersion", appVersion);
    }
}
