/*
 * Holds a group membership's object id and item id for the UI layer and turns them into a
 * BinderMember carrying the same two ids. from builds a new instance, while copyFrom overwrites an
 * existing one. Both take the ids from the same GroupMembership getters.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.BinderMember;
import app.model.GroupMembership;

@Parcel
public class BinderMemberVO extends EntityVO {
    public final static String NAME = "BinderMemberVO";

    public BinderMemberVO() {
    }

    public static BinderMemberVO from(GroupMembership binderMembership) {
        BinderMemberVO member = new BinderMemberVO();
        member.setObjectId(binderMembership.getObjectId());
        member.setItemId(binderMembership.getId());
        return member;
    }

    public void copyFrom(GroupMembership binderMembership) {
        super.setObjectId(binderMembership.getObjectId());
        super.setItemId(binderMembership.getId());
    }

    public BinderMember toBinderMember() {
        BinderMember membership = new BinderMember();
        membership.setId(super.getItemId());
        membership.setObjectId(super.getObjectId());
        return membership;
    }
}
