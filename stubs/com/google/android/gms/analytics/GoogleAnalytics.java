// Stand-in for GoogleAnalytics: getInstance(Context) is the one instance, newTracker(String) makes
// a tracker for a tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /**
     * The context is ignored in this stub, unlike the real library, which uses it to set up
     * analytics for the app.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
