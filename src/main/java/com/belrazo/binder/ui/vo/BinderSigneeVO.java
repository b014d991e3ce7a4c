/*
 * Keeps a SignatureRequest's object id and id, the id stored as item id, and turns them back into
 * a fresh SignatureRequest.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.SignatureRequest;

@Parcel
public class BinderSigneeVO extends EntityVO {
    public static final String NAME = "BinderSigneeVO";

    public void copyFrom(SignatureRequest signee) {
        setObjectId(signee.getObjectId());
        setItemId(signee.getId());
    }

    /**
     * Only the two ids are set on the new request.
     */
    public SignatureRequest toBinderSignee() {
        SignatureRequest signee = new SignatureRequest();
        signee.setId(getItemId());
        signee.setObjectId(getObjectId());

        return signee;
    }
}
