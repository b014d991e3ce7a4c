/*
 * Holds a UserProfile's objectId and id (stored as itemId) and turns them back into a new
 * UserProfile; from and copyFrom set the same two fields, one on a new instance and one in place.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.UserProfile;

/**
 * A UI view object of {@link UserProfile}.
 */
@Parcel
public class UserObjectVO extends EntityVO {
    public static final String NAME = "UserObjectVO";

    public UserObjectVO() {
    }

    public static UserObjectVO from(UserProfile userProfile) {
        UserObjectVO userObjectVO = new UserObjectVO();

        userObjectVO.setObjectId(userProfile.getObjectId());
        userObjectVO.setItemId(userProfile.getId());

        return userObjectVO;
    }

    public void copyFrom(UserProfile userProfile) {
        setObjectId(userProfile.getObjectId());
        setItemId(userProfile.getId());
    }

    public UserProfile toUserObject() {
        // Converts back to UserProfile
        UserProfile userProfile = new UserProfile();
        // Only these two ids are copied onto the new profile.
        userProfile.setItemId(getItemId());
        userProfile.setObjectId(getObjectId());
        return userProfile;
    }
}
