// Stand-in for the Google Analytics Tracker: keeps every hit sent, with the tracker's own fields
// (screen name and the like) merged in. a(String) is setScreenName, a(Map) is send.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    protected final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        fields.put("trackingId", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("screen", screenName);
    }

    public void a(String screenName) {
        setScreenName(screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(fields);
        copy.putAll(hit);
        sent.add(copy);
    }

    public void a(Map<String, String> hit) {
        send(hit);
    }
}
