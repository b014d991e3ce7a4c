package app.model;

import android.text.TextUtils;

import app.meet3.MyProfileInteractorImpl;

/**
 * A member of a binder, read through the GroupMembership getters.
 */
public class BinderMember extends GroupMembership {

    public BinderMember() {
    }

    public BinderMember(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
