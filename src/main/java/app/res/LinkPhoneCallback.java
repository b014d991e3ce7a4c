/*
 * Checks the current account's status before a link by phone number and removes a logged-out local
 * account first when needed. The deletion hands over to LinkPhoneRetryCallback, which resumes from
 * the fields kept here. Any other status, or no account, calls
 * MepClientInternal.doLinkWithPhoneNumber directly. Values arrive by position from
 * linkWithPhoneNumber, so userName holds the phone number and email holds the tpToken.
 */
package app.res;

import app.meet3.ResultListener;
import app.model.AccountEntity;
import app.ui.listener.ResultCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

class LinkPhoneCallback implements ResultListener<AccountEntity> {

    final String userName;
    final String password;
    final String email;
    final String sessionToken;
    final boolean refresh;
    final String ticket;
    final String credential;
    final ResultCallback callback;

    LinkPhoneCallback(final String userName, final String password, final String email,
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
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account={}, state={}", account,
                account != null ? account.getStatus() : null);
        // No account at all counts as not logged out and links straight away.
        if (account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account, new LinkPhoneRetryCallback(this));
        } else {
            MepClientInternal.doLinkWithPhoneNumber(userName, password, email, sessionToken, refresh, ticket, credential, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }
}
