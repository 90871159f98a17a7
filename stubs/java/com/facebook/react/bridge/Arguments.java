/*
 * Stand-in for the React Native bridge's Arguments (see WritableMap): creates maps and arrays and
 * converts a Bundle or an int, float, double or boolean array into them.
 */
package com.facebook.react.bridge;

import android.os.Bundle;
import java.lang.reflect.Array;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() { return new WritableMap(); }

    public static WritableArray createArray() { return new WritableArray(); }

    /**
     * Each element of an int, float, double or boolean array (or an object array), as the bridge's
     * types carry it. Like the bridge, it takes no char, byte, short or long arrays.
     */
    public static WritableArray fromArray(Object array) {
        if (array instanceof char[] || array instanceof byte[] || array instanceof short[] || array instanceof long[]) {
            throw new IllegalArgumentException("Unknown array type " + array.getClass());
        }
        WritableArray out = new WritableArray();
        for (int i = 0; i < Array.getLength(array); i++) {
            Object v = Array.get(array, i);
            if (v == null) out.pushNull();
            else if (v instanceof String) out.pushString((String) v);
            else if (v instanceof Boolean) out.pushBoolean((Boolean) v);
            else if (v instanceof Character) out.pushInt((Character) v);
            else if (v instanceof Integer || v instanceof Short || v instanceof Byte) out.pushInt(((Number) v).intValue());
            else if (v instanceof Number) out.pushDouble(((Number) v).doubleValue());
            else if (v instanceof Bundle) out.pushMap(fromBundle((Bundle) v));
            else if (v.getClass().isArray()) out.pushArray(fromArray(v));
            else out.pushString(v.toString());
        }
        return out;
    }

    /** The Bundle's entries, nested bundles and arrays converted too. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap out = new WritableMap();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (v == null) out.putNull(key);
            else if (v instanceof String) out.putString(key, (String) v);
            else if (v instanceof Boolean) out.putBoolean(key, (Boolean) v);
            else if (v instanceof Integer || v instanceof Short || v instanceof Byte) out.putInt(key, ((Number) v).intValue());
            else if (v instanceof Number) out.putDouble(key, ((Number) v).doubleValue());
            else if (v instanceof Bundle) out.putMap(key, fromBundle((Bundle) v));
            else if (v.getClass().isArray()) out.putArray(key, fromArray(v));
            else out.putString(key, v.toString());
        }
        return out;
    }
}
