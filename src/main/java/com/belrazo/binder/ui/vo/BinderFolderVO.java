package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Folder;

@Parcel
public class BinderFolderVO extends EntityVO {
    public final static String NAME = "BinderFolderVO";

    public BinderFolderVO() {
    }

    /**
     * Only the object id and the id are copied. Other BinderFolder state is not kept.
     */
    public void copyFrom(Folder binderFolder) {
        super.setObjectId(binderFolder.getObjectId());
        super.setItemId(binderFolder.getId());
    }

    /**
     * This returns a new BinderFolder carrying only the two ids, not the original object.
     */
    public Folder toBinderFolder() {
        Folder binderFolder = new Folder();
        binderFolder.setObjectId(super.getObjectId());
        binderFolder.setId(super.getItemId());
        return binderFolder;
    }
}
