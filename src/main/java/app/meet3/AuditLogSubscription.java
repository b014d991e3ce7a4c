/*
 * Tears down the user's audit-log subscription, kept as one lazily created instance: release()
 * sends an unsubscribe request, leaves the channel named by the stored id and clears that id, so a
 * repeated call does nothing.
 */
package app.meet3;

import com.belrazo.util.Log;

import util.StringUtils;

import session.ServiceLocator;

import api.json.ApiRequest;
import app.sdk.BinderSdkApi;

/**
 * <code>AuditLogSubscription</code> holds subscription about audit log
 * changes through the current login-user;
 */
public class AuditLogSubscription implements Releasable {

    private static final String logTag = "q";

    private BinderSdkApi client = ServiceLocator.getBinderSdkApi();
    private String userId;  // stands for subscription

    @Override
    public void release() {
        if (!StringUtils.isEmpty(userId)) {
            Log.i(logTag, "cleanup");
            // unsubscribe remote notification
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            // The stored id is sent as the request id; the object id is the current user's id read
            // from the client.
            req.setRequestId(this.userId);
            req.setObjectId(client.getUserId());
            client.sendRequest(req, null);
            // leave channel
            client.leaveBinder(userId);
            userId = null;
        }
    }

    public static Releasable getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Initialized on the first getInstance() call, and class initialization runs once, so exactly
     * one instance exists.
     */
    private static class InstanceHolder {
        public static final Releasable instance = new AuditLogSubscription();
    }
}
