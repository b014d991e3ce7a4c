package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Call;

@Parcel
public class MeetBinderObjectVO extends EntityVO {
    public static final String KEY = "MeetBinderObjectVO";

    /**
     * Only objectId is copied; itemId stays null.
     */
    public static MeetBinderObjectVO copyFrom(Call call) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(call.getObjectId());
        return vo;
    }

    /**
     * The returned Call carries only the objectId; itemId is dropped.
     */
    public Call toMeetBinderObject() {
        return new Call(getObjectId());
    }
}
