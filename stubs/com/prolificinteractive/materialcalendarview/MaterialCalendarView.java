// Stand-in for material-calendarview 2.x (com.prolificinteractive:material-calendarview 2.0, not served here; the
// served 1.4 lacks the 2.x day type): a month grid with arrows to the months around it; days can be
// selected (one, many or a range), decorators style the days, days past the maximum or before the minimum
// are disabled.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {
    public static final int SELECTION_MODE_NONE = 0, SELECTION_MODE_SINGLE = 1, SELECTION_MODE_MULTIPLE = 2,
            SELECTION_MODE_RANGE = 3;
    public static final int SHOW_NONE = 0, SHOW_OTHER_MONTHS = 1, SHOW_OUT_OF_RANGE = 2;

    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final List<CalendarDay> selected = new ArrayList<>();
    private final CheckedTextView[] cells = new CheckedTextView[42];
    private final TextView title;
    private final View previous, next;
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private CalendarDay maxDate;
    private CalendarDay minDate;
    /**
     * Selection colour starts grey here; the library starts from the theme's accent colour.
     */
    private int selectionMode = SELECTION_MODE_SINGLE, selectionColor = Color.GRAY, showOtherDates = SHOW_NONE;
    private OnDateSelectedListener dateListener;
    private OnRangeSelectedListener rangeListener;

    /**
     * Only LinearLayout reads attrs here, so mcv_ XML attributes such as selection colour, mode
     * and other-dates flags have no effect, where the library applies them.
     */
    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout top = row();
        previous = text(top, "\u2039");
        title = text(top, null);
        next = text(top, "\u203A");
        // Months change only through these two arrows; the library's month grid is a pager that
        // can also be swiped.
        previous.setOnClickListener(v -> showMonth(month.minusMonths(1)));
        next.setOnClickListener(v -> showMonth(month.plusMonths(1)));
        LinearLayout names = row();
        java.time.DayOfWeek first = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) text(names, first.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
        for (int w = 0; w < 6; w++) {
            LinearLayout week = row();
            for (int d = 0; d < 7; d++) {
                CheckedTextView cell = new CheckedTextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
                cell.setOnClickListener(this::onDayClick);
                week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                cells[w * 7 + d] = cell;
            }
        }
        showMonth(month);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView text(LinearLayout row, String s) {
        TextView v = new TextView(getContext());
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, 16, 0, 16);
        v.setText(s);
        row.addView(v, new LayoutParams(0, LayoutParams.WRAP_CONTENT, s == null ? 5 : 1));
        return v;
    }

    private void showMonth(LocalDate first) {
        month = first;
        title.setText(first.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + first.getYear());
        // Only the forward arrow follows a limit here; the back arrow stays enabled before the
        // minimum's month, where the library disables it.
        next.setEnabled(maxDate == null || !first.plusMonths(1).isAfter(maxDate.getDate()));
        int offset = (first.getDayOfWeek().getValue() - WeekFields.of(Locale.getDefault()).getFirstDayOfWeek().getValue() + 7) % 7;
        for (int i = 0; i < cells.length; i++) {
            CalendarDay day = CalendarDay.from(first.plusDays(i - offset));
            CheckedTextView cell = cells[i];
            boolean inMonth = day.getMonth() == first.getMonthValue();
            boolean inRange = (maxDate == null || !day.isAfter(maxDate)) && (minDate == null || !day.isBefore(minDate));
            cell.setTag(day);
            cell.setVisibility((inMonth || (showOtherDates & SHOW_OTHER_MONTHS) != 0)
                    && (inRange || (showOtherDates & SHOW_OUT_OF_RANGE) != 0) ? VISIBLE : INVISIBLE);
            cell.setEnabled(inMonth && inRange);
            cell.setChecked(selected.contains(day));
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) decorator.decorate(facade);
            }
            SpannableString label = new SpannableString(String.valueOf(day.getDay()));
            for (Object span : facade.spans) label.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            cell.setText(label);
            // Day text colours are fixed here (white selected, light grey disabled, black
            // otherwise); the library takes them from its date text appearance.
            cell.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_enabled}, {}},
                    new int[]{Color.WHITE, Color.LTGRAY, Color.BLACK}));
            Drawable selection = facade.selection != null ? copy(facade.selection) : defaultSelection();
            cell.setBackground(facade.background == null ? selection
                    : new LayerDrawable(new Drawable[]{copy(facade.background), selection}));
        }
    }

    /** A drawable of its own for each day, as decorators hand the same one to many days. */
    private Drawable copy(Drawable d) {
        Drawable.ConstantState state = d.getConstantState();
        return state == null ? d : state.newDrawable(getResources()).mutate();
    }

    private Drawable defaultSelection() {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(selectionColor);
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_checked}, circle);
        return d;
    }

    private void onDayClick(View v) {
        CalendarDay day = (CalendarDay) v.getTag();
        boolean now = !((CheckedTextView) v).isChecked();
        if (selectionMode == SELECTION_MODE_NONE) return;
        if (selectionMode == SELECTION_MODE_RANGE && selected.size() == 1 && !selected.get(0).equals(day)) {
            CalendarDay first = selected.get(0);
            selectRange(first.isAfter(day) ? day : first, first.isAfter(day) ? first : day);
            return;
        }
        if (selectionMode == SELECTION_MODE_SINGLE || (selectionMode == SELECTION_MODE_RANGE && selected.size() > 1)) {
            selected.clear();
            now = true;
        }
        setDateSelected(day, now);
        if (dateListener != null) dateListener.onDateSelected(this, day, now);
    }

    /**
     * Every mode change clears the selection and reports each cleared day; the library keeps the
     * selection when switching to multiple mode.
     */
    public void setSelectionMode(int mode) {
        selectionMode = mode;
        clearSelection();
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        invalidateDecorators();
    }

    /** Which days outside the month (SHOW_OTHER_MONTHS) and past the maximum (SHOW_OUT_OF_RANGE) are shown. */
    public void setShowOtherDates(int flags) {
        showOtherDates = flags;
        invalidateDecorators();
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        invalidateDecorators();
    }

    public void addDecorators(DayViewDecorator... list) {
        decorators.addAll(Arrays.asList(list));
        invalidateDecorators();
    }

    /** Asks every decorator again, after what they decide on changed. */
    public void invalidateDecorators() {
        showMonth(month);
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        rangeListener = listener;
    }

    /** Makes the day the only selected one; null clears the selection. */
    public void setSelectedDate(CalendarDay day) {
        clearSelection();
        if (day != null) setDateSelected(day, true);
    }

    public void setDateSelected(CalendarDay day, boolean select) {
        if (day == null) return;
        selected.remove(day);
        if (select) selected.add(day);
        invalidateDecorators();
    }

    /** Selects every day from first to last and reports them as a range. */
    public void selectRange(CalendarDay first, CalendarDay last) {
        if (first == null || last == null) return;
        if (first.isAfter(last)) {
            selectRange(last, first);
            return;
        }
        selected.clear();
        for (LocalDate d = first.getDate(); !d.isAfter(last.getDate()); d = d.plusDays(1)) selected.add(CalendarDay.from(d));
        invalidateDecorators();
        if (rangeListener != null) rangeListener.onRangeSelected(this, getSelectedDates());
    }

    /** The last selected day, or null. */
    public CalendarDay getSelectedDate() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public List<CalendarDay> getSelectedDates() {
        List<CalendarDay> days = new ArrayList<>(selected);
        Collections.sort(days, (a, b) -> a.getDate().compareTo(b.getDate()));
        return days;
    }

    /** Unselects every day, telling the listener of each. */
    public void clearSelection() {
        List<CalendarDay> days = getSelectedDates();
        selected.clear();
        invalidateDecorators();
        if (dateListener != null) {
            for (CalendarDay day : days) dateListener.onDateSelected(this, day, false);
        }
    }

    public State state() {
        return new State(maxDate);
    }

    /** The calendar's settings; edit() changes them. */
    public class State {
        final CalendarDay maxDate;

        State(CalendarDay maxDate) {
            this.maxDate = maxDate;
        }

        public StateBuilder edit() {
            return new StateBuilder(maxDate);
        }
    }

    /**
     * Only the maximum and minimum dates can be set here; the library's StateBuilder also sets the
     * first day of the week, the display mode and whether weekday names show.
     */
    public class StateBuilder {
        private CalendarDay max;
        private CalendarDay min = minDate;

        StateBuilder(CalendarDay max) {
            this.max = max;
        }

        /** The last day that can be selected. */
        public StateBuilder setMaximumDate(CalendarDay day) {
            max = day;
            return this;
        }

        /** The first day that can be selected. */
        public StateBuilder setMinimumDate(CalendarDay day) {
            min = day;
            return this;
        }

        public void commit() {
            maxDate = max;
            minDate = min;
            invalidateDecorators();
        }
    }
}
