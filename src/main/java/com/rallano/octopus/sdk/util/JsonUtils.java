/*
 * Converts an org.json object tree into plain Java collections, with toMap and toValue calling
 * each other so every nesting depth is converted.
 */
package com.rallano.octopus.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JsonUtils {

    /** Nested objects become HashMaps, arrays Lists, JSONObject.NULL null. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static HashMap toMap(JSONObject json) {
        HashMap map = new HashMap();
        // Key order is whatever the JSONObject iterates, and the HashMap does not keep it anyway.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value;
    }
}
