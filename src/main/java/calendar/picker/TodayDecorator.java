/*
 * Gives every calendar day a state-based selection drawable in the accent color: the tinted
 * today-selection layers when checked, a ripple or solid circle while pressed, and a transparent
 * circle otherwise. The dialog uses it only in single-day mode.
 */
package calendar.picker;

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

/**
 * Decorate every day with the checked and pressed state drawables
 */
public class TodayDecorator extends CircleRippleFactory {

    private StateListDrawable stateDrawable;
    private int color;

    public TodayDecorator(Context context, int selectionColor) {
        this.color = selectionColor;
        // mutate() keeps the tint set below from changing other drawables loaded from the same
        // resource.
        LayerDrawable todayDrawable = (LayerDrawable) ContextCompat.getDrawable(context, DrawableResources.todaySelection).mutate();

        // Only layer 0 is recolored; any other layers keep their resource colors.
        GradientDrawable todayCircle = (GradientDrawable) todayDrawable.getDrawable(0);
        todayCircle.setColor(color);

        Rect rect = todayDrawable.getBounds();

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, todayDrawable);

        // Ripples need API 21, so older versions show a solid accent circle while pressed. States
        // match in the order added, so checked wins over pressed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createRippleDrawable(color, rect));
        } else {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createCircleDrawable(color));
        }
        stateDrawable.addState(new int[]{}, createCircleDrawable(Color.TRANSPARENT));

    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Every day is decorated; only the checked or pressed state makes the drawable visible.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }

}
