/*
 * Value object holding an object id and item id, copied from or converted back into an
 * OrgTeamGroup.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.OrgTeamGroup;

@Parcel
public class TeamMemberVO extends EntityVO {

    public void copyFrom(OrgTeamGroup teamMember) {
        setObjectId(teamMember.getObjectId());
        // The team member's getId becomes the item id.
        setItemId(teamMember.getId());
    }

    public OrgTeamGroup toTeamMember() {
        OrgTeamGroup temp = new OrgTeamGroup();
        temp.setItemId(super.getItemId());
        temp.setObjectId(super.getObjectId());
        return temp;
    }
}
