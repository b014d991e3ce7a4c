/*
 * Every stringify call throws UnsupportedOperationException before doing any work, and the private
 * constructor blocks instantiation.
 */
package com.belrazo.util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    private static JSONObject stringify(Map<String, Object> map) {
        throw new UnsupportedOperationException("Please use API for Android 4.4+");
    }

    public static JSONArray stringify(List list) {
        throw new UnsupportedOperationException("Please use API for Android 4.4+");
    }

    private JsonHelper() {
    }
}
