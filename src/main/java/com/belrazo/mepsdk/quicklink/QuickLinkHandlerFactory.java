/*
 * Chooses a quick-link generator by the link's identity, creating a new one on each call; a null
 * or unlisted identity falls back to WebQuickLink.
 */
package com.belrazo.mepsdk.quicklink;

import app.actions.ActionLink;

public class QuickLinkHandlerFactory {

    public static QuickLinkGenerator create(ActionLink actionLink) {
        // Null maps to "" because switching on a null String throws NullPointerException.
        switch (actionLink.getIdentity() == null ? "" : actionLink.getIdentity()) {
            case "stonehage":
                return new SrlQuickLink();
            case "JWT":
                return new JwtQuickLink();
            case "app":
                return new AppSchemeQuickLink();
        }
        return new WebQuickLink();
    }
}
