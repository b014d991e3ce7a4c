/*
 * Listener that receives an action string together with its result Bundle.
 */
package app.meet.config;

import android.os.Bundle;

public interface ResultListener {
    void onResultBundle(String action, Bundle bundle);
}
