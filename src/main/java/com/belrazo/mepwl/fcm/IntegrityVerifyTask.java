/*
 * Sends a Play Integrity token to the server through AuthApiClient when send runs; the result goes
 * straight to the supplied listener, which FcmPushService provides as an IntegrityVerdictCallback.
 */
package com.belrazo.mepwl.fcm;

import com.belrazo.util.Log;

import app.meet3.ResultListener;
import app.meet3.AuthApiClient;

import app.util5.EarlyRequestSender;

class IntegrityVerifyTask extends EarlyRequestSender {
    final FcmPushService outer;
    final String token;
    final ResultListener<String> callback;

    IntegrityVerifyTask(FcmPushService outer, String token, ResultListener<String> callback) {
        this.outer = outer;
        this.token = token;
        this.callback = callback;
    }

    @Override
    protected void send() {
        Log.d("FCM", "Play Integrity: verify token...");
        new AuthApiClient().verifyGooglePlayIntegrityToken(token, callback);
    }
}
