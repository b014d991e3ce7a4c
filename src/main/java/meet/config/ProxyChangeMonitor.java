/*
 * Watches for system proxy changes and forwards each one to a listener. create stores the
 * listener. start registers a broadcast receiver for the proxy-change action on the application
 * context. stop unregisters it. The receiver field tracks registration, so repeated start calls
 * register once, and start may be called again after stop.
 */
package meet.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;

public class ProxyChangeMonitor {

    public interface ProxyChangeListener {
        void onChanged();
    }

    private ProxyChangeListener listener;
    private ProxyChangeReceiver receiver;
    private Context context;

    private ProxyChangeMonitor(Context context) {
        this.context = context;
    }

    /**
     * The only way to build a monitor; a null listener is allowed, and then broadcasts are
     * ignored.
     */
    public static ProxyChangeMonitor create(Context context, ProxyChangeListener listener) {
        ProxyChangeMonitor monitor = new ProxyChangeMonitor(context);
        monitor.listener = listener;
        return monitor;
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    private void registerReceiver2() {
        // Guards against a second registration of another receiver while one is active.
        if (receiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Proxy.PROXY_CHANGE_ACTION);
        receiver = new ProxyChangeReceiver();
        // The application context outlives a short-lived context, so stop() must unregister.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public void start() {
        registerReceiver2();
    }

    public void stop() {
        // Unregisters from the same application context used to register. Clearing the field lets
        // a later start register again, and lets a repeated stop do nothing instead of
        // unregistering twice.
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class ProxyChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, so the check mainly guards against other intents
            // reaching the receiver.
            if (intent.getAction().equals(Proxy.PROXY_CHANGE_ACTION)) {
                notifyChanged();
            }
        }
    }
}
