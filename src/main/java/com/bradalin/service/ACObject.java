/*
 * Key-value map exchanged with the cloud as JSON. toJSON converts nested ACObjects, Lists and byte
 * arrays recursively. fromJSON reads a JSONObject back, mapping nested objects to ACObject, arrays
 * to List and numbers to Long or Double. Typed getters cast without checking, getString and
 * getLong substitute defaults for missing keys, and put returns this for chaining.
 */
package com.bradalin.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 键值对象，与云端交换的 JSON 对象一一对应：JSON 对象为 ACObject，数组为 List，整数为 Long，
 * 其余数字为 Double，字符串和布尔值原样。
 */
public class ACObject {
    /**
     * LinkedHashMap keeps insertion order for the entry loop in toJSON.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public ACObject put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * 取值，类型由调用处决定；没有该键时为 null
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Because of erasure, a wrong type throws ClassCastException at the caller's assignment,
        // not inside this method.
        return (T) values.get(key);
    }

    /**
     * 没有该键时为空字符串
     */
    public String getString(String key) {
        Object v = values.get(key);
        // Non-string values go through String.valueOf, so a stored Long 5 gives "5". A key
        // explicitly holding null also gives the empty string.
        return v == null ? "" : String.valueOf(v);
    }

    public int getInt(String key) {
        // Narrows the long by dropping the high bits, so 4294967297 becomes 1.
        return (int) getLong(key);
    }

    /**
     * 没有该键时为 0
     */
    public long getLong(String key) {
        Object v = values.get(key);
        // A value that is not a Number throws ClassCastException.
        return v == null ? 0 : ((Number) v).longValue();
    }

    public ACObject getACObject(String key) {
        // Returns null for a missing key and throws ClassCastException for a value of another
        // type.
        return (ACObject) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        // Element types are whatever was stored; lists read by fromJSON hold Long for whole
        // numbers.
        return (List<T>) values.get(key);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                // Each value is converted by toJSONValue. JSONException, which JSONObject.put
                // raises for NaN or infinite doubles, is rethrown unchecked as
                // IllegalArgumentException.
                json.put(e.getKey(), toJSONValue(e.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static Object toJSONValue(Object v) {
        // A null value becomes JSONObject.NULL, so the key is kept with a JSON null instead of
        // being dropped.
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof ACObject) {
            return ((ACObject) v).toJSON();
        }
        if (v instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) v) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        // Writes each byte as an unsigned int: & 0xff undoes sign extension, so byte -1 becomes
        // 255. Read back by fromJSON, this gives a List of Long rather than a byte array.
        if (v instanceof byte[]) {
            JSONArray array = new JSONArray();
            for (byte b : (byte[]) v) {
                array.put(b & 0xff);
            }
            return array;
        }
        // Strings, Booleans and Numbers pass through unchanged.
        return v;
    }

    /** 把 JSON 对象的全部键值读入本对象 */
    public void fromJSON(JSONObject json) {
        // Merges into the current map: keys present in json overwrite existing values, and other
        // keys stay.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            values.put(key, fromJSONValue(json.opt(key)));
        }
    }

    private static Object fromJSONValue(Object v) {
        // JSON null becomes Java null, so get returns null and getString returns the empty string,
        // just as for a missing key.
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof JSONObject) {
            ACObject obj = new ACObject();
            obj.fromJSON((JSONObject) v);
            return obj;
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSONValue(array.opt(i)));
            }
            return list;
        }
        // Integer and Long are both widened to Long, so getLong and Number casts see one type; 42
        // is stored as Long 42. Any other Number becomes a Double.
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    @Override
    public String toString() {
        // Serialises through toJSON, so it throws IllegalArgumentException in the same cases.
        return toJSON().toString();
    }
}
