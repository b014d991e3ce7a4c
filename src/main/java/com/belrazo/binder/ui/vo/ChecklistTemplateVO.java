/*
 * Value object holding an object id and item id, with copies to and from a CollectionUtils.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import model.CollectionUtils;

@Parcel
public class ChecklistTemplateVO extends EntityVO {
    public static final String NAME = "ChecklistTemplateVO";

    public void copyFrom(CollectionUtils template) {
        setObjectId(template.getObjectId());
        // The source's getId becomes the item id, and toChecklistTemplate hands it back through
        // setItemId.
        setItemId(template.getId());
    }

    public CollectionUtils toChecklistTemplate() {
        CollectionUtils temp = new CollectionUtils();
        temp.setObjectId(getObjectId());
        temp.setItemId(getItemId());
        return temp;
    }
}
