/*
 * Mirrors an account's object id and item id for the UI; fromAccount creates one and copyFrom
 * fills it. toAccount builds a new AccountEntity from the object id alone, so the item id does not
 * go back.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.AccountEntity;

@Parcel
public class AccountVO extends EntityVO {
    public final static String NAME = "AccountVO";

    public AccountVO() {

    }

    public static AccountVO fromAccount(AccountEntity account2) {
        AccountVO ret = new AccountVO();
        ret.copyFrom(account2);
        return ret;
    }

    public void copyFrom(AccountEntity account2) {
        super.setObjectId(account2.getObjectId());
        super.setItemId(account2.getId());
    }

    public AccountEntity toAccount() {
        AccountEntity account2 = new AccountEntity(super.getObjectId());
        return account2;
    }
}
