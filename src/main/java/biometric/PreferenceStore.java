package biometric;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private preference file holding the fingerprint-encrypted values and their IVs.
 */
public class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /** Writes at once; false when the write failed. */
    public boolean putString2(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }
}
