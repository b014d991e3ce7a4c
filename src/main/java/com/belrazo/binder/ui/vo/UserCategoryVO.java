/*
 * Maps a Category to and from this object by its two ids: copyFrom fills objectId and itemId from
 * the category, and toUserCategory returns a new Category carrying only those.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Category;

/**
 * A UI view object of {@link Category}.
 */
@Parcel
public class UserCategoryVO extends EntityVO {
    public static final String NAME = "UserCategoryVO";


    public void copyFrom(Category category) {
        setObjectId(category.getObjectId());
        setItemId(category.getId());
    }

    public Category toUserCategory() {
        // Converts back to Category
        Category category = new Category();
        category.setObjectId(getObjectId());
        category.setItemId(getItemId());
        return category;
    }
}
