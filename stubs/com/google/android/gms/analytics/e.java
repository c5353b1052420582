// Stand-in for the Google Analytics HitBuilders under the short name e: a is the event builder,
// d the screen-view builder.
package com.google.android.gms.analytics;

public class e {
    public static class a extends HitBuilders.EventBuilder {}

    public static class d extends HitBuilders.ScreenViewBuilder {}
}
