package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.BinderTransaction;
import app.model.TxnFolder;

/**
 * Parcelable view object holding only the object id and item id of a TxnFolder, so it can be
 * passed between screens.
 */
@Parcel
public class TxnFolderVO extends EntityVO {
    public static final String NAME = "folder";

    public TxnFolderVO() {

    }

    public void copyFrom(TxnFolder folder) {
        this.setObjectId(folder.getObjectId());
        this.setItemId(folder.getId());
    }

    /**
     * Rebuilds a folder from the two stored ids via a BinderTransaction rather than setting them
     * directly.
     */
    public TxnFolder toTxnFolder() {
        BinderTransaction binderTransaction = new BinderTransaction(getObjectId(), getItemId());
        TxnFolder txnFolder = new TxnFolder(binderTransaction);
        return txnFolder;
    }
}
