/*
 * Completes an account switch once the running meet has been left. It closes the progress dialog
 * shown by onSwitchAccountConfirmed and hands the chosen account to the switch listener. If
 * leaving the meet fails, the account is still selected, synchronously; on success the selection
 * is posted to the main-thread handler instead.
 */
package app.res;

import app.model.AccountEntity;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;

class MeetSwitchCallback implements Callback<Void> {

    final MepClientInternal.AccountSwitchListener listener;
    final AccountEntity account;

    MeetSwitchCallback(final MepClientInternal.AccountSwitchListener listener, final AccountEntity account) {
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void onError(ListItem listItem) {
        ProgressDialogManager.dismissDialog();
        if (listener != null) {
            listener.onAccountSelected(account);
        }
    }

    @Override
    public void onSuccess(Void aVoid) {
        ProgressDialogManager.dismissDialog();
        if (listener != null) {
            MepClientInternal.mainHandler.post(() -> dispatch(listener, account));
        }
    }

    private static void dispatch(final MepClientInternal.AccountSwitchListener listener, final AccountEntity acct) {
        listener.onAccountSelected(acct);
    }
}
