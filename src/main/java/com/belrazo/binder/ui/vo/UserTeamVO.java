package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Group2;

/**
 * A UI view object of {@link Group2}.
 */
@Parcel
public class UserTeamVO extends EntityVO {
    public static final String NAME = "UserTeamVO";

    public UserTeamVO() {
    }

    /**
     * Same result as calling copyFrom on a new instance.
     */
    public static UserTeamVO from(Group2 group) {
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.setObjectId(group.getObjectId());
        userTeamVO.setItemId(group.getId());
        return userTeamVO;
    }

    public void copyFrom(Group2 group) {
        setObjectId(group.getObjectId());
        setItemId(group.getId());
    }

    /**
     * Only the two ids are restored on the new Group2.
     */
    public Group2 toUserTeam() {
        // Converts back to Group2
        Group2 group = new Group2();
        group.setItemId(getItemId());
        group.setObjectId(getObjectId());
        return group;
    }
}
