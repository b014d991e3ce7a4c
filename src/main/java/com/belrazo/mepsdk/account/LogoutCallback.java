/*
 * Finishes the delete-then-add path that AccountStatusCallback starts. Success and error of the
 * deletion both call internalAddAccount3 with the arguments stored in that callback, so the add is
 * tried either way.
 */
package com.belrazo.mepsdk.account;

import app.meet3.ResultListener;

class LogoutCallback implements ResultListener<Void> {
    final AccountStatusCallback statusCallback;

    LogoutCallback(AccountStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void onSuccess(Void result) {
        this.statusCallback.viewModel.internalAddAccount3(this.statusCallback.domain, this.statusCallback.account, this.statusCallback.name, this.statusCallback.isPhoneNumber, this.statusCallback.remark, this.statusCallback.businessType, this.statusCallback.accountData, this.statusCallback.userType);
    }

    @Override
    public void onError2(int errorCode, String message) {
        // After a failed delete, canAddDomain inside internalAddAccount3 refuses the domain if
        // accountStore still lists it, and FAILED with code 1 is published.
        this.statusCallback.viewModel.internalAddAccount3(this.statusCallback.domain, this.statusCallback.account, this.statusCallback.name, this.statusCallback.isPhoneNumber, this.statusCallback.remark, this.statusCallback.businessType, this.statusCallback.accountData, this.statusCallback.userType);
    }
}
