/*
 * Builds a calendar date picker dialog on MaterialCalendarView, for one day or a range of days.
 * The Builder stores options through its setters; create() inflates the layout, binds the header
 * and calendar views into Builder fields, adds the day decorators for the selection mode and
 * installs the button handlers. show() calls create(), shows the dialog, tints its buttons and
 * applies any preset selection. Later selections arrive in the two inner listeners, which update
 * every decorator, redraw decorations and refresh the header through updateTitles(). The view and
 * decorator fields are filled only by create(), so the listeners and updateTitles() depend on it
 * having run first.
 */
package calendar.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.res.IdRes;
import app.res.LayoutRes;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

/**
 * Holds no picker state of its own; all picker behaviour is configured by Builder.
 */
public class DatePickerDialog extends AlertDialog {

    /**
     * Passes theme id 0 and no listener; Builder.create() builds every dialog through this
     * constructor.
     */
    protected DatePickerDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * The listener argument is not stored; results reach callers through the Builder's own
     * listeners instead.
     */
    private DatePickerDialog(Context context, int themeResId, OnDateSelectedListener listener) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The callback used to report the date chosen in the dialog,
     * or that the selection was cleared.
     */
    public interface OnDateSelectedListener {
        /**
         * @param year       the selected year
         * @param monthOfYear the selected month, zero-based
         * @param dayOfMonth the selected day of month
         * @param hasDateSelected true if any date is selected
         */
        void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean hasDateSelected);
    }

    /**
     * Receives Calendars built from the widget's selected days, with two copies of the day when
     * only one is picked, or null with selected false after the neutral button clears the
     * selection.
     */
    public interface OnRangeSelectedListener {
        void onRangeSet(List<Calendar> calendars, boolean selected);
    }

    /**
     * On API 21 and later reads the platform colorAccent attribute; earlier versions look up an
     * attribute named mxColorAccent in the app package, where getIdentifier returns 0 if none
     * exists, and fall back to Color.RED when it is missing or does not resolve.
     */
    public static int resolveAccentColor(Context c) {
        TypedValue ta = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            c.getTheme().resolveAttribute(android.R.attr.colorAccent, ta, true);
            return ta.data;
        } else {
            int resId = c.getResources().getIdentifier("mxColorAccent", "attr", c.getPackageName());
            if (resId != 0 && c.getTheme().resolveAttribute(resId, ta, true)) {
                return ta.data;
            } else {
                return Color.RED;
            }
        }

    }

    public static class Builder extends AlertDialog.Builder {
        /**
         * Starts at 0 but the constructor replaces it with the theme accent; it colors the
         * divider, the selection, the decorators and the button text.
         */
        private int accentColor = 0;
        private boolean hasNeutralButton = false;
        private CharSequence negativeText;
        private CharSequence positiveText;
        private CharSequence neutralText;
        private View.OnClickListener neutralListener;
        private CharSequence title;
        /**
         * Values 1 and 3 are the only ones given special handling: single-day and range selection
         * in MaterialCalendarView.
         */
        private int selectionMode = 1;
        private Calendar maxDate;
        private Calendar minDate;
        /**
         * No setter assigns this, so the preset range in show() runs only if this field is filled
         * some other way.
         */
        private List<Calendar> selectedDates;
        private Context context;

        // Views
        private TextView placeholderView;
        private TextView yearView;
        private TextView dateView;
        private TextView endYearView;
        private TextView endDateView;
        private View dividerView;
        private MaterialCalendarView calendarView;

        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;

        // Calendar view decorators
        private DayViewDecorator todayDecorator;
        private TodayBackgroundDecorator binderPage;
        private SelectedDayDecorator board;
        private SelectedEndDayDecorator selectedEndDayDecorator;
        private SelectedMiddleDayDecorator selectedMiddleDayDecorator;
        private SundayDecorator sundayDecorator;
        private SaturdayDecorator saturdayDecorator;

        private OnDateSelectedListener dateSelectedListener;
        private OnRangeSelectedListener rangeSelectedListener;

        /**
         * Created once per Builder, so show() can call the same instance directly to replay a
         * preset selection through the normal update path.
         */
        private com.prolificinteractive.materialcalendarview.OnDateSelectedListener calendarDateListener = new DatePickerDialog.Builder.CalendarDateSelectedListener();
        private com.prolificinteractive.materialcalendarview.OnRangeSelectedListener calendarRangeListener = new DatePickerDialog.Builder.CalendarRangeSelectedListener();

        /**
         * Creates a default builder
         *
         * @param context the context of app
         */
        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            accentColor = resolveAccentColor(context);
            this.context = context;
        }

        public DatePickerDialog.Builder setAccentColor(int accentColor) {
            // Forces full opacity and keeps the RGB, e.g. 0x80336699 becomes 0xFF336699, so the
            // accent is never see-through.
            this.accentColor = Color.argb(0xFF, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
            return this;
        }

        public DatePickerDialog.Builder setNeutralButton(String text, View.OnClickListener listener) {
            neutralListener = listener;
            neutralText = text;
            // A null text keeps the neutral button out of create() altogether; the listener is
            // only attached later, in show().
            hasNeutralButton = text != null;
            return this;
        }

        public DatePickerDialog.Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            negativeText = text;
            return this;
        }

        public DatePickerDialog.Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            positiveText = text;
            return this;
        }

        public DatePickerDialog.Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DatePickerDialog.Builder setMaxDate(Calendar calendar) {
            maxDate = calendar;
            return this;
        }

        public DatePickerDialog.Builder setOnDateSelectedListener(OnDateSelectedListener listener) {
            dateSelectedListener = listener;
            return this;
        }

        public DatePickerDialog.Builder setMinDate(Calendar calendar) {
            minDate = calendar;
            return this;
        }

        public DatePickerDialog.Builder setSelectionMode(int selectionMode) {
            this.selectionMode = selectionMode;
            return this;
        }

        @Override
        public AlertDialog create() {
            // Each call inflates a fresh layout and rebinds every view field, so the listeners and
            // updateTitles() act on the most recently created dialog.
            DatePickerDialog dialog = new DatePickerDialog(context);
            View dateView = LayoutInflater.from(context).inflate(LayoutRes.datePickerDialog, null);
            dialog.setView(dateView);
            placeholderView = (TextView) dateView.findViewById(IdRes.placeholder);
            yearView = (TextView) dateView.findViewById(IdRes.startYear);
            this.dateView = (TextView) dateView.findViewById(IdRes.startDate);
            endYearView = (TextView) dateView.findViewById(IdRes.endYear);
            endDateView = (TextView) dateView.findViewById(IdRes.endDate);
            calendarView = (MaterialCalendarView) dateView.findViewById(IdRes.calendarView);
            dividerView = dateView.findViewById(IdRes.divider);

            placeholderView.setText(title);
            dividerView.setBackgroundColor(accentColor);

            // Added in every selection mode, and both inner listeners keep it updated.
            binderPage = new TodayBackgroundDecorator(context, null);
            calendarView.addDecorator(binderPage);
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(accentColor);
            calendarView.setOnDateChangedListener(this.calendarDateListener);

            // Single mode decorates every day with the accent selection drawable; range mode
            // instead adds the five range decorators and the range listener.
            if (selectionMode == 1) {
                todayDecorator = new TodayDecorator(context, accentColor);
                calendarView.addDecorator(todayDecorator);
                calendarView.setShowOtherDates(2);
            } else if (selectionMode == 3) {
                // Range selection
                board = new SelectedDayDecorator(context, null, accentColor);
                selectedEndDayDecorator = new SelectedEndDayDecorator(context, null, accentColor);
                selectedMiddleDayDecorator = new SelectedMiddleDayDecorator(context, null, accentColor);
                sundayDecorator = new SundayDecorator(context, null, accentColor);
                saturdayDecorator = new SaturdayDecorator(context, null, accentColor);

                // Each decorator keeps its own copy of the selected days, fed by the inner
                // listeners; the end, middle, Saturday and Sunday decorators each match a
                // different part of the range.
                calendarView.addDecorators(board,
                        selectedEndDayDecorator, selectedMiddleDayDecorator, sundayDecorator, saturdayDecorator);

                // Only installed in range mode, so range callbacks reach the decorators only
                // there.
                calendarView.setOnRangeSelectedListener(this.calendarRangeListener);
                calendarView.setShowOtherDates(2);
            }

            // Only the maximum is enforced on the widget; minDate is used solely by show() to
            // preselect a day.
            if (maxDate != null) {
                CalendarDay maxDay = toCalendarDay(maxDate);
                calendarView.state().edit().setMaximumDate(maxDay).commit();
            }


            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CalendarDay date = calendarView.getSelectedDate();
                    // The single-date listener is told in every mode, before the range listener.
                    if (dateSelectedListener != null) {
                        if (date != null) {
                            // CalendarDay months run from 1, Calendar months from 0: a day with
                            // getMonth() 3 is reported as 2, which equals Calendar.MARCH.
                            dateSelectedListener.onDateSet(date.getYear(), date.getMonth() - 1, date.getDay(), true);
                        } else {
                            // Zeros with false signal that nothing is selected.
                            dateSelectedListener.onDateSet(0, 0, 0, false);
                        }
                    }

                    if (selectionMode == 3) {
                        List<CalendarDay> selectedDates = calendarView.getSelectedDates();
                        List<Calendar> calendars = toCalendarList(selectedDates);
                        // A single selected day is used as both ends of the range
                        if (calendars != null && calendars.size() == 1) {
                            // A fresh Calendar copies the instant, so the two ends are separate
                            // objects and changing one leaves the other as it is.
                            Calendar newCalendar = Calendar.getInstance();
                            newCalendar.setTime(calendars.get(0).getTime());
                            calendars.add(newCalendar);
                        }
                        if (rangeSelectedListener != null) {
                            rangeSelectedListener.onRangeSet(calendars, true);
                        }
                    }

                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() rather than dismiss(), so any cancel listener on the dialog also
                    // runs.
                    dialog.cancel();
                }
            });

            if (hasNeutralButton) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the widget and reports an empty selection to both listeners. This
                        // handler only runs while show() has not replaced the button's click
                        // listener with neutralListener.
                        calendarView.clearSelection();
                        if (dateSelectedListener != null) {
                            dateSelectedListener.onDateSet(0, 0, 0, false);
                        }
                        if (selectionMode == 3) {
                            if (rangeSelectedListener != null) {
                                rangeSelectedListener.onRangeSet(null, false);
                            }
                        }
                    }
                });

            }

            return dialog;
        }

        /**
         * Called for each single-day selection or deselection in both modes; the range decorators
         * exist only in mode 3, hence the guard.
         */
        private class CalendarDateSelectedListener implements com.prolificinteractive.materialcalendarview.OnDateSelectedListener {
            @Override
            public void onDateSelected(
                    MaterialCalendarView widget, CalendarDay date, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + (date != null?date.toString():"null") + ", selected: " + selected);
                if (selectionMode == 3) {
                    board.onDateSelected(widget, date, selected);
                    selectedEndDayDecorator.onDateSelected(widget, date, selected);
                    selectedMiddleDayDecorator.onDateSelected(widget, date, selected);
                    sundayDecorator.onDateSelected(widget, date, selected);
                    saturdayDecorator.onDateSelected(widget, date, selected);
                }
                binderPage.onDateSelected(widget, date, selected);

                // Comes after every decorator is updated, so the redraw sees the new selection.
                calendarView.invalidateDecorators();

                // A deselection leaves this null, which sends the header back to the placeholder.
                Calendar calendar = null;
                if (selected) {
                    calendar = toCalendar(date);
                }
                // The end is null here, which hides the end year and end date views.
                updateTitles(calendar, null);
            }
        }

        private class CalendarRangeSelectedListener implements com.prolificinteractive.materialcalendarview.OnRangeSelectedListener {
            /**
             * Called when new range is selected
             *
             * @param widget parent widget
             * @param dates  the calendar dates of selected range in this widget
             */
            @Override
            public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + (dates != null?String.valueOf(dates.size()):"null"));
                List<CalendarDay> selectedRangeDates = null;
                if (dates != null) {
                    // The decorators and the header read this copy rather than the widget's list.
                    selectedRangeDates = new ArrayList<>(dates);
                }
                binderPage.onRangeSelected(widget, selectedRangeDates);
                board.onRangeSelected(widget, selectedRangeDates);
                selectedEndDayDecorator.onRangeSelected(widget, selectedRangeDates);
                selectedMiddleDayDecorator.onRangeSelected(widget, selectedRangeDates);
                sundayDecorator.onRangeSelected(widget, selectedRangeDates);
                saturdayDecorator.onRangeSelected(widget, selectedRangeDates);
                calendarView.invalidateDecorators();

                Calendar startCalendar = null;
                Calendar endCalendar = null;
                // With one day only the start is shown; with two or more the last entry is the
                // end, e.g. days A, B, C give start A and end C.
                if (selectedRangeDates != null) {
                    if (selectedRangeDates.size() > 0) {
                        startCalendar = toCalendar(selectedRangeDates.get(0));
                    }
                    if (selectedRangeDates.size() > 1) {
                        endCalendar = toCalendar(selectedRangeDates.get(dates.size() - 1));
                    }
                }

                updateTitles(startCalendar, endCalendar);
            }
        }

        /**
         * Null passes through; the month is shifted to 1-based, e.g. Calendar.JANUARY (0) becomes
         * 1.
         */
        private CalendarDay toCalendarDay(Calendar calendar) {
            if (calendar != null) {
                return CalendarDay.from(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
            }
            return null;
        }

        private Calendar toCalendar(CalendarDay day) {
            if (day != null) {
                // Starts from the current moment, so the time of day is whatever it was at the
                // call; two Calendars for the same day can therefore differ in getTimeInMillis().
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, day.getYear());
                calendar.set(Calendar.MONTH, day.getMonth() - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day.getDay());
                return calendar;
            }
            return null;
        }

        /**
         * Null in gives null out; otherwise each day is converted in list order.
         */
        private List<Calendar> toCalendarList(List<CalendarDay> days) {
            List<Calendar> calendars = null;
            if (days != null) {
                calendars = new ArrayList<>();
                for (CalendarDay day : days) {
                    calendars.add(toCalendar(day));
                }
            }
            return calendars;
        }

        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();

            // The buttons are read after dialog.show(); getButton gives null for a button that was
            // never set, e.g. the neutral one when hasNeutralButton is false.
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(accentColor);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(accentColor);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(accentColor);
            }

            // Setting a View.OnClickListener replaces the dialog's own handler for this button, so
            // the clear-selection code from create() does not run and the click does not dismiss
            // the dialog. The button starts hidden; updateTitles() shows it once a start day
            // exists.
            if (neutralButton != null) {
                if (neutralListener != null) {
                    neutralButton.setOnClickListener(neutralListener);
                }
                neutralButton.setVisibility(View.INVISIBLE);
            }
            // A Calendar at time 0 counts as unset. The day is preselected only with no maxDate,
            // with minDate later than maxDate, or when both fall on the same day. Calling the
            // listener directly updates the decorators and header for it.
            if (minDate != null && minDate.getTimeInMillis() != 0) {
                CalendarDay day = toCalendarDay(minDate);
                if (maxDate == null || minDate.after(maxDate) || day.equals(toCalendarDay(maxDate))) {
                    calendarView.setDateSelected(day, true);
                    calendarView.setSelectedDate(day);
                    calendarDateListener.onDateSelected(calendarView, day, true);
                }
            }

            // Needs at least two entries. The list is sorted ascending, with null entries
            // comparing equal, so the first and last entries are the ends. Equal ends fall back to
            // single-day selection through the listener; distinct ends go to selectRange().
            if (selectedDates != null && selectedDates.size() > 1) {
                Collections.sort(selectedDates, new CalendarComparator());
                CalendarDay startDay = toCalendarDay(selectedDates.get(0));
                CalendarDay endDay = toCalendarDay(selectedDates.get(selectedDates.size() - 1));
                calendarView.setDateSelected(startDay, true);
                if (startDay.equals(endDay)) {
                    calendarView.setSelectedDate(startDay);
                    calendarDateListener.onDateSelected(calendarView, startDay, true);
                } else {
                    calendarView.selectRange(startDay, endDay);

                }
            }

            return dialog;
        }

        /**
         * Start views become INVISIBLE and keep their space, while end views become GONE. Either
         * non-null calendar hides the placeholder. Each date is shown as the year plus an
         * abbreviated month and day without the year.
         */
        private void updateTitles(Calendar startCalendar, Calendar endCalendar) {
            if (startCalendar != null) {
                placeholderView.setVisibility(View.GONE);
                yearView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                yearView.setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
                dateView.setText(DateUtils.formatDateTime(getContext(), startCalendar.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                yearView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
            }

            if (endCalendar != null) {
                placeholderView.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);
                endYearView.setText(String.valueOf(endCalendar.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(), endCalendar.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            } else {
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            }

            // The neutral button is shown only while a start day exists, and only when it was
            // configured.
            if(neutralButton != null && hasNeutralButton) {
                neutralButton.setVisibility(startCalendar != null ? View.VISIBLE : View.INVISIBLE);
            }
        }


    }

}
