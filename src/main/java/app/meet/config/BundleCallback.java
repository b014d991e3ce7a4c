/*
 * Callback that receives an id, a URI string and an Android Bundle together.
 */
package app.meet.config;

import android.os.Bundle;

public interface BundleCallback {

    void onBundle(String id, String uri, Bundle bundle);
}
