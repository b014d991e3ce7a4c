package com.belrazo.mepwl.bundle;

import com.belrazo.isdk.BinderSdkConfig;

import api.json.ApiRequest;
import api.json.JsonData;
import app.kit.ApplicationDelegate;
import app.sdk.client.BinderSdkClient;

/** A second user on a second device: a second client (core) of the app's stand-in server, signed up and logged in. */
public class SecondDevice {
    public final BinderSdkClient client = new BinderSdkClient();
    public final String userId;

    public SecondDevice(AppDriver d, String email, String firstName, String lastName) {
        this(d, ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), email, firstName, lastName);
    }

    /** The same on the portal of that domain. */
    public SecondDevice(AppDriver d, String domain, String email, String firstName, String lastName) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = d.app.getCacheDir().getPath();
        config.domainUrl = domain;
        client.init4(d.app, config);
        send("REGISTER", null, "email", email, "passcode", "pw", "first_name", firstName, "last_name", lastName);
        userId = send("LOGIN", null, "email", email, "password", "pw").getString("user_id");
    }

    /** Sends a request from this device: its type, the object it is about (or null), then data keys and values. */
    public JsonData send(String type, String objectId, Object... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        request.setObjectId(objectId);
        for (int i = 0; i < data.length; i += 2) {
            request.putData((String) data[i], data[i + 1]);
        }
        return client.sendRequest(request, null).getData();
    }
}
