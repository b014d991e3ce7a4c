/*
 * Date picker dialog built around a MaterialCalendarView, configured through Builder. create()
 * inflates the layout, installs decorators for single or range selection, applies the min and max
 * days and wires the three buttons; show() calls create(), shows the dialog and only then
 * applyInitialSelection, because an AlertDialog hands out its buttons through getButton only once
 * it has been shown. While the dialog is open, calendar taps go through dateChangedListener and
 * rangeChangedListener, which feed every decorator, redraw them and refresh the header labels. The
 * positive button reports the chosen day to OnDateSetListener and, in range mode, the chosen days
 * to OnDatesSelectedListener.
 */
package app.calendar.ui;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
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
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

public class DatePickerDialog extends AlertDialog {

    /**
     * Theme id 0 lets AlertDialog fall back to the context's default alert dialog theme.
     */
    protected DatePickerDialog(@NonNull Context context) {
        this(context, 0, null);
    }

    private DatePickerDialog(
            @NonNull Context context,
            @StyleRes int themeResId,
            OnDateSetListener listener) {
        super(context, themeResId);
    }

    /**
     * From API 21 the color comes from android:colorAccent in the current theme; on older versions
     * an app-defined attribute looked up by the name mxColorAccent is tried, and red is returned
     * when that attribute does not exist or does not resolve.
     */
    public static int resolveAccentColor(final Context context) {
        int color = Color.RED;
        TypedValue value = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
            color = value.data;
        } else {
            int id = context.getResources().getIdentifier("mxColorAccent", "attr", context.getPackageName());
            if (id != 0) {
                if (context.getTheme().resolveAttribute(id, value, true)) {
                    color = value.data;
                }
            }
        }

