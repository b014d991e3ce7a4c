/*
 * Returns the link's stored URL to the callback synchronously, with no network call; a null
 * callback does nothing.
 */
package com.belrazo.mepsdk.quicklink;

import app.actions.ActionLink;
import app.ui.listener.ResultCallback;

public class WebQuickLink implements QuickLinkGenerator {

    @Override
    public void generateLink(ActionLink actionLink, ResultCallback<String> resultCallback) {
        if (resultCallback != null) {
            resultCallback.onSuccess(actionLink.getUrl());
        }
    }
}
