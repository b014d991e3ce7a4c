/*
 * Value object holding an object id and item id, built from or turned back into a Call.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Call;

@Parcel
public class MeetBinderObjectVO extends EntityVO {
    public static final String KEY = "MeetBinderObjectVO";

    public static MeetBinderObjectVO copyFrom(Call call) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(call.getObjectId());
        vo.setItemId(call.getItemId());
        return vo;
    }

    public Call toMeetBinderObject() {
        // The object id goes through Call's constructor while the item id is set afterwards.
        Call call = new Call(getObjectId());
        call.setItemId(getItemId());
        return call;
    }
}
