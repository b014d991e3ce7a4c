/*
 * Handles the result of the invite activity started for the fragment's pending step. A returned
 * string is saved as that step's comment through the presenter, error 120 opens the limit dialog,
 * and any other error offers a retry that relaunches the invite.
 */
package app.process;

import android.content.DialogInterface;

import app.meet2.TransactionPresenter;
import app.util4.UserCapUtil;
import com.belrazo.binder.ui.util.AndroidUtils;
import app.meet3.ResultListener;

class SignCallback implements ResultListener<String> {
    final TransactionDetailFragment fragment;

    @Override
    public void onError2(int errorCode, String errorMsg) {
        if (errorCode == 120) {
            UserCapUtil.showLimitDialog(fragment.requireActivity());
        } else {
            // The flag passed is only whether the error code equals 3000.
            showRetryDialog(errorCode == 3000);
        }
    }

    SignCallback(TransactionDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Retrying needs fragment.pendingItem to still be set; only a successful comment update clears
     * it.
     */
    private void onRetryClicked(DialogInterface dialogInterface, int i) {
        fragment.onShowDetails(fragment.pendingItem);
    }

    final void showRetryDialog(boolean isAvatarError) {
        AndroidUtils.showYesNoAlert(fragment.requireActivity(),
                isAvatarError, (dialog, i) -> onRetryClicked(dialog, i), null);
    }

    @Override
    public void onSuccess(String s) {
        fragment.presenter.updateStepComment(fragment.pendingItem, s, new SignResultCallback(this));
    }
}
