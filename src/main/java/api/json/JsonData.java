/*
 * Read-only wrapper over an org.json object that returns defaults instead of throwing. A null key
 * or a null wrapped object yields false, 0, null or an empty list, and missing or mistyped values
 * fall back the same way through the opt* lookups. Nested objects and arrays of objects come back
 * wrapped again, so callers can walk a response tree without catching JSONException.
 */
package api.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonData {
    private JSONObject json;

    public JsonData(JSONObject json) {
        this.json = json;
    }

    public boolean getBoolean(String key) {
        if (key != null && json != null) {
            return json.optBoolean(key, false);
        }
        return false;
    }

    public JsonData getObject(String key) {
        if (key != null && json != null) {
            JSONObject result = json.optJSONObject(key);
            if (result != null) {
                return new JsonData(result);
            }
        }
        return null;
    }

    /**
     * Skips array elements that are not JSON objects, so the list can be shorter than the array; a
     * missing key or a non-array value gives an empty list, never null.
     */
    public List<JsonData> getObjectList(String key) {
        List<JsonData> results = new ArrayList<>();
        if (key != null && json != null) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i ++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        results.add(new JsonData(object));
                    }
                }
            }
        }
        return results;
    }

    public List<JsonData> getList(String key) {
        return getObjectList(key);
    }

    public double getDouble(String key) {
        if (key != null && json != null) {
            return json.optDouble(key, 0);
        }
        return 0;
    }

    /**
     * Returns null rather than an empty list when no object is wrapped; the order follows the
     * JSONObject key iterator.
     */
    public List<String> keys() {
        if (json == null) {
            return null;
        }
        Iterator<String> iterator = json.keys();
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    public boolean has(String key) {
        if (key != null && json != null) {
            return json.has(key);
        }
        return false;
    }

    public int getInt(String key) {
        if (key != null && json != null) {
            return json.optInt(key, 0);
        }
        return 0;
    }

    public long getLong(String key) {
        if (key != null && json != null) {
            return json.optLong(key, 0);
        }
        return 0;
    }

    /**
     * Each element passes through optString instead of being skipped, so the list has one entry
     * per array element, with numbers turned into text.
     */
    public List<String> getStringList(String key){
        List<String> results = new ArrayList<>();
        if (key != null && json != null) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i ++) {
                    results.add(array.optString(i));
                }
            }
        }
        return results;
    }

    /**
     * A missing key gives null rather than an empty string, the same as the null-key case.
     */
    public String getString(String key) {
        if (key != null && json != null) {
            return json.optString(key, null);
        }
        return null;
    }

    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        }

        return "";
    }
}
