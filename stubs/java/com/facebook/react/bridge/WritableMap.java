/*
 * Stand-in for the React Native bridge (com.facebook.react.bridge): the served react-native 0.20.1
 * needs native libraries that don't load on the JVM. Only what this project calls, storing the
 * values for real; toHashMap() reads them back.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WritableMap {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void putNull(String key) { values.put(key, null); }
    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putMap(String key, WritableMap value) { values.put(key, value); }
    public void putArray(String key, WritableArray value) { values.put(key, value); }

    /** The stored values, nested maps and arrays turned into HashMap and ArrayList. */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new HashMap<>();
        values.forEach((k, v) -> out.put(k, WritableArray.unwrap(v)));
        return out;
    }
}
