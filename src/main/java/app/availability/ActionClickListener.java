/*
 * Forwards a click to the adapter's onSwitchChanged, together with the weekday, view holder and
 * position fixed at construction and the view that was clicked.
 */
package app.availability;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final RoutingWeekday ref;
    public final WeekScheduleFragment fragment;
    public final WeekScheduleFragment.DayViewHolder holder;
    public final WeekScheduleFragment.WeekAdapter handler;
    /**
     * Final and taken from the helper argument, so a row bound to another position needs a new
     * listener.
     */
    public final int position;

    public ActionClickListener(RoutingWeekday ref, WeekScheduleFragment fragment, WeekScheduleFragment.DayViewHolder holder,
                               WeekScheduleFragment.WeekAdapter handler, int helper) {
        this.ref = ref;
        this.fragment = fragment;
        this.holder = holder;
        this.handler = handler;
        this.position = helper;
    }

    @Override
    public final void onClick(View actionHandler) {
        this.handler.onSwitchChanged(this.ref, this.holder, this.position, actionHandler);
    }
}
