// Stand-in for the Google Analytics HitBuilders: they build the hit maps the trackers send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            // Keys here are plain names such as type and category, unlike the real builders, which
            // use Measurement Protocol parameter keys.
            hit.put("type", "event");
        }

        private EventBuilder put(String key, String value) {
            if (value != null) hit.put(key, value);
            return this;
        }

        public EventBuilder setCategory(String category) { return put("category", category); }
        public EventBuilder setAction(String action) { return put("action", action); }
        public EventBuilder setLabel(String label) { return put("label", label); }
        public Map<String, String> build() { return new HashMap<String, String>(hit); }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
