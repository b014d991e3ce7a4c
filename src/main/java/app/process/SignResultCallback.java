/*
 * Finishes signing once the step comment is saved: success clears the fragment's pending step and
 * shows a short snackbar, and failure reuses the outer callback's retry dialog.
 */
package app.process;

import com.google.android.material.snackbar.Snackbar;

import app.res.StringRes;
import app.util4.SnackbarUtils;
import app.meet3.ResultListener;

class SignResultCallback implements ResultListener<Void> {
    final SignCallback outerCallback;

    @Override
    public void onSuccess(Void unused) {
        // With pendingItem cleared, handleResult ignores any later activity result.
        outerCallback.fragment.pendingItem = null;
        SnackbarUtils.showStringRes(outerCallback.fragment.getView(), StringRes.transactionSigned, Snackbar.LENGTH_SHORT);
    }

    SignResultCallback(SignCallback outerCallback) {
        this.outerCallback = outerCallback;
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        outerCallback.showRetryDialog(errorCode == 3000);
    }
}
