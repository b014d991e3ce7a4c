/*
 * Supplies day decorators with two static drawable builders: a solid oval in a given color, and a
 * ripple in that color clipped to an oval mask. Subclasses use them for the pressed and default
 * states of their state lists.
 */
package calendar.picker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

/**
 * Creates the circle and ripple drawables used by day decorators.
 */
public abstract class CircleRippleFactory implements DayViewDecorator {

    protected static Drawable createCircleDrawable(int color) {
        ShapeDrawable mask = new ShapeDrawable(new OvalShape());
        mask.getPaint().setColor(color);
        return mask;
    }

    protected static Drawable createRippleDrawable(int color, Rect bounds) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        // Only the mask's shape and opacity matter, so its white fill just marks the oval the
        // ripple is clipped to.
        Drawable mask = createCircleDrawable(Color.WHITE);
        RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, null, mask);
        // API 21 gets full bounds; API 22 gets hotspot bounds narrowed to the center column, e.g.
        // 0..100 by 0..80 gives 50,0,50,80. Other versions get neither.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            rippleDrawable.setBounds(bounds);
        }
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            int centerX = (bounds.left + bounds.right)/2;
            rippleDrawable.setHotspotBounds(centerX, bounds.top, centerX, bounds.bottom);
        }
        return rippleDrawable;
    }

}
