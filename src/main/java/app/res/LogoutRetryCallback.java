/*
 * Finishes a login that had to delete a logged-out account first, replaying every argument held by
 * the owning AccountLoginCallback into MepClientInternal.doLogin. Whether the delete succeeded or
 * failed, the login still runs.
 */
package app.res;

import app.meet3.ResultListener;

class LogoutRetryCallback implements ResultListener<Void> {

    final AccountLoginCallback owner;

    @Override
    public void onSuccess(Void aVoid) {
        MepClientInternal.doLogin(owner.userName, owner.password, owner.email,
                owner.sessionToken, owner.ticket, owner.credential, owner.invitationToken, owner.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        MepClientInternal.doLogin(owner.userName, owner.password, owner.email,
                owner.sessionToken, owner.ticket, owner.credential, owner.invitationToken, owner.callback);
    }

    LogoutRetryCallback(final AccountLoginCallback owner) {
        this.owner = owner;
    }
}
