/*
 * Continues a link by phone number after the logged-out account's deletion completes, replaying
 * the owner's stored arguments into MepClientInternal.doLinkWithPhoneNumber. The delete's outcome
 * does not matter: success and error run the same link call.
 */
package app.res;

import app.meet3.ResultListener;

class LinkPhoneRetryCallback implements ResultListener<Void> {

    final LinkPhoneCallback owner;

    LinkPhoneRetryCallback(final LinkPhoneCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void aVoid) {
        MepClientInternal.doLinkWithPhoneNumber(owner.userName, owner.password,
                owner.email, owner.sessionToken,
                owner.refresh, owner.ticket, owner.credential, owner.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        MepClientInternal.doLinkWithPhoneNumber(owner.userName, owner.password,
                owner.email, owner.sessionToken,
                owner.refresh, owner.ticket, owner.credential, owner.callback);
    }
}
