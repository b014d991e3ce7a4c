/*
 * Saves mLastFontId into the fragment's Bundle and restores it from there, under a key that HELPER
 * prefixes with the injector's class name. restore does nothing when the Bundle is null.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;

import icepick.Injector;

public class SignatureInitialsFragment$$Icepick<T extends SignatureInitialsFragment> extends Injector.Object<T> {
    private static final Injector.Helper HELPER
            = new Injector.Helper("com.belrazo.binder.ui.pageview."
            + "sign.SignatureInitialsFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.mLastFontId = HELPER.getInt(state, "mLastFontId");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        HELPER.putInt(state, "mLastFontId", target.mLastFontId);
    }
}
