package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Feed;

@Parcel
public class BinderFeedVO extends EntityVO {
    public final static String NAME = "BinderFeedVO";

    /**
     * Only the object id and the id are copied. All other Feed state is left behind.
     */
    public void copyFrom(Feed binderFeed) {
        super.setObjectId(binderFeed.getObjectId());
        super.setItemId(binderFeed.getId());
    }

    /**
     * This returns a new Feed carrying just the two ids, not the original instance.
     */
    public Feed toBinderFeed() {
        Feed binderFeed = new Feed();
        binderFeed.setObjectId(super.getObjectId());
        binderFeed.setId(super.getItemId());
        return binderFeed;
    }
}
