package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The stack activity that shows the signature and initials screens (SignatureInitialsFragment)
 * opened from a page or file being signed; unlike most screens it is not held in portrait.
 */
public class MXSignActivity extends MXStackActivity {
    @Override
    protected boolean shouldLockOrientation() {
        return true;
    }
}
