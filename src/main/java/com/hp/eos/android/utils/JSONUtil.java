/*
 * Converts JSON text into nested EOSMap and EOSList values, and converts maps and collections back
 * into JSONObject and JSONArray. The string form of toHashMap parses the text, then toHashMap
 * walks the object's keys and sends each value through toJava, which recurses into nested objects
 * and arrays. fromJavaMap and fromJavaObject call each other to go the other way. No state is
 * shared between calls.
 */
package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON to maps and lists (EOSMap, EOSList) and back.
 */
public class JSONUtil {

    private static final String TAG = "JSONUtil";

    /** The object in {@code json}; null when it isn't a JSON object. */
    public static Map<String, Object> toHashMap(String json) {
        try {
            return toHashMap(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed text or a top-level array is logged and gives null instead of an
            // exception, so callers must check for null.
            Log.w(TAG, "not a JSON object: " + e.getMessage());
            return null;
        }
    }

    public static Map<String, Object> toHashMap(JSONObject object) {
        EOSMap map = new EOSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(object.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toHashMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            EOSList list = new EOSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so {"a":null} gives a map whose "a" entry is put with
        // a null value; strings, numbers and booleans pass unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    public static JSONObject fromJavaMap(Map<?, ?> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            try {
                // Keys go through String.valueOf, so a null key is stored as "null".
                object.put(String.valueOf(e.getKey()), fromJavaObject(e.getValue()));
            } catch (JSONException ignored) {
                // a non-finite number has no JSON form and is left out
            }
        }
        return object;
    }

    public static Object fromJavaObject(Object value) throws JSONException {
        if (value == null) {
            // The reverse of toJava: a Java null becomes JSONObject.NULL, so the key is kept in
            // the output.
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            return fromJavaMap((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(fromJavaObject(item));
            }
            return array;
        }
        // Any other value is handed to JSONObject or JSONArray as it is, and they decide whether
        // they accept it.
        return value;
    }
}
