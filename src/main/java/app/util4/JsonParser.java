/*
 * Turns a JSON object string into nested HashMaps. Arrays found as object values become lists of
 * maps through toList. Nested objects that are not inside an array stay as org.json objects. Parse
 * and cast errors are swallowed, so the caller gets either null or a map that may be partly
 * filled.
 */
package app.util4;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts a JSON object string into nested maps; arrays become lists of maps.
 */
public class JsonParser {

    private static final String logTag = "v0";

    /**
     * Each element is cast to JSONObject. The first element that is not an object throws, and the
     * list ends there: for example, [{}, {}, 3, {}] yields two maps.
     */
    private static List<Object> toList(JSONArray array) {
        List<Object> res = new ArrayList<Object>();
        try {
            for (int i = 0; i < array.length(); i++) {
                res.add(toMap((JSONObject) array.get(i)));
            }
        } catch (Exception e) {
            // ignored
        }
        return res;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> res = new HashMap<String, Object>();
        Iterator<?> keysItr = json.keys();
        try {
            while (keysItr.hasNext()) {
                String key = keysItr.next().toString();
                // Only JSONArray values are converted; a nested JSONObject value is stored as it
                // is.
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }
                res.put(key, value);
            }
        } catch (Exception e) {
            // ignored
        }
        return res;
    }

    public static Map<String, Object> parse(String str) {
        if (str == null) {
            return null;
        }
        Log.d(logTag, "parse STR=" + str);

        try {
            // Reads only the first JSON value. Anything other than an object, such as "[1]", fails
            // the cast and returns null, as does malformed text.
            Object object = new JSONTokener(str).nextValue();
            return toMap(((JSONObject) object));
        } catch (Exception e) {
            return null;
        }
    }
}
