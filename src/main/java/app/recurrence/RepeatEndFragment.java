/*
 * Edits when a recurrence ends, either never (end type 4) or on a date (end type 5), on a
 * RepeatEntity read from the fragment arguments. onCreate reads the arguments and builds
 * startCalendar, and onViewCreated binds the rows and shows the saved choice. Row taps, the date
 * picker and Save then update and return the entity. Dates are kept as the last millisecond of a
 * day in the given time zone, so the start day and a picked end day share that form.
 */
package app.recurrence;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;

import org.parceler.Parcels;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ColorRes;

import theme.ThemeUtils;

import app.ui.base.BaseViewFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RepeatEndFragment extends BaseViewFragment implements View.OnClickListener,
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {

    private RepeatEntity repeat;
    private TimeZone timeZone = null;
    private Calendar startCalendar;
    private TextView endDateText;
    private RelativeLayout endNeverRow;
    private ImageView neverCheck;
    private RelativeLayout endOnRow;
    private ImageView onDateCheck;

    /**
     * With no entity, nothing is returned and the activity stays open. The entity is wrapped with
     * Parcels under "RepeatEntity", the same key onCreate reads.
     */
    private void returnResult() {
        if (repeat == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("RepeatEntity", Parcels.wrap(repeat));
        intent.putExtras(bundle);
        UiUtils.finishActivityWithResult(getHostActivity(), Activity.RESULT_OK, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.K2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(IdRes.Ox);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        MenuItem done = toolbar.getMenu().findItem(IdRes.fm);
        Button btDone = done.getActionView().findViewById(IdRes.G3);
        btDone.setText(StringRes.B4);
        btDone.setOnClickListener(this::onSaveClicked);
        bindViews(view);
    }

    private void bindViews(View view) {
        endNeverRow = view.findViewById(IdRes.yn);
        endNeverRow.setOnClickListener(this);
        endOnRow = view.findViewById(IdRes.On);
        endOnRow.setOnClickListener(this);
        endDateText = view.findViewById(IdRes.g8);
        endDateText.setOnClickListener(this);

        neverCheck = view.findViewById(IdRes.zn);
        onDateCheck = view.findViewById(IdRes.Pn);

        // Applying the saved end type writes it back to the entity and, for type 5 with no date
        // yet, also sets one.
        selectEndType(repeat.getEndType());
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the activity is recreated, a picker restored by the fragment manager no longer
        // points at this fragment; setting the listener again keeps a picked date from being lost.
        Fragment frag = getParentFragmentManager().findFragmentByTag("Datepickerdialog");
        if (frag != null) {
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) frag;
            dpd.setOnDateSetListener(this);
        }
    }

    private void showDatePicker() {
        // Opens on the saved end date, or on the start day when none is set.
        Calendar now = Calendar.getInstance(timeZone);
        if (repeat.getEndDate() != null) {
            now.setTime(repeat.getEndDate());
        } else {
            now.setTimeInMillis(startCalendar.getTimeInMillis());
        }

        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog
                .newInstance(RepeatEndFragment.this, now);
        dpd.setAccentColor(ThemeUtils.getThemeColor(getContext(), ColorRes.m, 0));

        // The start day is the earliest date offered, so the end cannot fall before it.
        Calendar minCal = Calendar.getInstance(timeZone);
        minCal.setTimeInMillis(startCalendar.getTimeInMillis());
        dpd.setMinDate(minCal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        AndroidUtils.showDatePicker(RepeatEndFragment.this, dpd, "Datepickerdialog");
    }

    private void showEndDate(Date endDate) {
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(endDate);
        // Calendar months count from 0, hence the +1, and nothing is zero-padded, so month index 2
        // and day 5 show as year-3-5.
        endDateText.setText(String.format("%1$s-%2$s-%3$s", calendar.get(Calendar.YEAR), calendar.get
                (Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Values other than 4 and 5 are stored on the entity but leave the rows as they are.
     */
    private void selectEndType(int endType) {
        if (repeat == null) {
            return;
        }
        repeat.setEndType(endType);
        if (endType == 4) {
            neverCheck.setVisibility(View.VISIBLE);
            onDateCheck.setVisibility(View.GONE);

            endDateText.setVisibility(View.GONE);
        } else if (endType == 5) {
            neverCheck.setVisibility(View.GONE);
            onDateCheck.setVisibility(View.VISIBLE);

            endDateText.setVisibility(View.VISIBLE);
            if (repeat.getEndDate() != null) {
                showEndDate(repeat.getEndDate());
            } else {
                // If the date option is chosen without a date, the start day is stored as the end
                // date, so Save returns it even when the picker is never opened.
                final Date date = startCalendar.getTime();
                showEndDate(date);
                repeat.setEndDate(date);
            }
        }
    }

    public void Ab(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, Calendar selectedDay) {
    }

    /**
     * The picker's month is 0-based, as Calendar.set expects. The time is set to 23:59:59.999 to
     * match startCalendar, and the label updates even when the entity is null.
     */
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        showEndDate(calendar.getTime());
        if (repeat != null) {
            repeat.setEndDate(calendar.getTime());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All inputs come from the arguments; the start time arrives in milliseconds and is moved
        // to the end of its day below.
        timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
        repeat = (RepeatEntity) Parcels.unwrap(getArguments().getParcelable("RepeatEntity"));
        startCalendar = new GregorianCalendar(timeZone);
        startCalendar.setTimeInMillis(getArguments().getLong("extra_schedule_meet_start_time"));
        // Moves the start to the last millisecond of its day in timeZone; this is both the
        // picker's lower bound and the default end date.
        startCalendar.set(Calendar.HOUR_OF_DAY, 23);
        startCalendar.set(Calendar.MINUTE, 59);
        startCalendar.set(Calendar.SECOND, 59);
        startCalendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Leaves through the activity's back handling, so edits are not returned.
     */
    private void onBackClicked(View v) {
        requireActivity().onBackPressed();
    }

    private void onSaveClicked(View v) {
        returnResult();
    }

    /**
     * The never row, the date row and the date text each trigger one action; other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (IdRes.yn == id) {
            selectEndType(4);
        } else if (IdRes.On == id) {
            selectEndType(5);
        } else if (IdRes.g8 == id) {
            showDatePicker();
        }
    }
}
