/*
 * Declares session lookups by id or by key that return a UserProfile, an asynchronous info fetch,
 * and attach and release around a BinderSdkApi and a listener with no methods.
 */
package app.meet3;

import app.sdk.BinderSdkApi;

import app.model.GenericObject;
import app.model.UserProfile;

public interface SessionManager {
    void attach(BinderSdkApi sdk, BinderListener listener);

    void release();

    UserProfile findSession(final String sessionId);

    UserProfile findSessionByKey(final String sessionKey);

    void fetchSessionInfo(String sessionKey, final ResultCallback<GenericObject> callback);

    interface BinderListener {
    }
}
