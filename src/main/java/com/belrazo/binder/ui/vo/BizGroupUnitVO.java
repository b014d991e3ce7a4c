package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.AttachmentRemover;

@Parcel
public class BizGroupUnitVO extends EntityVO {
    public static final String NAME = "BizGroupUnitVO";

    /**
     * Copies just the object id and item id from the AttachmentRemover.
     */
    public void copyFrom(AttachmentRemover unit) {
        setObjectId(unit.getObjectId());
        setItemId(unit.getId());
    }

    /**
     * Returns a new AttachmentRemover that holds only the two ids, not the original unit.
     */
    public AttachmentRemover toBizGroupUnit() {
        AttachmentRemover unit = new AttachmentRemover();
        unit.setObjectId(getObjectId());
        unit.setId(getItemId());

        return unit;
    }
}
