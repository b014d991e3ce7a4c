package com.belrazo.meetsdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the view in which the native video engine mxvideo draws a member's picture; with
 * no engine it stays empty.
 */
public class RenderViewGroup extends FrameLayout {
    public RenderViewGroup(Context context) {
        super(context);
    }
}
