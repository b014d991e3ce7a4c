/*
 * Runs the deferred start or join of a ringing call on whatever activity it is given, using the
 * call flag and meet key held by its SwitchAccountCallback.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;

import app.util4.PendingAction;

class PendingCallAction extends PendingAction {
    final SwitchAccountCallback callback;

     PendingCallAction(SwitchAccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run(Activity activity) {
        callback.activity.startOrJoinCall(activity, callback.isCall, callback.meetId);
    }
}
