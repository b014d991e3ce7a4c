/*
 * Static helpers for selection drawables that decorators extend: createCircle makes a solid oval
 * in one color, and createRipple puts a white circle under a RippleDrawable whose ripple takes the
 * pressed color.
 */
package app.calendar.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

public abstract class DrawableFactory implements DayViewDecorator {

    protected static Drawable createCircle(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new android.graphics.drawable.shapes.OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * RippleDrawable needs API 21, so callers must check the version first. On API 21 exactly the
     * ripple gets r as its bounds; on API 22 exactly its hotspot becomes a vertical line at the
     * horizontal center, so r = (0, 0, 40, 40) gives hotspot bounds (20, 0, 20, 40). Other
     * versions keep the defaults.
     */
    protected static Drawable createRipple(int pressedColor, Rect r) {
        ColorStateList clr = ColorStateList.valueOf(pressedColor);
        Drawable drawable = createCircle(Color.WHITE);
        RippleDrawable rippleDrawable = new RippleDrawable(clr, null, drawable);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            rippleDrawable.setBounds(r);
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            int hp = (r.left + r.right) / 2, vp = r.top;
            rippleDrawable.setHotspotBounds(hp, vp, hp, r.bottom);
        }

        return rippleDrawable;
    }
}
