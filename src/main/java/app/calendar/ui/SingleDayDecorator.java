/*
 * Single-selection decorator that applies one state-list drawable to every day: checked days show
 * the circle layer from a drawable resource tinted with the given color, pressed days show a
 * ripple on API 21 and above or a solid circle below it, and all other days show a transparent
 * circle.
 */
package app.calendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.DayViewFacade;

import app.res.DrawableResources;
import com.prolificinteractive.materialcalendarview.CalendarDay;

public class SingleDayDecorator extends DrawableFactory {
    private StateListDrawable stateDrawable;
    private int color = 0;

    public SingleDayDecorator(Context context, int color) {
        this.color = color;
        // mutate() is called before tinting so the color change does not spread to other drawables
        // loaded from the same resource.
        LayerDrawable l = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.calendar_single_day_selected).mutate();
        GradientDrawable circle = ((GradientDrawable) l.getDrawable(0));
        circle.setColor(this.color);

        Rect bounds = l.getBounds();

        stateDrawable = new StateListDrawable();
        // The checked entry is added before the pressed one, so a selected day keeps its circle
        // while pressed.
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, l);

        if (Build.VERSION.SDK_INT >= 21) {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createRipple(this.color, bounds));
        } else {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createCircle(this.color));
        }
        stateDrawable.addState(new int[]{}, createCircle(Color.TRANSPARENT));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Every day takes the drawable; which look shows depends only on the day view's checked or
        // pressed state.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }
}
