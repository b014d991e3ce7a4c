/*
 * Holds one process-wide client identity, either a user id or an account key and secret, and
 * builds the push client from it. The setters store new values and, when a background service is
 * running, also send changed values to that service. getConfiguredClient creates a single
 * BinderFile on first use and brings it in line with the stored identity.
 */
package app.session;

import app.core.BinderFile;

import android.content.Context;
import android.text.TextUtils;

import java.util.Objects;

import app.model.Session;

import app.push.PushClient;

import app.kit.ApplicationDelegate;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.config.LinkConfig;

import app.ui.listener.Callback;

/**
 * Session Manager 用于保存当前客户端身份信息
 */
public class SessionManager {
    private BinderFile client;
    private String accountKey;
    private String accountSecret;
    private String userId;
    private static final SessionManager instance = new SessionManager();
    private LinkConfig listener;
    private Callback<Session> provider;

   /**
    * Locks on the class so that concurrent callers share one client. A non-empty user id takes
    * priority over the key and secret; for example, with userId "" or null, the key and secret are
    * used instead.
    */
   public PushClient getConfiguredClient() {
        synchronized (SessionManager.class) {
            if(client == null)
                client = new BinderFile();
            if (!TextUtils.isEmpty(getUserId())) {
                if (!Objects.equals(client.getUserId(), getUserId()))
                    client.setUserId(getUserId());
            }
            else {
                if(!Objects.equals(client.getAccountKey(), accountKey) || !Objects.equals(client.getAccountSecret(), accountSecret))
                    client.setAccountKeyAndSecret(accountKey, accountSecret);
            }
        }
        return client;
    }

    public void setUserId(String userId) {
        // command is sent to background service to use the session inside of it.
        if (isSyncAllowed(ApplicationDelegate.getContext())) {
            // When the service is running, userId must not be null, because equals is called on
            // it. The service is only started when the value actually changes.
            if(!userId.equals(this.userId))
                ApplicationDelegate.startRemoteService2(ApplicationDelegate.getContext(), null, userId, null, null);
        }
        // The value is stored even when no service is running, so the next getConfiguredClient
        // call still uses it.
        this.userId = userId;
    }

    public void setAccountKeyAndSecret(String accountKey, String accountSecret) {
        if (isSyncAllowed(ApplicationDelegate.getContext())) {
            // Both arguments must be non-null here, and the service is contacted if either of them
            // differs.
            if(!accountKey.equals(this.accountKey) || !accountSecret.equals(this.accountSecret))
                ApplicationDelegate.startRemoteService2(ApplicationDelegate.getContext(), null, null, accountKey, accountSecret);
        }
        this.accountKey = accountKey;
        this.accountSecret = accountSecret;
    }

    private SessionManager() {}

    static public SessionManager getInstance() {
        return instance;
    }

    private boolean isSyncAllowed(Context context) {
        return AndroidUtils.isServiceRunning(context);
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public LinkConfig getListener() {
        return listener;
    }

    public Callback<Session> getProvider() {
        return provider;
    }

    public String getAccountSecret() {
        return accountSecret;
    }

    public void setListener(LinkConfig listener) {
        this.listener = listener;
    }
}
