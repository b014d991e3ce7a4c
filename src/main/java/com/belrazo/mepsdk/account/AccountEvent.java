package com.belrazo.mepsdk.account;

import app.model.AccountEntity;

/**
 * What happened to a signed-in account: deleted, logged out, or switched away from. For a switch,
 * lastAccount is the account left and account the one switched to; otherwise both are the account
 * the operation was on.
 */
public class AccountEvent {
    public enum AccountOperationType {
        DELETED,
        LOGGEDOUT,
        SWITCHED
    }

    private final AccountEntity lastAccount;
    private final AccountEntity account;
    private final AccountOperationType operationType;

    public AccountEvent(AccountEntity account, AccountOperationType operationType) {
        this(account, account, operationType);
    }

    public AccountEvent(AccountEntity lastAccount, AccountEntity account, AccountOperationType operationType) {
        this.lastAccount = lastAccount;
        this.account = account;
        this.operationType = operationType;
    }

    public AccountEntity getLastAccount() {
        return lastAccount;
    }

    public AccountEntity getAccount() {
        return account;
    }

    public AccountOperationType getOperationType() {
        return operationType;
    }
}
