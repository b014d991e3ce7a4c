/*
 * Carries a UserRelation's objectId and id (stored as itemId) for the UI; from builds a new object
 * from a relation, copyFrom refills an existing one, and toUserRelation rebuilds a relation.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.UserRelation;

/**
 * A UI view object of {@link UserRelation}
 */
@Parcel
public class UserRelationVO extends EntityVO {
    public static final String NAME = "UserRelationVO";

    public UserRelationVO() {
    }

    public static UserRelationVO from(UserRelation userRelation) {
        UserRelationVO userRelationVO = new UserRelationVO();

        userRelationVO.setObjectId(userRelation.getObjectId());
        userRelationVO.setItemId(userRelation.getId());

        return userRelationVO;
    }

    public void copyFrom(UserRelation userRelation) {
        this.setObjectId(userRelation.getObjectId());
        this.setItemId(userRelation.getId());
    }

    public UserRelation toUserRelation() {
        // Passes objectId first and itemId second to the UserRelation constructor.
        UserRelation userRelation = new UserRelation(getObjectId(), getItemId());
        return userRelation;
    }
}
