package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Group;

/**
 * A UI view object of {@link Group}.
 */
@Parcel
public class UserTeamVO extends EntityVO {
    public static final String NAME = "UserTeamVO";

    public UserTeamVO() {
    }

    /**
     * Same result as calling copyFrom on a new instance.
     */
    public static UserTeamVO from(Group group) {
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.setObjectId(group.getObjectId());
        userTeamVO.setItemId(group.getId());
        return userTeamVO;
    }

    public void copyFrom(Group group) {
        setObjectId(group.getObjectId());
        setItemId(group.getId());
    }

    /**
     * Only the two ids are restored on the new Group.
     */
    public Group toUserTeam() {
        // Converts back to Group
        Group group = new Group();
        group.setItemId(getItemId());
        group.setObjectId(getObjectId());
        return group;
    }
}