        return color;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * month is 0-based like Calendar.MONTH, since the positive button subtracts one from the
     * CalendarDay month; when no day is selected or the selection is cleared the call is
     * onDateSet(0, 0, 0, false).
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day, boolean hasDate);
    }

    /**
     * In range mode the positive button passes the selected days with hasDate true, and a single
     * picked day arrives as two equal entries; the neutral button passes null with false.
     */
    public interface OnDatesSelectedListener {
        void onDatesSelected(List<Calendar> dates, boolean hasDate);
    }

    /**
     * Besides the options, the builder holds the views and decorators of the dialog it last
     * created; the listeners and applyInitialSelection work on these fields, so calling create()
     * again points them at the new dialog.
     */
    public static class Builder extends AlertDialog.Builder {
        private Context context;
        private OnDateSetListener dateSetListener;
        private Calendar initialDate;
        private CharSequence positiveText;
        private CharSequence title;
        private CharSequence negativeText;
        private CharSequence neutralText;
        /**
         * Replaced in the constructor by the theme accent color and, through setSelectedColor,
         * always made fully opaque.
         */
        private int selectedColor = 0;
        /**
         * Controls both whether create() adds a neutral button and whether updateHeader may show
         * it.
         */
        private boolean hasNeutralButton = false;
        private View.OnClickListener neutralClickListener;
        private MaterialCalendarView calendarView;
        private TextView startYearLabel, startDateLabel, endYearLabel, endDateLabel, placeholderLabel;
        private Button positiveButton, negativeButton, neutralButton;
        private Calendar maxDate;
        private Calendar minDate;
        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;
        /**
         * Filled only by setDateRange, with either zero or two entries; applyInitialSelection
         * sorts it in place before reading its ends.
         */
        private List<Calendar> selectedDates;
        private OnDatesSelectedListener datesSelectedListener; // for range dates only
        /**
         * Used only in single selection mode; the five range decorators below stay null unless the
         * mode is range.
         */
        private DayViewDecorator singleDecorator;
        private SelectedDayDecorator startDayDecorator;
        private EndDayDecorator endDayDecorator;
        private WeekdayDecorator weekdayDecorator;
        private SundayDecorator sundayDecorator;
        private SaturdayDecorator saturdayDecorator;
        private View divider;
        private TodayDecorator todayDecorator;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * The accent color is resolved here so that a later setSelectedColor call overrides it.
         */
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            this.selectedColor = resolveAccentColor(context);
            this.context = context;
        }

        /**
         * The alpha is forced to 255 because decorators derive their own translucent tint from
         * this color; for example 0x80FF0000 becomes 0xFFFF0000.
         */
        public Builder setSelectedColor(int color) {
            this.selectedColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            return this;
        }

        /**
         * Only the text is stored; create() gives this button a handler that cancels the dialog.
         */
        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            this.negativeText = text;
            return this;
        }

        /**
         * Only the text is stored; what the button reports is decided in create().
         */
        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            this.positiveText = text;
            return this;
        }

        /**
         * A null text means no neutral button at all. A given listener is set on the button view
         * in applyInitialSelection, which replaces the handler the dialog installed, so the
         * clearing handler from create() runs only when no listener was passed.
         */
        public Builder setNeutralButton(String text, View.OnClickListener listener) {
            this.neutralClickListener = listener;
            this.neutralText = text;
            this.hasNeutralButton = text != null;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMaxDate(Calendar maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        /** The earliest day that can be picked; days before it are disabled. */
        public Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setOnDateSetListener(OnDateSetListener listener) {
            this.dateSetListener = listener;
            return this;
        }

        public Builder setOnDatesSelectedListener(OnDatesSelectedListener selectedListener) {
            this.datesSelectedListener = selectedListener;
            return this;

        }

        /**
         * Applied only through show(), and skipped when the calendar is null or holds 0
         * milliseconds.
         */
        public Builder setInitialDate(Calendar initialDate) {
            this.initialDate = initialDate;
            return this;

        }
        /**
         * SELECTION_MODE_SINGLE and SELECTION_MODE_RANGE get their own decorators in create(); any
         * other mode gets only the today decorator.
         */
        public Builder setSelectionMode(int selectionMode) {
            this.selectionMode = selectionMode;
            return this;

        }

        /**
         * Any earlier range is dropped first; both ends must be non-null with non-zero time,
         * otherwise the list stays empty and no range is preselected.
         */
        public Builder setDateRange(Calendar startDate, Calendar endDate) {
            if (this.selectedDates == null) {
                this.selectedDates = new ArrayList<>();
            }
            this.selectedDates.clear();
            if (startDate != null && endDate != null
                    && startDate.getTimeInMillis() != 0L && endDate.getTimeInMillis() != 0L) {
                selectedDates.add(startDate);
                selectedDates.add(endDate);
            }
            return this;
        }

        /**
         * CalendarDay months run 1 to 12 and Calendar.MONTH runs 0 to 11, so month 3 becomes 2;
         * the time-of-day fields keep the current time from getInstance.
         */
        private Calendar toCalendar(CalendarDay date) {
            if (date != null) {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, date.getYear());
                calendar.set(Calendar.MONTH, date.getMonth() - 1);
                calendar.set(Calendar.DATE, date.getDay());
                return calendar;
            }

            return null;
        }

        /**
         * Null stays null so callers can tell "no list" from an empty one; entry order is
         * preserved.
         */
        private List<Calendar> toCalendarList(List<CalendarDay> dates) {
            List<Calendar> calendars = null;
            if (dates != null) {
                calendars = new ArrayList<>();
                for (CalendarDay date : dates) {
                    calendars.add(toCalendar(date));
                }
            }
            return calendars;
        }

        /**
         * Requires create() to have bound the label views. Start labels become INVISIBLE rather
         * than GONE so they keep their space while the title placeholder shows; end labels are
         * GONE whenever there is no end, and the neutral button appears only while a start day
         * exists.
         */
        private void updateHeader(Calendar start, Calendar end) {
            if (start != null) {
                placeholderLabel.setVisibility(View.GONE);
                startYearLabel.setVisibility(View.VISIBLE);
                startDateLabel.setVisibility(View.VISIBLE);
                startYearLabel.setText(String.valueOf(start.get(Calendar.YEAR)));
                startDateLabel.setText(DateUtils.formatDateTime(getContext(),
                        start.getTimeInMillis(),
                        DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                placeholderLabel.setVisibility(View.VISIBLE);
                startYearLabel.setVisibility(View.INVISIBLE);
                startDateLabel.setVisibility(View.INVISIBLE);
            }
            if (end != null) {
                placeholderLabel.setVisibility(View.GONE);
                endYearLabel.setVisibility(View.VISIBLE);
                endDateLabel.setVisibility(View.VISIBLE);
                endYearLabel.setText(String.valueOf(end.get(Calendar.YEAR)));
                endDateLabel.setText(DateUtils.formatDateTime(getContext(),
                        end.getTimeInMillis(),
                        DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                endYearLabel.setVisibility(View.GONE);
                endDateLabel.setVisibility(View.GONE);
            }
            if (this.neutralButton != null && hasNeutralButton) {
                this.neutralButton.setVisibility(start != null ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Called after the dialog is shown so getButton returns real buttons; all three are tinted
         * with the selection color, and the neutral button starts hidden until updateHeader sees a
         * start day.
         */
        private void applyInitialSelection(AlertDialog dialog) {
            this.positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            this.negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            this.neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(selectedColor);
            }

            if (negativeButton != null) {
                negativeButton.setTextColor(selectedColor);
            }

            if (neutralButton != null) {
                neutralButton.setTextColor(selectedColor);
            }

            if (this.neutralButton != null) {
                if (this.neutralClickListener != null) {
                    this.neutralButton.setOnClickListener(this.neutralClickListener);
                }
                this.neutralButton.setVisibility(View.INVISIBLE);
            }

            // A 0-millisecond calendar counts as no initial date.
            if (this.initialDate != null && initialDate.getTimeInMillis() != 0L) {
                CalendarDay date = toCalendarDay(initialDate);

                final boolean isUnderMaxDate = this.maxDate == null
                        || this.initialDate.after(this.maxDate)
                        || date.equals(toCalendarDay(this.maxDate));
                if (isUnderMaxDate) {
                    // After selecting the day on the widget, the date listener is called directly
                    // so the decorators and header reflect the preset day straight away.
                    this.calendarView.setDateSelected(date, true);
                    this.calendarView.setSelectedDate(date);
                    this.dateChangedListener.onDateSelected(calendarView, date, true);
                }
            }
            // Needs both ends from setDateRange. After sorting, the first entry is the start and
            // the last the end; if both fall on the same day it is handled as a single-day
            // selection through the date listener, otherwise the widget selects the whole range.
            if (selectedDates != null && selectedDates.size() > 1) {
                Collections.sort(selectedDates, new DateComparator());
                CalendarDay start = toCalendarDay(selectedDates.get(0));
                CalendarDay end = toCalendarDay(selectedDates.get(selectedDates.size() - 1));
                this.calendarView.setDateSelected(start, true);
                if (start.equals(end)) {
                    this.calendarView.setSelectedDate(start);
                    this.dateChangedListener.onDateSelected(calendarView, start, true);
                } else {
                    this.calendarView.selectRange(start, end);
                }
            }
        }

        /**
         * Inverse of toCalendar: Calendar.MONTH 0 to 11 becomes 1 to 12, and null passes through
         * as null.
         */
        private CalendarDay toCalendarDay(Calendar initialDate) {
            return initialDate != null ? CalendarDay.from(initialDate.get(Calendar.YEAR),
                    initialDate.get(Calendar.MONTH) + 1,
                    initialDate.get(Calendar.DATE)) : null;
        }

        /**
         * Builds a new dialog each call, with views looked up by id from the inflated layout; the
         * null-list decorators each start with an empty selection of their own.
         */
        @Override
        public AlertDialog create() {

            final AlertDialog dialog = new DatePickerDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dlgView = inflater.inflate(LayoutRes.mxn_extended_datepicker_land_dialog, null);
            dialog.setView(dlgView);
            placeholderLabel = dlgView.findViewById(IdRes.placeholder_label);
            startYearLabel = dlgView.findViewById(IdRes.start_year_label);
            startDateLabel = dlgView.findViewById(IdRes.start_date_label);
            endYearLabel = dlgView.findViewById(IdRes.end_year_label);
            endDateLabel = dlgView.findViewById(IdRes.end_date_label);
            calendarView = dlgView.findViewById(IdRes.calendarView);
            divider = dlgView.findViewById(IdRes.divider);

            placeholderLabel.setText(this.title);
            // The title sits in the placeholder label, which updateHeader shows whenever no start
            // day is selected.
            divider.setBackgroundColor(this.selectedColor);

            // decorators
            todayDecorator = new TodayDecorator(context, null);
            calendarView.addDecorator(todayDecorator);
            calendarView.setSelectionMode(this.selectionMode);
            calendarView.setSelectionColor(selectedColor);

            // Installed in every mode; dateChangedListener forwards to the range decorators only
            // in range mode, since they are null in any other mode.
            calendarView.setOnDateChangedListener(dateChangedListener);
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                singleDecorator = new SingleDayDecorator(this.context, selectedColor);
                calendarView.addDecorator(singleDecorator);
                calendarView.setShowOtherDates(2);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                startDayDecorator = new SelectedDayDecorator(this.context, null, selectedColor);
                endDayDecorator = new EndDayDecorator(this.context, null, selectedColor);
                weekdayDecorator = new WeekdayDecorator(this.context, null, selectedColor);
                sundayDecorator = new SundayDecorator(this.context, null, selectedColor);
                saturdayDecorator = new SaturdayDecorator(this.context, null, selectedColor);

                calendarView.addDecorators(startDayDecorator, endDayDecorator, weekdayDecorator, sundayDecorator, saturdayDecorator);
                calendarView.setOnRangeSelectedListener(rangeChangedListener);
                calendarView.setShowOtherDates(2);
            }
            // Min and max days are applied only when set; toCalendarDay drops the time of day, so
            // whole days are compared.
            if (this.minDate != null) {
                calendarView.state()
                        .edit()
                        .setMinimumDate(toCalendarDay(minDate))
                        .commit();
            }
            if (this.maxDate != null) {
                CalendarDay leftTop = toCalendarDay(maxDate);
                calendarView.state()
                        .edit()
                        .setMaximumDate(leftTop)
                        .commit();
            }

            // negative, positive buttons:
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    this.positiveText,
                    new DialogInterface.OnClickListener() {
                        // Reads the widget's current selection rather than any stored field, so
                        // what is reported is what is checked when the button is pressed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CalendarDay date = calendarView.getSelectedDate();
                            if (dateSetListener != null) {
                                if (date != null) {
                                    // Converted back to a 0-based month to match Calendar.MONTH.
                                    dateSetListener.onDateSet(date.getYear(),
                                            date.getMonth() - 1, date.getDay(), true);
                                } else {
                                    dateSetListener.onDateSet(0, 0, 0, false);
                                }
                            }

                            // A range of one day is padded with a copy of that day so the listener
                            // always gets a start and an end, for example [X] becomes [X, X];
                            // hasDate is passed as true here whatever the list holds.
                            if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                                List<Calendar> calendarList = toCalendarList(calendarView.getSelectedDates());
                                if (calendarList != null && calendarList.size() == 1) {
                                    Calendar last = Calendar.getInstance();
                                    last.setTime(calendarList.get(0).getTime());
                                    calendarList.add(last);
                                }

                                if (datesSelectedListener != null) {
                                    datesSelectedListener.onDatesSelected(calendarList, true);
                                }

                            }
                        }
                    });

            // Cancelling rather than dismissing lets an OnCancelListener on the dialog see this
            // button.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    this.negativeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // The neutral button exists only when setNeutralButton got non-null text.
            if (this.hasNeutralButton) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        this.neutralText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                calendarView.clearSelection();

                                if (dateSetListener != null) {
                                    dateSetListener.onDateSet(0, 0, 0, false);
                                }

                                // Range listeners get null with hasDate false, matching the zeros
                                // sent to the single-date listener.
                                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                                    if (datesSelectedListener != null) {
                                        datesSelectedListener.onDatesSelected(null, false);
                                    }
                                }
                            }
                        });
            }

            return dialog;
        }

        /**
         * The order create, show, applyInitialSelection is required: the buttons used to tint and
         * preset the dialog can only be fetched once it is shown.
         */
        @Override
        public AlertDialog show() {
            final AlertDialog dialog = create();
            dialog.show();
            applyInitialSelection(dialog);
            return dialog;
        }

        /**
         * A plain tap resets every decorator's list to that one day or to nothing, so right after
         * a first tap in range mode the end and middle-day decorators see fewer than two days and
         * draw nothing. invalidateDecorators makes the widget re-run shouldDecorate with the new
         * lists, and the header shows the tapped day with no end.
         */
        private OnDateSelectedListener dateChangedListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    startDayDecorator.onDateSelected(widget, date, selected);
                    endDayDecorator.onDateSelected(widget, date, selected);
                    weekdayDecorator.onDateSelected(widget, date, selected);
                    sundayDecorator.onDateSelected(widget, date, selected);
                    saturdayDecorator.onDateSelected(widget, date, selected);

                }

                todayDecorator.onDateSelected(widget, date, selected);
                calendarView.invalidateDecorators();
                Calendar selectedDate = selected ? toCalendar(date) : null;
                updateHeader(selectedDate, null);
            }
        };

        /**
         * One copy of the widget's list is passed to every decorator. Start is the first entry and
         * end the last once there are at least two, so a 5-day range gives entries 0 and 4; a
         * range of one day shows only a start.
         */
        private OnRangeSelectedListener rangeChangedListener = new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + (dates != null ? String.valueOf(dates.size()) : "null"));
                List<CalendarDay> dates2 = null;
                if (dates != null) {
                    dates2 = new ArrayList<>(dates);
                }

                todayDecorator.onRangeSelected(widget, dates2);
                startDayDecorator.onRangeSelected(widget, dates2);
                endDayDecorator.onRangeSelected(widget, dates2);
                weekdayDecorator.onRangeSelected(widget, dates2);
                sundayDecorator.onRangeSelected(widget, dates2);
                saturdayDecorator.onRangeSelected(widget, dates2);
                calendarView.invalidateDecorators();
                Calendar start = null;
                Calendar end = null;
                if (dates2 != null) {
                    start = dates2.size() > 0 ? toCalendar(dates2.get(0)) : null;
                    end = dates2.size() > 1 ? toCalendar(dates2.get(dates.size()-1)) : null;
                }

                updateHeader(start, end);
            }

        };
    }
}
