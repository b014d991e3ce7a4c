/*
 * Moves five long arguments from any thread onto the Android main thread and hands them to the
 * native onUIPostMessage: postMessage queues a Runnable, which calls onPostMessage, which calls
 * the native method.
 */
package com.belrazo.isdk.network;

import android.os.Handler;
import android.os.Looper;

public class JniUiThreadUtil {
    private final Handler mHandler;

    native private void onUIPostMessage(long arg1, long arg2, long arg3, long arg4, long arg5);

    public JniUiThreadUtil() {
        // Bound to the main looper, not the creating thread's, so every callback runs on the UI
        // thread whichever thread builds this object.
        mHandler = new Handler(Looper.getMainLooper());
    }

    void onPostMessage(long arg1, long arg2, long arg3, long arg4, long arg5) {
        onUIPostMessage(arg1, arg2, arg3, arg4, arg5);
    }

    // Forwards the message to native code on the main thread.
    public void postMessage(final long arg1, final long arg2, final long arg3, final long arg4, final long arg5) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JniUiThreadUtil.this.onPostMessage(arg1, arg2, arg3, arg4, arg5);
            }
        });
    }
}
