/*
 * Saves and restores BinderFragment's selected tab id and current fragment tag through Icepick's
 * Bundle helper. save writes these two fields after the superclass entries, and restore reads them
 * before delegating to the superclass.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import icepick.Injector;

public class BinderFragment$$Icepick<T extends BinderFragment> extends Injector.Object<T> {
    private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        // With no saved state the fields keep their declared defaults, such as tab 0.
        if (state == null) {
            return;
        }
        target.mSelectedTab = H.getInt(state, "mSelectedTab");
        target.mCurrentFragmentTag = H.getString(state, "mCurrentFragmentTag");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putInt(state, "mSelectedTab", target.mSelectedTab);
        H.putString(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
    }
}
