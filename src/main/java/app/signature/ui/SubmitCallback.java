/*
 * Handles the outcome of a reassignment that SignCallback submitted. Success clears the fragment's
 * selected signee and assignee, so onSignResult drops later picker results, and then shows a
 * snackbar. Failure reuses SignCallback's retry alert.
 */
package app.signature.ui;

import app.res.StringRes;

import app.util4.SnackbarUtils;

import app.meet3.ResultListener;

class SubmitCallback implements ResultListener<Void> {
    final SignCallback signCallback;

    @Override
    public void onError2(int errorCode, String errorMessage) {
        // Only code 3000 sets the alert's flag.
        signCallback.showErrorDialog(errorCode == 3000);
    }

    @Override
    public void onSuccess(Void result) {
        signCallback.fragment.state.selectedSignee = null;
        signCallback.fragment.state.assignee = null;
        SnackbarUtils.showStringResAtBottom(signCallback.fragment.contentView, StringRes.reassign_success, -1);
    }

    SubmitCallback(SignCallback callback) {
        this.signCallback = callback;
    }
}
