/*
 * Carries a Page's object id and id, the id kept as item id, for parceling.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Page;

@Parcel
public class BinderPageVO extends EntityVO {

    public static final String NAME = "BinderPageVO";

    public void copyFrom(Page page) {
        setObjectId(page.getObjectId());
        setItemId(page.getId());
    }

    /**
     * The returned Page is new and holds only those two ids.
     */
    public Page toBinderPage() {
        Page page = new Page();

        page.setObjectId(getObjectId());
        page.setId(getItemId());

        return page;
    }
}
