/*
 * Completion callback for leaving the current meet before joining a ringing one. On success and on
 * error alike, it dismisses the shared progress dialog and re-runs the activity's join step with
 * the clicked view.
 */
package com.belrazo.binder.ui.meet.ring;

import android.view.View;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;

class JoinCallback implements Callback<Void> {

    final MeetRingActivity activity;
    final View view;

    @Override
    public void onError(ListItem error) {
        ProgressDialogManager.dismissDialog();
        activity.onJoinClick(view);
    }

    @Override
    public void onSuccess(Void input) {
        ProgressDialogManager.dismissDialog();
        activity.onJoinClick(view);
    }

    JoinCallback(MeetRingActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
}
