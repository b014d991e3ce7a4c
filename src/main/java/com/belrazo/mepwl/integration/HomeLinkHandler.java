/*
 * Resolves a group link from the given URI through GroupLinkRequest and, once the group is
 * resolved, notifies the optional SuccessListener; the resolved OrgConfig itself is not passed on.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import com.belrazo.util.Log;

import app.link.GroupLinkRequest;
import app.model.OrgConfig;

class HomeLinkHandler extends GroupLinkRequest {

    private static final String logTag = "d";

    private final SuccessListener callback;

    public HomeLinkHandler(Uri uri, SuccessListener listener) {
        super(uri);
        Log.d(logTag, "HomeLinkHandler: ");
        callback = listener;
    }

    @Override
    public void onGroupResolved(OrgConfig item) {
        Log.d(logTag, "handleLink: ");
        // A null listener is allowed, and resolution then only logs.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public interface SuccessListener extends GroupLinkRequest.LinkCallback {
        void onSuccess();
    }
}
