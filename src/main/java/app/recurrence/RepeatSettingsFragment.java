/*
 * Lets the user edit a recurrence rule held in a RepeatEntity and returns the edited entity to the
 * calling activity. Frequency codes 0 to 3 mean none, daily, weekly and monthly. applyFreqType
 * uses the code to show or hide the interval row, the weekday list and the month-day grid, then
 * rebuilds the visible one from the entity's selected days. Dialogs and item clicks write straight
 * into the shared repeat object and refresh the summary text. Saving wraps the entity into the
 * result intent, but not for a weekly or monthly rule with no selected day.
 */
package app.recurrence;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.ui.base.BaseViewFragment;

import app.util4.BoardMeetUtil;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class RepeatSettingsFragment extends BaseViewFragment implements View.OnClickListener {
    private static final String TAG = RepeatSettingsFragment.class.getSimpleName();
    private RelativeLayout freqRow, intervalRow;
    private RepeatEntity repeat;
    private TextView freqLabel;
    private TextView summaryText;
    private TextView intervalText;
    private ListView weekdayList;
    private GridView monthGrid;
    /**
     * Thirty-one DayItems labelled "1" to "31", rebuilt by setupMonthGrid; their order matches the
     * grid, so a click at position p toggles day p+1.
     */
    private List<DayItem> monthDays;
    private ChoiceListAdapter monthAdapter;
    private WeekdayAdapter weekdayAdapter;
    /**
     * Seven DayItems from Sunday to Saturday, rebuilt by setupWeekdayList; list positions index
     * into it directly.
     */
    private List<DayItem> weekdays;
    /**
     * Last option picked in the frequency dialog, 0 to 3, matching the option order none, daily,
     * weekly, monthly.
     */
    private int selectedFreqType;
    /**
     * One grid column per weekday; used for both the row count and the column width of the month
     * grid.
     */
    private static int gridColumns = 7;
    /**
     * Gap between grid cells in dp, turned into pixels with UiUtils.dpToPx for both the width and
     * the height maths.
     */
    private static int gridSpacing = 1;
    /**
     * Event start in epoch milliseconds; initSelectDays reads it to pick the default selected day.
     */
    private long startTime = 0;
    private TimeZone timeZone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same "RepeatEntity" key carries the edited entity back in saveAndFinish, so the
        // caller reads the result the way it passed the input.
        repeat = (RepeatEntity) Parcels.unwrap(super.getArguments().getParcelable("RepeatEntity"));
        startTime = getArguments().getLong("startTime");
        timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.binder_confirm_freeze, menu);
        final MenuItem confirm_freeze = menu.findItem(IdRes.menu_confirm_freeze);
        // The save button sits in the menu item's action view, so it gets its own click listener
        // that goes to saveAndFinish.
        final Button sendBtn = confirm_freeze.getActionView().findViewById(IdRes.btn_send);
        sendBtn.setText(StringRes.SAVE);
        sendBtn.setOnClickListener(this::onSaveClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.fragment_repeat_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            final Toolbar toolbar = view.findViewById(IdRes.toolbar);
            activity.setSupportActionBar(toolbar);
            final ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the save button, is only requested when a support
                // action bar exists.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }

        bindViews(view);
        // Runs after bindViews, because the deferred update reads the bound rows, list and grid.
        scheduleInitialUpdate();
    }

    private void bindViews(View view) {
        freqLabel = view.findViewById(IdRes.repeat_freq);
        summaryText = view.findViewById(IdRes.repeat_summary);
        freqRow = view.findViewById(IdRes.rl_freq);
        freqRow.setOnClickListener(this);
        intervalRow = view.findViewById(IdRes.rl_interval);
        intervalRow.setOnClickListener(this);
        intervalText = view.findViewById(IdRes.interval);
        weekdayList = view.findViewById(IdRes.list_days);
        monthGrid = view.findViewById(IdRes.grid_days);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.rl_freq) {
            showFreqDialog();
        } else if (id == IdRes.rl_interval) {
            showIntervalDialog();
        }

    }

    private void onNavigationClick(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }

    }


    private void onSaveClick(View view) {
        saveAndFinish();
    }

    private void refreshSummary() {
        summaryText.setText(BoardMeetUtil.formatRepeatRule(repeat));
    }

    private void scheduleInitialUpdate() {
        // Posting defers the first layout until the views have been laid out, so setupMonthGrid
        // can read a measured freqRow width for its column size.
        monthGrid.post(new Runnable() {
            @Override
            public void run() {
                if (repeat != null) {
                    applyFreqType(repeat.getFreqType());
                }
            }
        });
    }

    private void saveAndFinish() {
        // With no entity there is nothing to return, so the screen stays open.
        if (repeat == null) {
            return;
        }
        // Weekly and monthly rules need at least one selected day.
        if ((repeat.getFreqType() == 2 || repeat.getFreqType() == 3)
                && repeat.getSelectDays().size() <= 0) {
            return;
        }

        // Only rules that passed the checks above get here; the entity is wrapped with Parceler
        // under "RepeatEntity" and the activity finishes with RESULT_OK.
        final Intent data = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("RepeatEntity", Parcels.wrap(repeat));
        data.putExtras(bundle);
        UiUtils.finishActivityWithResult(getActivity(), Activity.RESULT_OK, data);
    }

    private void applyFreqType(int freqType) {
        // Blanked first so the old summary is not shown while the rows switch; refreshSummary at
        // the end writes the text for the new type.
        summaryText.setText("");
        // A code outside 0 to 3 changes no visibility and no label but still refreshes the
        // summary.
        if (freqType == 0) {
            intervalRow.setVisibility(View.GONE);
            weekdayList.setVisibility(View.GONE);
            monthGrid.setVisibility(View.GONE);
            freqLabel.setText(getString(StringRes.repeat_none));
        } else if (freqType == 1) {
            intervalRow.setVisibility(View.VISIBLE);
            weekdayList.setVisibility(View.GONE);
            monthGrid.setVisibility(View.GONE);
            freqLabel.setText(getString(StringRes.repeat_daily));
            updateIntervalText();
        } else if (freqType == 2) {
            intervalRow.setVisibility(View.VISIBLE);
            weekdayList.setVisibility(View.VISIBLE);
            monthGrid.setVisibility(View.GONE);
            freqLabel.setText(getString(StringRes.repeat_weekly));
            updateIntervalText();
            setupWeekdayList();
        } else if (freqType == 3) {
            // Monthly rules hide the interval row, so showIntervalDialog can only be opened for
            // daily and weekly rules.
            intervalRow.setVisibility(View.GONE);
            weekdayList.setVisibility(View.GONE);
            monthGrid.setVisibility(View.VISIBLE);
            freqLabel.setText(getString(StringRes.repeat_monthly));
            setupMonthGrid();
        }
        refreshSummary();
    }

    /**
     * Sets the default selected day from startTime in timeZone. For example, a start on the 15th,
     * a Wednesday, gives ["15"] for monthly and the getWeekdayName result for DAY_OF_WEEK 4 for
     * weekly.
     */
    private void initSelectDays() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(startTime);
        cal.setTimeZone(timeZone);
        List<String> dayValues = new ArrayList<>();
        if (repeat.getFreqType() == 2) {
            dayValues.add(AndroidUtils.getWeekdayName(cal.get(Calendar.DAY_OF_WEEK)));
        } else if (repeat.getFreqType() == 3) {
            dayValues.add(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        }
        // Types 0 and 1 take no days, so they end up with an empty list.
        repeat.setSelectDays(dayValues);
    }

    private void updateIntervalText() {
        // Only daily and weekly have an interval label; other types leave intervalText as it was
        // while its row is hidden.
        if (repeat.getFreqType() == 1) {
            // An interval of 1 uses the singular string; any other value, for example 3, fills the
            // plural string with "3".
            if (repeat.getInterval() == 1) {
                intervalText.setText(getString(StringRes.repeat_every_day));
            } else {
                String tvValue = getString(StringRes.repeat_every_days, String.valueOf(repeat.getInterval()));
                intervalText.setText(tvValue);
            }
        } else if (repeat.getFreqType() == 2) {
            if (repeat.getInterval() == 1) {
                intervalText.setText(getString(StringRes.repeat_every_week));
            } else {
                String tvValue = getString(StringRes.repeat_every_weeks, String.valueOf(repeat.getInterval()));
                intervalText.setText(tvValue);
            }
        }
    }

    private void showIntervalDialog() {
        // Offers intervals 1 to 30: option index i stands for interval i+1, so the checked item is
        // interval-1 and picking index 4 stores 5.
        final String[] options = new String[30];
        for (int i = 0; i < options.length; i++) {
            options[i] = String.valueOf(i + 1);
        }

        final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
        if (repeat.getFreqType() == 1) {
            alertDialogBuilder.setTitle(getString(StringRes.repeat_daily));
        } else if (repeat.getFreqType() == 2) {
            alertDialogBuilder.setTitle(getString(StringRes.repeat_weekly));
        }
        alertDialogBuilder.setSingleChoiceItems(options, repeat.getInterval() - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repeat.setInterval(which + 1);
                updateIntervalText();
                refreshSummary();
                dialog.dismiss();
            }
        });

        final Dialog dialog = alertDialogBuilder.create();
        final WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // The dialog is capped at 60% of the screen height.
        double height_max = 0.6 * UiUtils.getScreenSize(getActivity()).second;
        // Metrics come from the default display; the window wraps its content only when that
        // height is under the cap, otherwise it is fixed at the cap height.
        if (outMetrics.heightPixels < (int) height_max) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, (int) height_max);
        }

        dialog.show();
    }

    private void showFreqDialog() {
        // Option index equals the frequency code, so the entity's type is passed straight in as
        // the checked item.
        final String[] options = new String[4];
        options[0] = getString(StringRes.repeat_none);
        options[1] = getString(StringRes.repeat_daily);
        options[2] = getString(StringRes.repeat_weekly);
        options[3] = getString(StringRes.repeat_monthly);

        final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
        alertDialogBuilder.setTitle(getString(StringRes.frequency));
        alertDialogBuilder.setSingleChoiceItems(options, repeat.getFreqType(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFreqType = which;
                // Picking the current type again changes nothing, so its days and interval are
                // kept.
                if (selectedFreqType != repeat.getFreqType()) {
                    // setFreqType must come before initSelectDays, which reads the type, and
                    // initSelectDays before applyFreqType, which builds the list or grid from the
                    // selected days.
                    repeat.setFreqType(selectedFreqType);
                    repeat.clear();
                    initSelectDays();
                    applyFreqType(repeat.getFreqType());
                }
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    private void setupMonthGrid() {
        // The list and adapter are reused on each rebuild; clearing both stops a return to monthly
        // from stacking a second set of days.
        if (monthDays == null) {
            monthDays = new ArrayList<>();
        }
        monthDays.clear();
        for (int day = 1; day <= 31; day++) {
            // Without a day list no items are added, so the grid stays empty and rows becomes 0.
            if (repeat != null && repeat.getSelectDays() != null) {
                monthDays.add(new DayItem(String.valueOf(day), repeat.getSelectDays().contains(String.valueOf(day))));
            }
        }
        double items = monthDays.size();
        double cols = gridColumns;
        // For example, 31 days over 7 columns gives ceil(4.43) = 5 rows.
        int rows = (int) Math.ceil(items / cols);
        int totalWidth = freqRow.getWidth();
        // For example, with freqRow at 1080px and 1dp = 3px: (1080 - 3 * 6) / 7 = 151px per
        // column.
        int colWidth = (totalWidth - (UiUtils.dpToPx(getActivity(), gridSpacing) * (gridColumns - 1))) / gridColumns;

        if (monthAdapter == null) {
            monthAdapter = new ChoiceListAdapter(getActivity(), colWidth);
        }
        monthAdapter.clearItems();
        monthAdapter.addItems(monthDays);
        monthGrid.setAdapter(monthAdapter);
        monthGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (monthDays != null) {
                    // Position p is day p+1; the selected list is rebuilt from the whole grid
                    // after the toggle, so days stay in ascending order, e.g. tapping 20 then 3
                    // stores ["3", "20"].
                    monthDays.get(position).selected = !monthDays.get(position).selected;
                    if (monthAdapter != null) {
                        monthAdapter.notifyDataSetChanged();
                    }
                    List<String> selectDays = new ArrayList<>();
                    for (DayItem day : monthDays) {
                        if (day.selected) {
                            selectDays.add(day.label);
                        }
                    }
                    repeat.setSelectDays(selectDays);
                    refreshSummary();
                }
            }
        });
        // The grid height is set from its content: one measured cell times rows plus the gaps
        // between rows, e.g. 5 rows of 120px with 3px gaps give 612px.
        int totalHeight = 0;
        if (monthAdapter.getCount() > 0) {
            View listItem = monthAdapter.getView(0, null, monthGrid);
            // measure(0, 0) passes unspecified specs, so the cell reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() * rows;
        }
        ViewGroup.LayoutParams params = monthGrid.getLayoutParams();
        params.height = totalHeight + UiUtils.dpToPx(getActivity(), gridSpacing) * (rows - 1);
        monthGrid.setLayoutParams(params);
    }

    private void setupWeekdayList() {
        if (weekdayAdapter == null) {
            weekdayAdapter = new WeekdayAdapter(getActivity());
        }
        weekdayAdapter.clearItems();
        if (weekdays == null) {
            weekdays = new ArrayList<>();
        }
        weekdays.clear();
        // Days are listed Sunday first; each label is the same name initSelectDays stores, so
        // contains() marks the saved days as selected.
        if (repeat != null && repeat.getSelectDays() != null) {
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.SUNDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.SUNDAY))));
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.MONDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.MONDAY))));
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.TUESDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.TUESDAY))));
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.WEDNESDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.WEDNESDAY))));
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.THURSDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.THURSDAY))));
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.FRIDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.FRIDAY))));
            weekdays.add(new DayItem(AndroidUtils.getWeekdayName(Calendar.SATURDAY), repeat.getSelectDays().contains(AndroidUtils.getWeekdayName(Calendar.SATURDAY))));
        }
        weekdayAdapter.addItems(weekdays);
        weekdayList.setAdapter(weekdayAdapter);
        weekdayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (weekdays != null) {
                    // Toggles in place and rebuilds the selection from the full list, so saved
                    // days keep the Sunday-to-Saturday order.
                    weekdays.get(position).selected = !weekdays.get(position).selected;
                    if (weekdayAdapter != null) {
                        weekdayAdapter.notifyDataSetChanged();
                    }
                    List<String> selectDays = new ArrayList<>();
                    for (DayItem day : weekdays) {
                        if (day.selected) {
                            selectDays.add(day.label);
                        }
                    }
                    repeat.setSelectDays(selectDays);
                    refreshSummary();
                }
            }
        });
        // The list height is the sum of all measured rows plus one divider between each pair, so
        // every day shows without the list scrolling.
        int totalHeight = 0;
        for (int i = 0; i < weekdayAdapter.getCount(); i++) {
            View listItem = weekdayAdapter.getView(i, null, weekdayList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = weekdayList.getLayoutParams();
        params.height = totalHeight + (weekdayList.getDividerHeight() * (weekdayList.getCount() - 1));
        weekdayList.setLayoutParams(params);
    }

    /**
     * One selectable day: label is the string stored in the entity's selected days, and selected
     * is flipped in place by the item click listeners.
     */
    public static class DayItem {
        public String label;
        public boolean selected;

        public DayItem(String label, boolean selected) {
            this.label = label;
            this.selected = selected;
        }
    }
}
