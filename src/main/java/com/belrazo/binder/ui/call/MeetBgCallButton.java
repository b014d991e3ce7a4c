/*
 * Builds a call button from an icon, a label and a background container, all found by ID when
 * inflation finishes. setEnabled passes the state to all three children before applying it to the
 * button itself. The setters change the icon image and the label's text and color.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.IdRes;
import app.res.ColorResources;

public class MeetBgCallButton extends FrameLayout {
    /**
     * Static, so all instances share one value. It is reloaded from the call button tint resource
     * whenever any instance finishes inflating.
     */
    private static int tintColor;
    private ImageView iconView;
    private TextView labelView;
    private View containerView;

    public MeetBgCallButton(final Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        MeetBgCallButton.tintColor = this.getContext().getResources().getColor(ColorResources.call_button_tint);
        this.iconView = (ImageView) super.findViewById(IdRes.call_button_icon);
        this.labelView = (TextView) super.findViewById(IdRes.call_button_text);
        this.containerView = super.findViewById(IdRes.call_button_bg);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The children are looked up in onFinishInflate, so calling this earlier would reach null
        // fields.
        this.containerView.setEnabled(enabled);
        this.iconView.setEnabled(enabled);
        this.labelView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setIcon(int resId) {
        this.iconView.setImageResource(resId);
    }


    public void setText(int resId) {
        this.labelView.setText(resId);
    }

    public void setTextColor(int color) {
        this.labelView.setTextColor(color);
    }
}
