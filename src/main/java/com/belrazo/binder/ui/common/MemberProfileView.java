package com.belrazo.binder.ui.common;

import android.content.Context;
import android.widget.PopupWindow;

import app.model.GroupMembership;

/** The popup showing one member's profile over the chat; currentKey names the profile last shown. */
public class MemberProfileView extends PopupWindow {
    public static String currentKey = "";

    private final GroupMembership user;

    public MemberProfileView(Context context, GroupMembership user) {
        super(context);
        this.user = user;
    }

    public GroupMembership getUser() {
        return user;
    }
}
