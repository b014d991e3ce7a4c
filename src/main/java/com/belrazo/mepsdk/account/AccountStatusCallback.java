/*
 * Handles the status check that addOrReloginAccount starts for a domain that already has an
 * account. It keeps every add argument so the add can go on after the asynchronous query. A
 * LOGGED_OUT account is deleted with a LogoutCallback, which then adds. Any other result adds
 * directly through the view model's internalAddAccount3.
 */
package com.belrazo.mepsdk.account;

import app.meet3.ResultListener;
import app.model.AccountEntity;

import com.belrazo.util.Log;

class AccountStatusCallback implements ResultListener<AccountEntity> {
    /**
     * These fields are package-visible because LogoutCallback reads them to repeat the same add
     * once deletion finishes.
     */
    final String account;
    final boolean businessType;
    final String remark;
    final boolean isPhoneNumber;
    final String name;
    final String domain;
    final MultiAccountViewModel viewModel;
    final String accountData;
    final String userType;

    AccountStatusCallback(MultiAccountViewModel viewModel, String domain, String account, String name, boolean isPhoneNumber, String remark, boolean businessType, String accountData, String userType) {
        this.viewModel = viewModel;
        this.domain = domain;
        this.account = account;
        this.name = name;
        this.isPhoneNumber = isPhoneNumber;
        this.remark = remark;
        this.businessType = businessType;
        this.accountData = accountData;
        this.userType = userType;
    }

    @Override
    public void onSuccess(AccountEntity result) {
        Log.d("MultiAccountViewModel", "queryAccountStatus(), account={}, state={}", result, result != null ? result.getStatus() : null);
        // A logged-out account for the domain is deleted first, then added again.
        if (result != null && result.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(result, new LogoutCallback(this));
        } else {
            // A null result, or any status other than LOGGED_OUT, skips deletion and uses the
            // stored arguments as they are.
            this.viewModel.internalAddAccount3(this.domain, this.account, this.name, this.isPhoneNumber, this.remark, this.businessType, this.accountData, this.userType);
        }

    }

    @Override
    public void onError2(int errorCode, String message) {
    }
}
