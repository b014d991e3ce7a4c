/*
 * Saves AbsMeetFragment's mPanelId and mMeetLink into a Bundle and reads them back, under keys
 * prefixed by the helper's string. restore does nothing on a null Bundle. save calls super first,
 * while restore calls super last.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import icepick.Injector;

public class AbsMeetFragment$$Icepick<T extends AbsMeetFragment> extends Injector.Object<T> {
    private static final Injector.Helper helper = new Injector.Helper("com.belrazo.binder.ui.meet.common.AbsMeetFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) return;
        target.mPanelId = helper.getInt(state, "mPanelId");
        target.mMeetLink = helper.getString(state, "mMeetLink");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        helper.putInt(state, "mPanelId", target.mPanelId);
        helper.putString(state, "mMeetLink", target.mMeetLink);
    }
}
