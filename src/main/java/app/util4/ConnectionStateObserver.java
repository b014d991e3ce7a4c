/*
 * Turns connection changes from the SDK API, obtained through ServiceLocator, into integer codes
 * for a ResultListener. register wraps the callback in one ConnectionListener kept in the listener
 * field and adds it to the SDK; unregister removes that same listener and clears the field, so a
 * second unregister does nothing.
 */
package app.util4;

import app.meet3.ResultListener;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class ConnectionStateObserver {

    private final BinderSdkApi connectionManager;

    /**
     * Holds only the listener from the latest register; an earlier one replaced here without
     * unregister stays added to the SDK.
     */
    private BinderSdkApi.ConnectionListener listener;

    public ConnectionStateObserver() {
        connectionManager = ServiceLocator.getSdkApi();
    }

    public void unregister() {
        if (listener != null) {
            connectionManager.removeConnectionListener(listener);
            this.listener = null;
        }
    }

    // Reports 0 (none), 1 (connected), 2 (disconnected) or 3 (connecting) to the callback
    public void register(ResultListener<Integer> callback) {
        listener = new BinderSdkApi.ConnectionListener() {
            @Override
            public void onConnectionChanged(BinderSdkApi.ConnectionState state,
                                            BinderSdkApi.ProxyError proxyError,
                                            BinderSdkApi.ErrorType errorType) {
                switch (state) {
                    case NONE:
                        // A null callback is accepted; events are then dropped but the listener
                        // stays registered.
                        if (callback != null) {
                            callback.onSuccess(0);
                        }
                        break;
                    case CONNECTING:
                    // Connecting and reconnecting both report 3, so the callback cannot tell them
                    // apart.
                    case RECONNECTING:
                        if (callback != null) {
                            callback.onSuccess(3);
                        }
                        break;
                    case CONNECTED:
                        if (callback != null) {
                            callback.onSuccess(1);
                        }
                        break;
                    case DISCONNECTED:
                        if (callback != null) {
                            callback.onSuccess(2);
                        }
                        break;
                    // Any other state produces no callback.
                    default:
                        break;
                }
            }
        };
        connectionManager.addConnectionListener(listener);
    }
}
