/*
 * Keeps a BinderTransaction's object id and id, the id as item id, for parceling.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.BinderTransaction;

@Parcel
public class BinderTransactionVO extends EntityVO {
    public static final String NAME = "BinderTransactionVO";

    public void copyFrom(BinderTransaction transaction) {
        setObjectId(transaction.getObjectId());
        setItemId(transaction.getId());
    }

    public BinderTransaction toBinderTransaction() {
        // Passes object id first and item id second to BinderTransaction.create.
        return BinderTransaction.create(getObjectId(), getItemId());
    }
}
