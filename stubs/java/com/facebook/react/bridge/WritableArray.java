/*
 * Stand-in for the React Native bridge's WritableArray (see WritableMap): stores what is pushed,
 * toArrayList() reads it back.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Unlike React Native, where WritableArray is an interface, this stub is a concrete class that
 * keeps pushed values in a list.
 */
public class WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    public void pushNull() { values.add(null); }
    public void pushString(String value) { values.add(value); }
    public void pushInt(int value) { values.add(value); }
    public void pushDouble(double value) { values.add(value); }
    public void pushBoolean(boolean value) { values.add(value); }
    public void pushMap(WritableMap value) { values.add(value); }
    public void pushArray(WritableArray value) { values.add(value); }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : values) out.add(unwrap(v));
        return out;
    }

    static Object unwrap(Object v) {
        if (v instanceof WritableMap) return ((WritableMap) v).toHashMap();
        if (v instanceof WritableArray) return ((WritableArray) v).toArrayList();
        return v;
    }
}
