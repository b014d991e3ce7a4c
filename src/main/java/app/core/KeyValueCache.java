/*
 * Process-wide store of objects addressed by a pair of strings, held in a lazily created singleton
 * over a ConcurrentHashMap. Both key parts are joined into one string before every lookup, store
 * or removal.
 */
package app.core;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import app.util4.TextValidator;

public final class KeyValueCache {

    private static KeyValueCache instance;
    private ConcurrentHashMap<String, Object> cache;

    private KeyValueCache() {
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
        }
    }

    /**
     * Every call locks the class, so concurrent first calls still create only one instance.
     */
    public static KeyValueCache getInstance() {
        synchronized (KeyValueCache.class) {
            if (instance == null) {
                instance = new KeyValueCache();
            }
        }
        return instance;
    }

    public Object get(String key1, String key2) {
        String realKey = buildKey(key1, key2);
        if (cache.containsKey(realKey)) {
            return cache.get(realKey);
        }
        return null;
    }

    public void put(String key1, String key2, Object value) {
        String realKey = buildKey(key1, key2);
        // Null values and an empty joined key are dropped; ConcurrentHashMap would reject a null
        // value anyway.
        if (TextUtils.isEmpty(realKey) || value == null) {
            return;
        }
        cache.put(realKey, value);
    }

    public void remove(String key1, String key2) {
        String realKey = buildKey(key1, key2);
        if (cache.containsKey(realKey)) {
            cache.remove(realKey);
        }
    }

    public void clear() {
        cache.clear();
    }

    private String buildKey(String key1, String key2) {
        // Parts are joined with no separator, so ("ab", "c") and ("a", "bc") address the same
        // entry "abc".
        return TextValidator.emptyIfBlank(key1) + TextValidator.emptyIfBlank(key2);
    }
}
