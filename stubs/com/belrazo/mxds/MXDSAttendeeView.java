package com.belrazo.mxds;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the view in which the native screen-share engine draws the shared screen; this one
 * stays blank.
 */
public class MXDSAttendeeView extends View {
    public MXDSAttendeeView(Context context) {
        super(context);
    }
}
