/*
 * Copies a UserBinder's objectId and id into this object's objectId and itemId, and can rebuild a
 * new UserBinder holding only those two values; fromUserBinder runs copyFrom on a fresh instance.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.UserBinder;

/**
 * A UI view object of {@link UserBinder}
 */
@Parcel
public class UserBinderVO extends EntityVO {
    public static final String NAME = "UserBinderVO";

    public UserBinderVO() {
    }

    public static UserBinderVO fromUserBinder(UserBinder userBinder) {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        return userBinderVO;
    }

    public void copyFrom(UserBinder userBinder) {
        this.setObjectId(userBinder.getObjectId());
        this.setItemId(userBinder.getId());
    }

    public UserBinder toUserBinder() {
        // Converts back to UserBinder
        UserBinder userBinder = new UserBinder();
        userBinder.setObjectId(getObjectId());
        userBinder.setItemId(getItemId());
        return userBinder;
    }

    /**
     * Sets the same two fields copyFrom fills, objectId first; both arguments are Strings, so
     * swapping them would compile but store the ids in the wrong fields.
     */
    public UserBinderVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

}
