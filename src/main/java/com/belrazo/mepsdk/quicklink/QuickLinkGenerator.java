package com.belrazo.mepsdk.quicklink;

import app.actions.ActionLink;
import app.ui.listener.ResultCallback;

public interface QuickLinkGenerator {

    /**
     * generate the quick link.
     * @param actionLink the link model includes the defined quick link.
     * @param resultListener the callback from generateLink
     */
    void generateLink(ActionLink actionLink, ResultCallback<String> resultListener);
}
