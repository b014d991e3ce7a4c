/*
 * Finishes a role reassignment. On failure it asks ReassignListener for its retry dialog, passing
 * errorCode 3000 as the conflict flag. On success it clears the activity's selected member and
 * shows a snackbar.
 */
package com.belrazo.mepsdk.domain;

import app.meet3.ResultListener;
import app.res.IdRes;
import app.res.StringRes;
import app.util4.SnackbarUtils;

class ReassignCompleteListener implements ResultListener<Void> {
    final ReassignListener listener;

    ReassignCompleteListener(ReassignListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError2(int errorCode, String message) {
        this.listener.showReassignErrorDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void value) {
        listener.activity.selectedMember = null;
        SnackbarUtils.showStringRes(listener.activity.findViewById(IdRes.chatSettingContainer), StringRes.reassignSuccess, -1);
    }
}
