/*
 * Keeps a board's object id and item id for the UI, plus an inner object id. from and copyFrom
 * fill the inner id with the same board object id. toBinderObject rebuilds a Board from the object
 * id and item id only, so the inner id stays on this value object and travels with it when
 * parcelled.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Board;

@Parcel
public class BinderObjectVO extends EntityVO {
    public final static String NAME = "BinderObjectVO";

    private String mInnerObjectId;

    public BinderObjectVO() {
    }

    public static BinderObjectVO from(Board binderBoard) {
        BinderObjectVO object = new BinderObjectVO();
        object.setObjectId(binderBoard.getObjectId());
        object.setItemId(binderBoard.getId());
        object.setInnerObjectId(binderBoard.getObjectId());
        return object;
    }

    public void copyFrom(Board binderBoard) {
        super.setObjectId(binderBoard.getObjectId());
        super.setItemId(binderBoard.getId());
        setInnerObjectId(binderBoard.getObjectId());
    }

    public Board toBinderObject() {
        Board binderObject = new Board();
        binderObject.setObjectId(super.getObjectId());
        binderObject.setId(super.getItemId());
        return binderObject;
    }

    public String getInnerObjectId() {
        return mInnerObjectId;
    }

    public void setInnerObjectId(String mInnerObjectId) {
        this.mInnerObjectId = mInnerObjectId;
    }
}
