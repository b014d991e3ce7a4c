/*
 * Routes the server's integrity verification result back to FcmPushService: a verdict string goes
 * to checkVerdict with the stored context, while an error code and message are only logged.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;

import com.belrazo.util.Log;

import app.meet3.ResultListener;

/**
 * callback for IntegrityVerifyTask
 */
class IntegrityVerdictCallback implements ResultListener<String> {
    final FcmPushService outer;
    final Context context;

    IntegrityVerdictCallback(FcmPushService outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    @Override
    public void onSuccess(String verdict) {
        outer.checkVerdict(context, verdict);
    }

    @Override
    public void onError2(int i, String s) {
        Log.w("FCM", "Play Integrity: verify token failed, code={}, msg={}", i, s);
    }
}
