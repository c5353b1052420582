// Stand-in for GoogleAnalytics under its short name d: a(Context) is the instance, a(String) makes
// a tracker for a tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

public class d {
    private static d instance;

    public static synchronized d a(Context context) {
        if (instance == null) instance = new d();
        return instance;
    }

    public Tracker a(String trackingId) {
        return new Tracker(trackingId);
    }
}
