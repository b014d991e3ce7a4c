/*
 * Listener that receives a string key with an Android Bundle of details.
 */
package app.meet.config;

import android.os.Bundle;

public interface ExtraListener {
    void onExtra(String key, Bundle info);
}
