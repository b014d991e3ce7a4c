package com.belrazo.isdk.network;

import app.sdk.BinderSdkApi;
import app.util2.LogUtil;

import java.util.Observable;

/**
 * Notifies its observers when the network type changes.
 */

public class NetworkNotifier extends Observable {

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final NetworkNotifier instance = new NetworkNotifier();
    /**
     * Starts as null, so the first non-null type always counts as a change and notifies observers.
     */
    private BinderSdkApi.NetworkType networkType = null;

    private NetworkNotifier() {
    }

    /**
     * Set the network state to notify the observer.
     *
     * @param type - the type of the network connection.
     */
    public void setNetworkType(BinderSdkApi.NetworkType type) {
        // Logs every call, including repeated calls with an unchanged type that notify nobody.
        LogUtil.logInfo("NetworkNotifier", "setNetworkType(), old type=" + this.networkType + ", new type=" + type);
        // Compared by reference, which is enough for enum constants; a null type after a non-null
        // one also counts as a change.
        if (this.networkType != type) {
            this.networkType = type;
            // pass the changed param
            setChanged();
            // setChanged must come first, or Observable.notifyObservers returns without calling
            // anyone; observers receive the new type as the argument.
            super.notifyObservers(type);
        }
    }

    /**
     * @return the singleton instance of the NetworkNotifier class.
     */
    public static NetworkNotifier getInstance() {
        return instance;
    }

    public BinderSdkApi.NetworkType getNetworkType() {
        return this.networkType;
    }
}
