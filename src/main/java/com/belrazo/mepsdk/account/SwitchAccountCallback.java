/*
 * Result of switching to the ringing account, carrying the call flag, meet key and account needed
 * to join afterwards. On success it queues a PendingCallAction with itself, opens the MEP window,
 * hides the ring screen's progress snackbar and finishes that screen. On failure it hides the
 * snackbar, then runs the session-expired flow for error 408 or shows a retry dialog whose button
 * finishes the screen.
 */
package com.belrazo.mepsdk.account;

import android.content.DialogInterface;
import android.os.Build;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.util4.PendingActionQueue;

import app.model.AccountEntity;

import app.res.MepClientInternal;

import app.meet3.ResultListener;

class SwitchAccountCallback implements ResultListener<Void> {
    final MultiMeetRingActivity activity;
    final boolean isCall;
    final String meetId;
    final AccountEntity account;

    SwitchAccountCallback(MultiMeetRingActivity activity, boolean isCall,
                          String meetId, AccountEntity account) {
        this.activity = activity;
        this.isCall = isCall;
        this.meetId = meetId;
        this.account = account;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d("MultiMeetRingActivity", "switchAccount: success");
        PendingActionQueue.getInstance().enqueue(new PendingCallAction(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MepClientInternal.showMepWindow(activity, false, false);
        } else {
            MepClientInternal.showMepWindow(activity, true, false);
        }
        if (activity.progressSnackbar != null
                && activity.progressSnackbar.isShown()) {
            activity.progressSnackbar.dismiss();
        }
        activity.finish();
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        if (activity.progressSnackbar != null
                && activity.progressSnackbar.isShown()) {
            activity.progressSnackbar.dismiss();
        }
        // Error 408 is handled as an expired session for the account being switched to, using the
        // ring screen's re-login dialog.
        if (errorCode == 408) {
            activity.handleSessionExpired(activity, account.getUserId());
        } else {
            AndroidUtils.showRetryDialog(activity, (dialog, which) -> onDialogDismissed(dialog, which));
        }
    }

    private void onDialogDismissed(DialogInterface dialog, int which) {
        activity.finish();
    }
}
