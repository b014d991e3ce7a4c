/*
 * Resumes a link by email once the logged-out account's deletion finishes, passing the owner's
 * stored values back to MepClientInternal.doLinkWithEmail. Success and error both retry the link,
 * so a failed delete does not end the request here.
 */
package app.res;

import app.meet3.ResultListener;

class LinkEmailRetryCallback implements ResultListener<Void> {

    final LinkEmailCallback owner;

    LinkEmailRetryCallback(final LinkEmailCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void aVoid) {
        MepClientInternal.doLinkWithEmail(owner.userName, owner.password, owner.email,
                owner.sessionToken, owner.refresh, owner.ticket, owner.credential, owner.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        MepClientInternal.doLinkWithEmail(owner.userName, owner.password, owner.email,
                owner.sessionToken, owner.refresh, owner.ticket, owner.credential, owner.callback);
    }
}
