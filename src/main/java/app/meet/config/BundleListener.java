package app.meet.config;

import android.os.Bundle;

/**
 * Receives a named action together with a bundle of data.
 */
public interface BundleListener {
    void onEvent(String action, Bundle bundle);

    /** Opens the location picker for the board with the given id. */
    void openLocation(String binderId, Bundle bundle);
}
