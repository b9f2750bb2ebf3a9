/*
 * Stand-in for Google Analytics v3's MapBuilder (the SDK jar is not available): builds the hit
 * parameter map for events and exceptions; EasyTracker's stand-in then drops it.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createException(String exceptionDescription, Boolean fatal) {
        return new MapBuilder().set("&t", "exception").set("&exd", exceptionDescription)
                .set("&exf", fatal == null ? null : (fatal ? "1" : "0"));
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
