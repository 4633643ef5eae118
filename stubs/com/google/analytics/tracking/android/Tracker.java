// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.Tracker: keeps the
// values set on it and sends nothing; a hit is only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        Log.d(Tracker.class.getSimpleName(), "analytics hit not sent: " + hit);
    }
}
