package com.evsania.hcreditshort.platform.net.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of a JSON object from a server reply. Missing keys and JSON null give
 * "", 0, false or null instead of exceptions.
 */
public class ResultItem {

    private final JSONObject json;

    public ResultItem(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    /**
     * A nested object comes back as a ResultItem, an array as a List of ResultItem, an absent key
     * or JSON null as null, and anything else as the raw value.
     */
    public Object get(String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new ResultItem((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toItems((JSONArray) value);
        }
        return value;
    }

    /** "" when absent or JSON null; a nested object or array gives its JSON text. */
    public String getString(String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return json.optInt(key, defValue);
    }

    public long getLong(String key) {
        return json.optLong(key, 0L);
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double defValue) {
        return json.optDouble(key, defValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return json.optBoolean(key, defValue);
    }

    /** The objects of a JSON array; null when the key is absent or not an array. */
    public List<ResultItem> getItems(String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? null : toItems(array);
    }

    // Elements that are not objects are skipped.
    private static List<ResultItem> toItems(JSONArray array) {
        List<ResultItem> items = new ArrayList<ResultItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                items.add(new ResultItem(object));
            }
        }
        return items;
    }
}
