/*
 * Keeps one process-wide store that reads and writes string values in a private SharedPreferences
 * file. Until setContext is called, reads return the caller's default and writes are dropped, each
 * with an error log. The context set once is used by every later call from any caller of
 * getInstance.
 */
package meet.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

public class PrefStore {
    private static final String TAG = "d";
    private Context context;
    private static PrefStore instance;

    /**
     * Lazily creates the shared instance on first use; the context must still be set separately.
     */
    public static PrefStore getInstance() {
        if (instance == null) {
            instance = new PrefStore();
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defaultValue;
        }
        // All values share the private preferences file "belrazo_meet_cfg".
        SharedPreferences preferences = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Returns defaultValue when the key is absent.
            return preferences.getString(key, defaultValue);
        }

        return defaultValue;
    }

    public void putString(String key, String value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so failures are not reported to the caller.
            editor.apply();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
