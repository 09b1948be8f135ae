/*
 * Converts between org.json trees and plain Java collections. fromJson and toMap walk a JSONObject
 * recursively through fromJsonValue, turning objects into LinkedHashMaps and arrays into
 * ArrayLists. toJson and toJsonObject walk back the other way through toJsonValue. Output maps
 * keep the order that JSONObject.keys() yields. Bad input yields an empty map or "{}" rather than
 * an exception, so callers never need to handle parse failures.
 */
package managers.pulse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the Pulse usage maps to and from the JSON text kept in prefs. Maps and lists come back
 * as plain, mutable LinkedHashMaps and ArrayLists, so the merge can cast and change them.
 */
public final class PulseStore {

    private PulseStore() {
    }

    /** The map stored as JSON text; null, an empty string or unreadable text give an empty map. */
    public static Map<String, Object> fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return new LinkedHashMap<>();
        try {
            // JSONException covers malformed text and text whose top level is not an object. For
            // example, "[1,2]" gives an empty map.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return new LinkedHashMap<>();
        }
    }

    /** JSON text of the map; nested maps become objects and lists become arrays. */
    public static String toJson(Map<String, Object> map) {
        // A null map is written as "{}", which fromJson reads back as an empty map.
        if (map == null) return "{}";
        return toJsonObject(map).toString();
    }

    /** Deep copy of a JSONObject into maps and lists; JSON null becomes null. */
    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (object == null) return out;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt does not throw for a key taken from keys(). Nested values are converted
            // recursively.
            out.put(key, fromJsonValue(object.opt(key)));
        }
        return out;
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(fromJsonValue(array.opt(i)));
        }
        return out;
    }

    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        // JSONObject.NULL stands for a JSON null and is handed back as a plain null.
        if (value == null || value == JSONObject.NULL) return null;
        // Strings, booleans and numbers pass through as the boxed values org.json produced.
        return value;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJsonObject(Map<String, Object> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // JSONObject refuses a null name, so such entries are dropped rather than aborting the
            // map.
            if (entry.getKey() == null) continue;
            try {
                object.put(entry.getKey(), toJsonValue(entry.getValue()));
            } catch (JSONException e) {
                // A value JSON cannot hold (NaN or infinite) is left out rather than failing the
                // whole map.
                e.printStackTrace();
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Map) return toJsonObject((Map<String, Object>) value);
        // Any Collection, a Set included, becomes an array in the collection's iteration order.
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<Object>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Any other object goes in unchanged and is later written however JSONObject renders it.
        return value;
    }
}
