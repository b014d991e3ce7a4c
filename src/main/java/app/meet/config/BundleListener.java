package app.meet.config;

import android.os.Bundle;

/**
 * Receives a named action together with a bundle of data.
 */
public interface BundleListener {
    void onEvent(String action, Bundle bundle);
}
