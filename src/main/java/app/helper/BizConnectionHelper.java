/*
 * Waits in the background for ServiceLocator to report a CONNECTED state, checking every 200 ms up
 * to a try limit, then runs the given work and reports through ConnectionCallback.
 * waitForConnection does this on an AsyncTask held in connectTask so that cancelTask can stop it,
 * and it rechecks the state on completion. runWhenConnectedWithProxy does it as a ThreadUtils task
 * and, when proxy use is enabled, keeps waiting without spending tries while proxy authentication
 * runs. runWhenConnected is that path with proxy waiting turned off.
 */
package app.helper;

import android.os.AsyncTask;

import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import app.chat.AsyncHandler;
import app.kit.ApplicationDelegate;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class BizConnectionHelper {
    private static final String TAG = "BizConnectionHelper";

    private AsyncTask<Void, Void, Void> connectTask;
    private ConnectionCallback callback;
    /**
     * How many checks waitForConnection makes before giving up; see its loop for zero or negative
     * values.
     */
    private int maxTries = 0;

    /**
     * @param cb       : notified when the connection check starts, finishes or is cancelled
     * @param maxTries : max number of connection checks
     */
    public BizConnectionHelper(ConnectionCallback cb, int maxTries) {
        this.callback = cb;
        this.maxTries = maxTries;
    }

    /**
     * Checks the biz connection state up to maxTries times and runs the handler once connected.
     *
     * @param handler : the callback as soon as biz CONNECTED
     * @param object  : the param passed to the handler
     */
    public <T, K> void waitForConnection(final AsyncHandler<T, K> handler, final T object) {

        // Each call replaces connectTask, so cancelTask only reaches the most recent task.
        connectTask = new AsyncTask<Void, Void, Void>() {
            int tries = 0;

            @Override
            protected Void doInBackground(Void... objects) {
                Log.d(TAG, "doInBackground: ");
                // The first check is immediate and each later one waits 200 ms. Example: maxTries
                // 3 gives checks at about 0, 200 and 400 ms, then tries reaches 3 and the loop
                // ends. With maxTries 0 or less the equality never holds, so polling goes on until
                // connected.
                for (; ; ) {
                    if (tries > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (ServiceLocator.getInstance().getConnectionState() == BinderSdkApi.ConnectionState.CONNECTED) {
                        Log.i(TAG, "doTry: success after tried {} times", tries);
                        return null;
                    }
                    ++tries;
                    if (tries == maxTries) {
                        Log.i(TAG, "doTry: reach to the max {} times", maxTries);
                        return null;
                    }
                    Log.i(TAG, "doTry: already tried {} times", tries);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d(TAG, "onPostExecute: ");
                // The state is read again here rather than taken from the loop. If connected but
                // handler is null, neither branch runs and callback gets no onFinished.
                if (ServiceLocator.getInstance().getConnectionState() != BinderSdkApi.ConnectionState.CONNECTED) {
                    Log.d(TAG, "onPostExecute: connection disconnected");
                    if (callback != null)
                        callback.onFinished(false);
                } else if (handler != null) {
                    Log.d(TAG, "onPostExecute: connected");
                    handler.execute(object);
                    if (callback != null)
                        callback.onFinished(true);
                }
            }

            // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
            // handler does not run.
            @Override
            protected void onCancelled() {
                Log.d(TAG, "onCancelled: ");
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            protected void onPreExecute() {
                Log.d(TAG, "onPreExecute: ");
                tries = 0;
                if (callback != null)
                    callback.onStart();
            }
        };
        // The thread pool executor lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor; doInBackground never reads the parameter
        // array.
        connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * onStart is sent only by waitForConnection; the static helpers report just onFinished and
     * onCancel.
     */
    public interface ConnectionCallback {
        void onStart();

        void onFinished(boolean connected);

        void onCancel();
    }

    public void cancelTask() {
        if (connectTask != null) {
            connectTask.cancel(true);
            connectTask = null;
        }
    }


    public static void runWhenConnectedWithProxy(final boolean isProxyEnabled, final Runnable r, final ConnectionCallback cb, int maxTries) {
        ThreadUtils.executeBySingle(new ThreadUtils.Task<Boolean>() {

            // Counts checks from 1. Example: maxTries 3 checks with tries 1, 2 and 3 and then
            // stops; because the body runs before the condition, maxTries 0 still checks once.
            private int tries = 1;

            @Override
            public Boolean doInBackground() throws Throwable {
                boolean isConnected = false;
                do {
                    if (tries > 1) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    isConnected = ServiceLocator.getInstance().getConnectionState() == BinderSdkApi.ConnectionState.CONNECTED;
                    Log.v(TAG, "isConnected={}, isProxyEnabled={}", isConnected, isProxyEnabled);
                    if (!isConnected && isProxyEnabled) {
                        boolean isProcessingProxy = ApplicationDelegate.getInstance().isProxyAuthInProgress();
                        Log.v(TAG, "isProcessingProxy={}", isProcessingProxy);
                        if (isProcessingProxy) {
                            // keep waiting without counting the try while proxy authentication runs
                            Log.v(TAG, "try count={}", tries);
                            // continue goes straight to the while condition with tries unchanged,
                            // and that condition still holds while disconnected, so this wait is
                            // not capped by maxTries.
                            continue;
                        }
                    }
                    Log.v(TAG, "try count={}", tries);
                    ++tries;
                } while (!isConnected && tries <= maxTries);
                return isConnected;
            }

            @Override
            public void onSuccess(Boolean isConnected) {
                Log.d(TAG, "onSuccess() isConnected={}", isConnected);
                // As in waitForConnection, a null Runnable on success means cb gets no onFinished.
                if (!isConnected) {
                    if (cb != null)
                        cb.onFinished(false);
                } else {
                    if (r != null) {
                        r.run();
                        if (cb != null)
                            cb.onFinished(true);
                    }
                }
            }

            @Override
            public void onFail(Throwable t) {
            }

            @Override
            public void onCancel() {
                if (cb != null)
                    cb.onCancel();
            }
        }, 5);
    }


    /**
     * @param r        RUN after connected
     * @param cb       CALLBACK after connected
     * @param maxTries "higher than #maxTries" means updating fail, then ignore the RUNNABLE
     */
    public static void runWhenConnected(final Runnable r, final ConnectionCallback cb, int maxTries) {
        runWhenConnectedWithProxy(false, r, cb, maxTries);
    }

}
