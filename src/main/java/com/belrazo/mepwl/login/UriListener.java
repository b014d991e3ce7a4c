package com.belrazo.mepwl.login;

import android.net.Uri;

/**
 * A login screen that takes the link the host activity was opened or re-opened with.
 */
public interface UriListener {
    void onUriReceived(Uri uri);
}
