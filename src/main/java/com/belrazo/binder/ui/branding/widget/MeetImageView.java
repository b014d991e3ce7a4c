/*
 * Supplies the organization branding color filter as the normal filter. The base class switches to
 * its disabled color when the view is disabled. The constructor applies the normal filter at once,
 * so it is in place before the first drawable state change.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import app.branding.OrgBranding;

import com.belrazo.binder.ui.branding.widget.base.ColorFilterImageView;

public class MeetImageView extends ColorFilterImageView {
    public MeetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyNormalColorFilter();
    }

    //set color filter
    private void applyNormalColorFilter() {
        setColorFilter(getNormalColorFilter());
    }

    @Override
    protected ColorFilter getNormalColorFilter() {
        return OrgBranding.getInstance().getNewColorFilter();
    }
}
