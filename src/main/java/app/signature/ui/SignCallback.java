/*
 * Receives the user picked in the invite screen that SignStatusFragment launches, and turns that
 * user id into a reassignment request through the fragment's presenter. SubmitCallback receives
 * the request's outcome. Errors open either the UserCapUtil dialog or an alert whose handler
 * restarts signing for the same selected signee.
 */
package app.signature.ui;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.util4.UserCapUtil;

import app.meet3.ResultListener;

class SignCallback implements ResultListener<String> {
    final SignStatusFragment fragment;

    @Override
    public void onError2(int errorCode, String errorMessage) {
        // Code 120 takes its own path. Every other code goes to the retry alert, and only 3000
        // sets its flag.
        if (errorCode == 120) {
            UserCapUtil.showLimitDialog(fragment.requireActivity());
        } else {
            showErrorDialog(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(String userId) {
        // The binder, step item, signee and assignee all come from the fragment state that
        // startSigning filled. The picked user id is passed after them.
        fragment.presenter.submitSignature(
            fragment.state.binderId,
            fragment.state.stepItemId,
            fragment.state.selectedSignee,
            fragment.state.assignee.getUserId(),
            userId,
            new SubmitCallback(this));
    }

    SignCallback(SignStatusFragment fragment) {
        this.fragment = fragment;
    }

    private void retrySigning(DialogInterface dialog, int which) {
        fragment.startSigning(fragment.state.selectedSignee);
    }

    final void showErrorDialog(boolean removedFromBoard) {
        AndroidUtils.showYesNoAlert(fragment.requireActivity(), removedFromBoard, (dialog, which) -> retrySigning(dialog, which), null);
    }
}
