package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The stack activity registered as activity class 9: it shows WebClipFragment (clipping a web
 * page into a binder) full screen.
 */
public class WebClipActivity extends MXStackActivity {
    @Override
    protected boolean isForceFullscreen() {
        return true;
    }
}
