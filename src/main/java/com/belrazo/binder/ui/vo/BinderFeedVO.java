package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import model.BinderFeed;

@Parcel
public class BinderFeedVO extends EntityVO {
    public final static String NAME = "BinderFeedVO";

    /**
     * Only the object id and the id are copied. All other BinderFeed state is left behind.
     */
    public void copyFrom(BinderFeed binderFeed) {
        super.setObjectId(binderFeed.getObjectId());
        super.setItemId(binderFeed.getId());
    }

    /**
     * This returns a new BinderFeed carrying just the two ids, not the original instance.
     */
    public BinderFeed toBinderFeed() {
        BinderFeed binderFeed = new BinderFeed();
        binderFeed.setObjectId(super.getObjectId());
        binderFeed.setId(super.getItemId());
        return binderFeed;
    }
}
