/*
 * Declares user and session capability fetches, which are asynchronous and report through Void
 * callbacks, plus synchronous reads of a long or a string-list capability by type and name.
 */
package app.meet3;

import java.util.List;

public interface UserCapInteractor {
    void fetchSessionOwnerCap2(String sessionKey, String passcode, boolean cachedOnly, final ResultCallback<Void> callback);

    void fetchSessionCap(String sessionId, ResultCallback<Void> callback);

    long getLongCap(int capType, String capName, long defaultValue);

    List<String> getListCap(int capType, String capName);

    void fetchUserCap2(final ResultCallback<Void> callback);
}
