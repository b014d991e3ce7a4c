package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Base of the settings and profile rows: a ConstraintLayout with a one-pixel divider along its
 * bottom edge. The divider (indentedView) runs from edge to edge unless a subclass indents it in
 * updateMargins().
 */
public class MXCommonItemLayout extends ConstraintLayout {
    protected final View indentedView;

    public MXCommonItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indentedView = new View(context);
        indentedView.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        LayoutParams lp = new LayoutParams(0, 1);
        lp.startToStart = LayoutParams.PARENT_ID;
        lp.endToEnd = LayoutParams.PARENT_ID;
        lp.bottomToBottom = LayoutParams.PARENT_ID;
        addView(indentedView, lp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateMargins();
    }

    /** Sets the divider's margins; the default divider is not indented. */
    protected void updateMargins() {
    }
}
