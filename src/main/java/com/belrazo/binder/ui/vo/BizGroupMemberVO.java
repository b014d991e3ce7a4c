/*
 * Copies a BizGroupMember's object id and id, the id as item id, and rebuilds a new BizGroupMember
 * from them.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.BizGroupMember;

@Parcel
public class BizGroupMemberVO extends EntityVO {
    /**
     * Its value matches the class's simple name.
     */
    public static final String NAME = "BizGroupMemberVO";

    public void copyFrom(BizGroupMember member) {
        setObjectId(member.getObjectId());
        setItemId(member.getId());
    }

    public BizGroupMember toBizGroupMember() {
        BizGroupMember member = new BizGroupMember();
        member.setObjectId(getObjectId());
        member.setId(getItemId());

        return member;
    }
}
