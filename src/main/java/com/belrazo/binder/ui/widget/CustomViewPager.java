/*
 * A ViewPager whose swiping can be switched off and whose height can follow its tallest child.
 * Both touch methods return false while scrolling is disabled, and exceptions from the base touch
 * handling are printed and treated as unhandled events.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean autoAdjust = false;
    boolean scrollEnabled = true;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Not intercepting leaves touches to the children while paging is off.
        if (!this.scrollEnabled) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        // when enabled, the pager takes the height of its tallest child
        if (this.autoAdjust) {
            int i3 = 0;
            for (int i4 = 0; i4 < getChildCount(); i4++) {
                View childAt = getChildAt(i4);
                // Each child is measured with the pager's width spec and an unspecified height
                // (mode 0), so it reports its full natural height.
                childAt.measure(i, MeasureSpec.makeMeasureSpec(0, 0));
                if (childAt.getMeasuredHeight() > i3) {
                    i3 = childAt.getMeasuredHeight();
                }
            }
            // With no children, or only zero-height ones, the height from super.onMeasure stands.
            if (i3 > 0) {
                setMeasuredDimension(getMeasuredWidth(), i3);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!this.scrollEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setAutoAdjust(boolean z) {
        this.autoAdjust = z;
    }

    public void setScrollEnable(boolean z) {
        this.scrollEnabled = z;
    }
}
