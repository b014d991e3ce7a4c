/*
 * Puts itself in KeyValueCache under a null key and the name "MeetRingController" as soon as it is
 * constructed. onComplete removes that entry and clears the held CallInfo callback.
 */
package app.meet.impl;

import call.CallInfo;
import app.config.CompletionCallback;
import app.core.KeyValueCache;
import app.ui.listener.Callback;

@SuppressWarnings("unused")
public class RingController implements CompletionCallback {

    private Callback<CallInfo> sessionHolder;
    public RingController() {
        KeyValueCache.getInstance().put(null, "MeetRingController", this);
    }

    public Callback<CallInfo> getSessionHolder() {
        return sessionHolder;
    }

    /** The ring is over: leaves the registry and drops its holder. */
    @Override
    public void onComplete() {
        KeyValueCache.getInstance().remove(null, "MeetRingController");
        sessionHolder = null;
    }
}
