/*
 * Binds a meeting slot's date into a header row, colouring it by whether the slot falls today,
 * later, or earlier, and writing a formatted date-time string with a localized today prefix for
 * same-day slots. Each bind call builds a fresh holder from the row view, so no view lookups are
 * cached between calls.
 */
package app.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import app.chat.item.MeetingSlot;
import com.belrazo.binder.ui.util.AndroidUtils;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringRes;

public class DateHeaderBinder {
    private Context context;

    /**
     * Finds the two text views by id on every construction; nothing reuses a holder across binds.
     */
    static class DateHeaderHolder {
        TextView dateText;
        TextView timeText;

        public DateHeaderHolder(View convertView) {
            dateText = (TextView) convertView.findViewById(IdRes.date_header_title);
            timeText = (TextView) convertView.findViewById(IdRes.date_header_subtitle);
        }
    }

    public DateHeaderBinder(Context c) {
        context = c;
    }

    /**
     * A null item leaves the row untouched, keeping whatever text and colours it had from an
     * earlier bind.
     */
    public void bind(View convertView, MeetingSlot item, int position) {
        if (item != null) {
            DateHeaderHolder holder = createHolder(convertView);
            Date date = item.getDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int themeFutureColor = com.google.android.material.color.MaterialColors.getColor(convertView, ColorRes.future_date_color);
            int themeDefColor = com.google.android.material.color.MaterialColors.getColor(convertView, ColorRes.past_date_color);
            // Today is tested first, so a slot later today gets the today colour rather than the
            // future colour.
            if (DateUtils.isToday(date.getTime())) {
                int color = com.google.android.material.color.MaterialColors.getColor(convertView, ColorRes.today_color);
                holder.dateText.setTextColor(color);
                holder.timeText.setTextColor(color);
            } else {
                Date now = new Date();
                // A slot exactly at the current instant is not strictly later, so it takes the
                // past colour.
                if (date.getTime() > now.getTime()) {
                    holder.dateText.setTextColor(themeFutureColor);
                    holder.timeText.setTextColor(themeFutureColor);
                } else {
                    holder.dateText.setTextColor(themeDefColor);
                    holder.timeText.setTextColor(themeDefColor);
                }
            }
            String header = "";
            String timeStr = "";
            long time = date.getTime();
            // Only same-day slots get the prefix, which carries a trailing space before the time;
            // both branches add flags to the user's time-format setting from AndroidUtils.
            if (DateUtils.isToday(time)) {
                header = context.getResources().getString(StringRes.today) + " ";
                timeStr = DateUtils.formatDateTime(context, time, AndroidUtils.getTimeFormat(context) | 276);
            } else {
                timeStr = DateUtils.formatDateTime(context, time, AndroidUtils.getTimeFormat(context) | 278);
            }
            String text = header + timeStr;
            // Only dateText receives text; timeText is coloured above but never given text here.
            holder.dateText.setText(text);
            holder.timeText.setVisibility(8);
        }
    }

    public DateHeaderHolder createHolder(View convertView) {
        return new DateHeaderHolder(convertView);
    }
}
