package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.NamedItemBinder;

@Parcel
public class BizGroupUnitVO extends EntityVO {
    public static final String NAME = "BizGroupUnitVO";

    /**
     * Copies just the object id and item id from the NamedItemBinder.
     */
    public void copyFrom(NamedItemBinder unit) {
        setObjectId(unit.getObjectId());
        setItemId(unit.getId());
    }

    /**
     * Returns a new NamedItemBinder that holds only the two ids, not the original unit.
     */
    public NamedItemBinder toBizGroupUnit() {
        NamedItemBinder unit = new NamedItemBinder();
        unit.setObjectId(getObjectId());
        unit.setId(getItemId());

        return unit;
    }
}
