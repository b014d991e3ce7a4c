package app.core;

import app.push.PushClient;

/** The push client of this device: a user id, or an account key and secret before sign-in. */
public class BinderFile implements PushClient {
    private String userId;
    private String accountKey;
    private String accountSecret;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getAccountSecret() {
        return accountSecret;
    }

    public void setAccountKeyAndSecret(String accountKey, String accountSecret) {
        this.accountKey = accountKey;
        this.accountSecret = accountSecret;
    }
}
