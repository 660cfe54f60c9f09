package com.util;

import android.util.Log;

import java.util.HashMap;

/**
 * Configuration values parsed from a comma delimited list of "key:value"
 * pairs.
 */
final public class Configuration {

    private HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * Creates this <code>Configuration</code> object from a
     * <code>String</code>.
     * This
     * <code>String</code> is assumed to consist of comma delimited "key:value"
     * pairs. Thus a properly constructed <code>String</code> might look like:
     * <ul><code>lang:en-US, configmode:2, toolkit:AWT</code></ul>
     */
    public Configuration(String str) {
        // Null or empty input leaves the map empty, so every getValue returns null.
        if ((str != null) && (str.length() > 0)) {
            // Splitting on commas means a value cannot itself contain a comma.
            final String[] parts = str.split(",");
            int sepPos;
            for (int i = 0; i < parts.length; i++) {
                // Only the first colon separates, so "a:b:c" gives key "a" and value "b:c".
                sepPos = parts[i].indexOf(":");
                if (sepPos != -1) {
                    String key = parts[i].substring(0, sepPos).trim();
                    // Keys are trimmed but values are not: "lang:en-US, mode:2" stores " 2" for
                    // key "mode".
                    String value = parts[i].substring(sepPos + 1);
                    // A repeated key keeps the last value.
                    properties.put(key, value);
                } else {
                    Log.w("Configuration", "Unkown args for configuration." + parts[i]);
                }
            }
        }
    }

    /**
     * Returns null for an unknown key.
     */
    public final String getValue(String key) {
        return properties.get(key);
    }
}
