/*
 * Runs a subclass's send() as soon as the session is connected, waiting up to a timeout for a
 * connection if it is not. While it waits, a connection listener and a delayed main-thread timeout
 * task race. Whichever runs first unregisters the listener, and a connection also cancels the
 * timeout. If the timeout wins, send() is not called and only the onTimeout2() hook runs.
 */
package app.util5;

import android.os.Handler;
import android.os.Looper;

import app.sync.SessionManager;

import com.belrazo.util.Log;

public abstract class EarlyRequestSender {

    private final int timeoutMillis;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SessionManager network = SessionManager.getInstance();

    public EarlyRequestSender() {
        // The default wait is 5 * 1000 = 5000 ms.
        this(5 * 1000);
    }

    public void sendWhenConnected() {
        if (network.isConnected()) {
            send();
        } else {
            network.addConnectionListener(networkListener);
            mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    protected abstract void send();

    private EarlyRequestSender(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void onTimeout2() {
        // currently nothing to do
    }

    private final SessionManager.ConnectionListener networkListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            Log.d("EarlyRequestSender", "onNetworkStateChanged, connected={}", connected);
            // Disconnect events are ignored, so the wait goes on until a connect event or the
            // timeout.
            if (connected) {
                mainHandler.removeCallbacks(timeoutRunnable);
                network.removeConnectionListener(networkListener);
                EarlyRequestSender.this.send();
            }
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("EarlyRequestSender", "onTimeout()");
            network.removeConnectionListener(networkListener);
            onTimeout2();
        }
    };
}
