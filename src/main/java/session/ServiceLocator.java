/*
 * Creates one BinderSdkClient when the class is loaded, and every getter typed BinderSdkApi
 * returns that same object, so all callers share one client and its state. It also keeps a user
 * agent string, null until setUserAgent is called. getContext casts the client back to its
 * concrete class to reach the context.
 */
package session;

import android.content.Context;

import app.sdk.BinderSdkApi;
import app.sdk.client.BinderSdkClient;

/**
 * Hands out the one SDK client of the process. Callers name the same client in several ways; each
 * getter returns it.
 */
public final class ServiceLocator {
    /**
     * Set during class initialisation, which the JVM runs once and thread-safely, so the getters
     * need no lock and never see null.
     */
    private static final BinderSdkApi sdk = new BinderSdkClient();
    private static String userAgent;

    private ServiceLocator() {
    }

    public static BinderSdkApi getInstance() {
        return sdk;
    }

    public static BinderSdkApi getBinderSdkApi() {
        return sdk;
    }

    public static BinderSdkApi getBinderSdk() {
        return sdk;
    }

    public static BinderSdkApi getSdk() {
        return sdk;
    }

    public static BinderSdkApi getSdkApi() {
        return sdk;
    }

    public static BinderSdkApi getApiClient() {
        return sdk;
    }

    public static BinderSdkApi getClient() {
        return sdk;
    }

    public static BinderSdkApi client() {
        return sdk;
    }

    public static BinderSdkApi getApi() {
        return sdk;
    }

    public static BinderSdkApi getApiController() {
        return sdk;
    }

    public static BinderSdkApi getService() {
        return sdk;
    }

    public static BinderSdkApi getDefault() {
        return sdk;
    }

    public static BinderSdkApi get() {
        return sdk;
    }

    public static BinderSdkApi current() {
        return sdk;
    }

    public static BinderSdkApi getSession() {
        return sdk;
    }

    public static BinderSdkApi getAppSession() {
        return sdk;
    }

    /** The application context that the SDK was initialised with. */
    public static Context getContext() {
        // The cast holds because sdk is only assigned a BinderSdkClient; pointing the field at
        // another BinderSdkApi would make this line throw ClassCastException.
        return ((BinderSdkClient) sdk).getContext();
    }

    /**
     * Returns the SDK client, not an Android Context; getContext gives the context.
     */
    public static BinderSdkApi getAppContext() {
        return sdk;
    }

    public static BinderSdkApi getApplicationContext() {
        return sdk;
    }

    public static BinderSdkApi getObjectId() {
        return sdk;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
