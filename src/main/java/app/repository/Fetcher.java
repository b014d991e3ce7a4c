/*
 * Declares how call sessions are loaded, either from call info or for a target with a path and
 * options, with results delivered through a callback.
 */
package app.repository;

import call.CallSession;
import app.ui.listener.ResultCallback;
import call.CallInfo;
import app.model.UserBinder;
import app.user.CallObject;

public interface Fetcher {

    /**
     * Unset flags default to false and user to null.
     */
    class RequestOptions {
        public UserBinder user;
        public boolean persist;
        public boolean paused = false;
        public boolean useCache;
        public boolean forceNetwork;
    }

    void loadItems(CallInfo callInfo, ResultCallback<CallSession> callback);

    void fetchItem(UserBinder processor, CallObject target, String path, RequestOptions options, ResultCallback<CallSession> callback);

}
