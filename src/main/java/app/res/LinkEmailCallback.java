/*
 * Uses the current account's status to decide whether a link by email must first remove a
 * logged-out local account. If it must, the account is deleted and LinkEmailRetryCallback resumes
 * the link from the fields stored here. Otherwise MepClientInternal.doLinkWithEmail runs at once
 * with the same values. The fields are filled by position from linkWithEmail, so userName holds
 * the email the link uses and email holds the tpToken.
 */
package app.res;

import app.meet3.ResultListener;
import app.model.AccountEntity;
import app.ui.listener.ResultCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

class LinkEmailCallback implements ResultListener<AccountEntity> {
    final String userName;
    final String password;
    final String email;
    final String sessionToken;
    final boolean refresh;
    final String ticket;
    final String credential;
    final ResultCallback callback;

    LinkEmailCallback(final String userName, final String password, final String email,
                      final String sessionToken, final boolean refresh,
                      final String ticket, final String credential,
                      final ResultCallback callback) {
        this.userName = userName;
        this.password = password;
        this.email = email;
        this.sessionToken = sessionToken;
        this.refresh = refresh;
        this.ticket = ticket;
        this.credential = credential;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccountEntity account) {
        Log.d("MEPClientInternal", "linkWithEmail(), account={}, state={}", account,
                account != null ? account.getStatus() : null);
        // A null account goes to the else branch and links directly.
        if (account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account, new LinkEmailRetryCallback(this));
        } else {
            MepClientInternal.doLinkWithEmail(userName, password, email, sessionToken, refresh, ticket, credential, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }
}
