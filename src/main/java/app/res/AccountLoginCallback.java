/*
 * Receives the current account's status before a login and decides whether the local account must
 * be removed first. A logged-out account is deleted, and LogoutRetryCallback then runs the login
 * from the fields held here. Any other status, or no account, logs in at once. The fields carry
 * every login argument unchanged, so either route calls MepClientInternal.doLogin with the same
 * values.
 */
package app.res;

import app.meet3.ResultListener;
import app.model.AccountEntity;
import com.belrazo.mepsdk.account.AccountManager;

class AccountLoginCallback implements ResultListener<AccountEntity> {
    final String userName;
    final String password;
    final String email;
    final String sessionToken;
    final String ticket;
    final String credential;
    final String invitationToken;
    final ResultListener callback;

    AccountLoginCallback(final String userName, final String password, final String email,
                         final String sessionToken, final String ticket, final String credential,
                         final String invitationToken, final ResultListener callback) {
        this.userName = userName;
        this.password = password;
        this.email = email;
        this.sessionToken = sessionToken;
        this.ticket = ticket;
        this.credential = credential;
        this.invitationToken = invitationToken;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AccountEntity account) {
        if (account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account, new LogoutRetryCallback(this));
        } else {
            MepClientInternal.doLogin(userName, password, email, sessionToken, ticket, credential, invitationToken, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // A failed status query ends the login here: the caller gets the error and no login is
        // tried.
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
