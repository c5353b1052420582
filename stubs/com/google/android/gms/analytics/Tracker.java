// Stand-in for the Google Analytics Tracker: keeps every hit sent, with the tracker's own fields
// (screen name, app name and version) merged in. a(boolean) is a tracking switch.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    private final Map<String, String> fields = new HashMap<String, String>();
    public boolean enabled;

    Tracker(String trackingId) {
        fields.put("trackingId", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("screen", screenName);
    }

    public void setAppName(String appName) {
        fields.put("appName", appName);
    }

    public void setAppVersion(String appVersion) {
        fields.put("appVersion", appVersion);
    }

    public void a(boolean on) {
        enabled = on;
    }

    /**
     * Hits are only kept in the sent list and never dispatched, unlike the real tracker, which
     * sends them to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(fields);
        copy.putAll(hit);
        sent.add(copy);
    }
}
