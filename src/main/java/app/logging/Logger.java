package app.logging;

import com.belrazo.util.Log;

/**
 * Debug output for the bitstream readers.
 */
public final class Logger {

    private static final String TAG = "Bitstream";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
