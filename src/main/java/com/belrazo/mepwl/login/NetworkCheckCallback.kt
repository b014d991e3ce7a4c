package com.belrazo.mepwl.login

import app.helper.BizConnectionHelper
import app.meet3.ResultListener

/**
 * Adapts a connection check to a ResultListener, reporting only the offline case.
 */
class NetworkCheckCallback(private val callback: ResultListener<Void?>) : BizConnectionHelper.ConnectionCallback {
    override fun onStart() {}

    // Reports an error to the callback when the connection check fails.
    override fun onFinished(isNetworkConnected: Boolean) {
        // When connected nothing is called, so the wrapped callback gets neither success nor error
        // from here.
        if (!isNetworkConnected) {
            // Error code 3000 with an empty message signals no network.
            callback.onError2(3000, "")
        }
    }

    override fun onCancel() {}
}
