/*
 * Null-safe lookups on org.json objects that return shared static empty instances instead of null.
 * Callers must not modify these shared instances, because every later caller would see the change.
 * json must not be null.
 */
package app.util6;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    private static final JSONObject EMPTY_OBJECT = new JSONObject();
    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    public static JSONArray optArray(JSONObject json, String key) {
        JSONArray arr = json.optJSONArray(key);
        return arr == null ? EMPTY_ARRAY : arr;
    }

    public static JSONObject optObject(JSONObject json, String key) {
        JSONObject obj = json.optJSONObject(key);
        return obj == null ? EMPTY_OBJECT : obj;
    }

    public static JSONObject getEmptyObject() {
        return EMPTY_OBJECT;
    }
}
