/*
 * Declares call log operations: a subscription that delivers a list of UserCallLog, and two status
 * updates, one of which also carries a session key and id.
 */
package app.meet3;

import java.util.List;

import app.model.UserCallLog;

public interface CallLogInteractor {
    void subscribeCallLogs(ResultCallback<List<UserCallLog>> callback);

    void updateCallLog(final UserCallLog callLog, int callStatus, final ResultCallback<Void> callback);

    void updateCallLogInSession(final UserCallLog callLog, int callStatus, String sessionKey, String sessionID, final ResultCallback<Void> callback);
}
