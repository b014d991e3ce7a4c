/*
 * Edits three search filters (who shared an item, which binders it was shared in, and a sent-date
 * range), starting from values passed in the fragment arguments and returning the edited set as
 * the activity result. restoreFilters copies the arguments into sharedByUsers, sharedInBinders and
 * startTime/endTime. Each setter then rewrites its row label and calls updateApplyState, which
 * enables the reset action when any filter is set and enables the apply button only when the
 * fields differ from the arguments. Binder choices come back through selectChannelLauncher, dates
 * through the picker callback, and senders through FilterView.setSharedByUsers, called by the
 * presenter attached in onViewCreated.
 */
package ui.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.calendar.ui.DatePickerDialog;
import app.chat.item.ContactInfo;
import app.result.contract.ContactPickerContract;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ItemSearchService;
import app.model.UserBinder;
import app.model.UserProfile;
import org.parceler.Parcels;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.ui.base.PresenterFragment;
import app.util4.BoardMeetUtil;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements FilterView so the presenter can push sender selections, and OnClickListener for the
 * three filter rows and the apply button, which onClick dispatches by view id.
 */
public class FilterFragment extends PresenterFragment<FilterPresenter> implements FilterView, View.OnClickListener {
    public static final String TAG = FilterFragment.class.getSimpleName();

    private Button applyButton;
    private TextView sharedByLabel;
    private TextView sharedInLabel;
    private TextView dateLabel;
    private MenuItem doneItem;

    /**
     * Bounds of the sent-date range in epoch milliseconds; 0 means no date filter, and
     * applyFilters and updateDateLabel treat the range as set only when both bounds are nonzero.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Kept in step with startTime/endTime by updateDateLabel and resetFilters, and counted as one
     * active filter in updateApplyState.
     */
    private boolean hasDateFilter = false;

    /**
     * Both lists are cleared and refilled rather than replaced, so sharedByUsers stays the
     * ArrayList created here, which the cast in applyFilters relies on.
     */
    private List<ContactInfo> sharedByUsers = new ArrayList<>();
    private List<UserBinder> sharedInBinders = new ArrayList<>();

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment starts; results go to onChannelSelected.
     */
    private final ActivityResultLauncher<Intent> selectChannelLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    this::onChannelSelected);

    /**
     * Sums the active filters, with the date range counting as one. For example, a date range, no
     * senders and two binders give 1 + 0 + 2 = 3, which enables the reset action. The apply button
     * is decided separately by comparing against the arguments.
     */
    private void updateApplyState(boolean haveChanged) {
        if ((hasDateFilter ? 1 : 0) + sharedByUsers.size() + sharedInBinders.size() > 0) {
            this.setDoneEnabled(true);
        } else {
            this.setDoneEnabled(false);
        }

        if (applyButton != null) {
            applyButton.setEnabled(this.hasFilterChanged());
        }
    }

    /**
     * These getters read the arguments the fragment was opened with, which hasFilterChanged uses
     * as its baseline; each returns null, or false for isBinderSearch, when no arguments were
     * supplied.
     */
    private List<ContactInfo> getSharedByFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelableArrayList("shared_by_filter");
    }

    private List<UserBinderVO> getSharedInFilter() {
        if (getArguments() == null) {
            return null;
        }
        // The binder list is stored as a Parceler wrapper, so it must be unwrapped rather than
        // read as a parcelable list.
        Parcelable p = getArguments().getParcelable("shared_in_filter");
        return (List<UserBinderVO>) Parcels.unwrap(p);
    }

    private ItemSearchService.DateRange getDateSentFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("date_sent_filter");
    }

    private boolean isBinderSearch() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("binder_search");
    }

    /**
     * Compares the current state with the arguments in three steps: senders by user id, binders by
     * board id, then the date bounds. It returns true at the first difference. Id lists are
     * compared by size and then by checking that each baseline id appears among the current ones,
     * so order does not matter: [a, b] and [b, a] count as unchanged.
     */
    private boolean hasFilterChanged() {
        List<ContactInfo> shareBy = getSharedByFilter();
        List<UserBinderVO> sharedIn = getSharedInFilter();
        ItemSearchService.DateRange dateRange = getDateSentFilter();

        List<String> shareByIds1 = new ArrayList<>();
        List<String> shareByIds2 = new ArrayList<>();
        if (shareBy != null) {
            for (ContactInfo contactInfo : shareBy) {
                shareByIds1.add(contactInfo.getUserId2());
            }

        }
        if (sharedByUsers != null) {
            for (ContactInfo contactInfo : sharedByUsers) {
                shareByIds2.add(contactInfo.getUserId2());
            }
        }

        if (shareByIds1.size() != shareByIds2.size()) {
            Log.d(TAG, "User size Change");
            return true;
        } else {
            for (String pid : shareByIds1) {
                if (!shareByIds2.contains(pid)) {
                    Log.d(TAG, "User Change");
                    return true;
                }
            }
        }


        List<String> sharedInBinderIds1 = new ArrayList<>();
        List<String> sharedInBinderIds2 = new ArrayList<>();
        if (sharedIn != null) {
            for (UserBinderVO binderVO : sharedIn) {
                sharedInBinderIds1.add(binderVO.toUserBinder().getBoardId());
            }
        }
        if (sharedInBinders != null) {
            for (UserBinder binder : sharedInBinders) {
                sharedInBinderIds2.add(binder.getBoardId());
            }
        }
        if (sharedInBinderIds1.size() != sharedInBinderIds2.size()) {
            Log.d(TAG, "Binder size Change");
            return true;
        } else {
            for (String pid : sharedInBinderIds1) {
                if (!sharedInBinderIds2.contains(pid)) {
                    Log.d(TAG, "Binder Change");
                    return true;
                }
            }
        }

        // A missing baseline range is treated as 0/0, the fields' "no date" value, so an unset
        // date in both places is not a change.
        long time1 = 0;
        long time2 = 0;
        if (dateRange != null) {
            time1 = dateRange.getFrom();
            time2 = dateRange.getTo();
        }

        if (time1 == startTime && time2 == endTime) {

        } else {
            Log.d(TAG, "Time Change");
            return true;
        }

        return false;
    }

    /**
     * Only an OK result carrying extras replaces the binder filter; a cancelled picker leaves
     * sharedInBinders untouched.
     */
    private void onChannelSelected(@NonNull final ActivityResult result) {
        Log.d(TAG, "mSelectChannelLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                final Bundle resultBundle = intent.getExtras();
                if (resultBundle != null) {
                    Parcelable parcelable = resultBundle.getParcelable("extra_select_channel");
                    List<UserBinderVO> channels = (List<UserBinderVO>) Parcels.unwrap(parcelable);
                    setSharedInBinders(channels);
                }
            }
        }
    }

    /**
     * Fewer than two dates clears the range. Otherwise the first date is moved to 00:00:00 and the
     * last to 23:59:59 so the whole end day is included. For example, picking the 3rd through the
     * 5th covers the start of the 3rd to the last second of the 5th.
     */
    private void onDateRangeSelected(List<Calendar> dates, boolean fromKeyboard) {
        if (dates != null && dates.size() > 1) {
            Calendar startDate = dates.get(0);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);

            startTime = startDate.getTimeInMillis();

            Calendar endDate = dates.get(dates.size() - 1);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            endDate.set(Calendar.MINUTE, 59);
            endDate.set(Calendar.SECOND, 59);
            endTime = endDate.getTimeInMillis();

        } else {
            startTime = 0;
            endTime = 0;
        }

        updateDateLabel();
    }

    /**
     * Only filters that are set are written, under the same keys the fragment reads from its
     * arguments, so a missing extra means that filter is off. Binders are converted back to
     * UserBinderVO and Parceler-wrapped to match getSharedInFilter.
     */
    private void applyFilters() {
        Intent data = new Intent();
        if (!sharedByUsers.isEmpty()) {
            data.putParcelableArrayListExtra("shared_by_filter", (ArrayList<? extends Parcelable>) sharedByUsers);
        }
        if (!sharedInBinders.isEmpty()) {
            List<UserBinderVO> binderVOList = new ArrayList<>(3);
            for (UserBinder userBinder : sharedInBinders) {
                binderVOList.add(UserBinderVO.fromUserBinder(userBinder));
            }
            data.putExtra("shared_in_filter", Parcels.wrap(binderVOList));
        }
        if (startTime != 0 && endTime != 0) {
            data.putExtra("date_sent_filter", new ItemSearchService.DateRange(startTime, endTime));
        }
        // Finishing the activity delivers this result to whatever launched it.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Returns every row label to its "any" text, using the member wording in binder searches, then
     * zeroes all state. Afterwards the apply button is enabled only if the arguments held filters.
     */
    private void resetFilters() {
        dateLabel.setText(StringRes.date_sent_any);
        if (isBinderSearch()) {
            sharedByLabel.setText(StringRes.shared_by_any_member);
        } else {
            sharedByLabel.setText(StringRes.shared_by_anyone);
        }
        sharedInLabel.setText(StringRes.shared_in_any);

        startTime = 0;
        endTime = 0;
        hasDateFilter = false;
        sharedByUsers.clear();
        sharedInBinders.clear();

        updateApplyState(true);
    }

    /**
     * Sends the people-picker request as a local broadcast instead of starting an activity for a
     * result. It preselects current senders whose value is a UserProfile. The sender filter is not
     * updated here; it changes when the presenter receives a matching bus event and calls
     * setSharedByUsers.
     */
    private void selectUsers() {

        Bundle args = new Bundle();
        List<EntityVO> invitedUsers = new ArrayList<>();
        if (sharedByUsers != null && !sharedByUsers.isEmpty()) {
            for (ContactInfo contactInfo : sharedByUsers) {
                if (contactInfo.getValue() instanceof UserProfile) {
                    UserProfile user = (UserProfile) contactInfo.getValue();
                    EntityVO entityVO = new UserObjectVO();
                    entityVO.setItemId(user.getId());
                    entityVO.setObjectId(user.getObjectId());
                    invitedUsers.add(entityVO);
                }
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(invitedUsers));
        }

        args.putBoolean("invite_support_email", false);

        final Intent invite = new Intent(IntentActions.ACTION_INVITE_PEOPLE);

        // In a binder search the picker also gets the "BinderObjectVO" argument, passed through
        // unchanged.
        if(isBinderSearch()){
            args.putParcelable("BinderObjectVO",
                    getArguments().getParcelable("BinderObjectVO"));
            args.putBoolean("binder_search", isBinderSearch());
        }

        invite.putExtra("arg_contains_myself", true);
        invite.putExtra("arg_include_disabled_user", true);
        invite.putExtra("arg_contacts_exclude_bots", false);
        // The contact type depends on whether the current org is an enterprise org.
        invite.putExtra("contact_type",
                MyProfileInteractorImpl.getInstance().getConfig().isEnterpriseOrg() ? 2 : 3);
        invite.putExtra("invite_type", 21);
        invite.putExtras(args);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(invite);

    }

    /**
     * Opens SelectChannelFragment in a stack activity through selectChannelLauncher. Current
     * binders are preselected under "extra_select_channel", the key onChannelSelected reads back.
     */
    private void selectBinders() {

        Bundle args = new Bundle();
        if (sharedInBinders != null && !sharedInBinders.isEmpty()) {
            List<EntityVO> invitedBinders = new ArrayList<>();
            for (UserBinder userBinder : sharedInBinders) {
                EntityVO entityVO = new UserBinderVO();
                entityVO.setItemId(userBinder.getId());
                entityVO.setObjectId(userBinder.getObjectId());
                invitedBinders.add(entityVO);
            }
            args.putParcelable("extra_select_channel", Parcels.wrap(invitedBinders));
        }
        // ACD options are shown only when the org is an enterprise org and its config enables ACD.
        boolean isBinderMemberOfACD = MyProfileInteractorImpl.getInstance().getConfig().isEnterpriseOrg() && SessionManager.getInstance().getMessageCache().getOrgConfig().isAcdEnabled();
        args.putBoolean("show_ACD", isBinderMemberOfACD);

        UiUtils.launchStackActivity(getActivity(), selectChannelLauncher, MXStackActivity.class, SelectChannelFragment.class.getName(), args);
    }

    /**
     * All three buttons get null click listeners, so the chosen dates reach this fragment only
     * through the dates-selected listener.
     */
    private void showDatePicker(DatePickerDialog.OnDatesSelectedListener listener, Calendar start, Calendar end) {

        new DatePickerDialog.Builder(getActivity())
                .setSelectionMode(3)
                .setSelectedColor(ThemeUtils.getThemeColor(this.requireContext(), ColorRes.selection_color, 0))
                .setPositiveButton(ApplicationDelegate.getStringResource(StringRes.date_picker_positive).toUpperCase(), (View.OnClickListener) null)
                .setNegativeButton(ApplicationDelegate.getStringResource(StringRes.date_picker_negative).toUpperCase(), (View.OnClickListener) null)
                .setNeutralButton(ApplicationDelegate.getStringResource(StringRes.date_picker_neutral).toUpperCase(), (View.OnClickListener) null)
                .setTitle(ApplicationDelegate.getStringResource(StringRes.date_picker_title))
                .setOnDatesSelectedListener(listener)
                .setDateRange(start, end)
                .show();

    }

    /**
     * Sets the label and hasDateFilter from the same nonzero check, then refreshes the apply
     * state. A range from 00:00:00 to 23:59:59 on one day shows a single date, and a multi-day
     * range shows "start - end".
     */
    private void updateDateLabel() {
        String dateText;
        if (startTime != 0 && endTime != 0) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startTime);
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(endTime);
            // A range within a single day shows only one date
            if (startCal.get(Calendar.ERA) == endCal.get(Calendar.ERA) &&
                    startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
                    startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)
            ) {
                dateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getContext(),
                        startTime,
                        DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR);
            } else {
                dateText =  DateUtils.formatDateTime(ApplicationDelegate.getInstance().getContext(),
                                startTime,
                                DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_SHOW_YEAR)
                        + " - "
                        + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getContext(),
                        endTime,
                        DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR);
            }
            dateLabel.setText(dateText);
            hasDateFilter = true;
        } else {
            dateLabel.setText(StringRes.date_sent_any);
            hasDateFilter = false;
        }

        updateApplyState(false);
    }

    /**
     * Does nothing until onCreateOptionsMenu has set doneItem and its action view; that method
     * then calls updateApplyState so the current state takes effect. The item is the reset action.
     */
    private void setDoneEnabled(boolean enabled) {
        if (this.doneItem != null) {
            View view = this.doneItem.getActionView();
            view.setEnabled(enabled);
        }
    }

    /**
     * Deleted binders are removed from this fragment's list and also from the passed-in list,
     * because removal goes through that list's iterator. One binder shows its built title, several
     * show a count, and none shows the "any" text.
     */
    private void setSharedInBinders(List<UserBinderVO> sharedInBinders) {
        this.sharedInBinders.clear();
        if (sharedInBinders != null) {
            Iterator<UserBinderVO> it = sharedInBinders.iterator();
            while (it.hasNext()) {
                UserBinder userBinder = it.next().toUserBinder();
                if (userBinder.isDeleted()) {
                    it.remove();
                } else {
                    this.sharedInBinders.add(userBinder);
                }
            }
        }
        if (this.sharedInBinders != null && !this.sharedInBinders.isEmpty()) {
            if (this.sharedInBinders.size() == 1) {
                UserBinder userBinder = this.sharedInBinders.get(0);
                String title = BoardMeetUtil.buildMeetTitle(userBinder);
                this.sharedInLabel.setText(title);
            } else {
                sharedInLabel.setText(getString(StringRes.shared_in_count, this.sharedInBinders.size()));
            }
        } else {
            this.sharedInLabel.setText(StringRes.shared_in_any);
        }
        updateApplyState(false);
    }

    /**
     * Called by restoreFilters and by the presenter. The contacts are copied into the existing
     * field list, so later changes to the caller's list do not affect the filter. One sender shows
     * its display name, and several show a count, with member plural wording in binder searches.
     */
    @Override
    public void setSharedByUsers(List<ContactInfo> sharedByUsers) {
        this.sharedByUsers.clear();
        this.sharedByUsers.addAll(sharedByUsers);

        if (sharedByUsers != null && !sharedByUsers.isEmpty()) {
            if (this.sharedByUsers.size() == 1) {
                this.sharedByLabel.setText(sharedByUsers.get(0).getDisplayName());
            } else {
                if (isBinderSearch()) {
                    this.sharedByLabel.setText(ApplicationDelegate.getQuantityString2(PluralRes.shared_by_members, this.sharedByUsers.size(), this.sharedByUsers.size()));
                } else {
                    this.sharedByLabel.setText(getString(StringRes.shared_by_count, this.sharedByUsers.size()));
                }
            }
        } else {
            if (isBinderSearch()) {
                this.sharedByLabel.setText(StringRes.shared_by_any_member);
            } else {
                this.sharedByLabel.setText(StringRes.shared_by_anyone);
            }
        }

        updateApplyState(false);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == IdRes.date_sent_row) {
            openDatePicker();
        } else if (id == IdRes.shared_by_row) {
            selectUsers();
        } else if (id == IdRes.shared_in_row) {
            selectBinders();
        } else if (id == IdRes.apply_button) {
            applyFilters();
        }
    }

    /**
     * Only creates the presenter here. The view is attached in onViewCreated, once the labels that
     * setSharedByUsers writes to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force keyboard to resize view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Create Presenter
        presenter = new FilterPresenterImpl();
        presenter.bindModel(null);

    }

    /**
     * The reset item uses a MenuButton action view, so taps reach its own listener rather than
     * onOptionsItemSelected. doneItem is kept so updateApplyState can enable or disable that
     * button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_filter, menu);

        doneItem = menu.findItem(IdRes.action_reset);
        final MenuButton menuButton = new MenuButton(getContext());
        menuButton.setText(getString(StringRes.reset));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });
        doneItem.setActionView(menuButton);

        updateApplyState(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // Up navigation cancels and discards all edits.
        if (id == android.R.id.home) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;

        } else if (id == IdRes.action_reset) {
            resetFilters();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The options menu is requested only when the support action bar exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(IdRes.toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);

            }
        }

        applyButton = view.findViewById(IdRes.apply_button);
        applyButton.setOnClickListener(this);

        sharedByLabel = view.findViewById(IdRes.shared_by_text);
        view.findViewById(IdRes.shared_by_row).setOnClickListener(this);
        sharedInLabel = view.findViewById(IdRes.shared_in_text);

        View binders = view.findViewById(IdRes.shared_in_row);
        binders.setOnClickListener(this);
        // In a binder search the shared-in row is hidden, though its label and listener are still
        // set up.
        if (isBinderSearch()) {
            binders.setVisibility(View.GONE);
        }
        view.findViewById(IdRes.date_sent_row).setOnClickListener(this);
        dateLabel = view.findViewById(IdRes.date_sent_text);
        // Must follow the view lookups, since restoring writes to the labels and the apply button.
        // The presenter is attached afterwards, so senders it pushes later replace the restored
        // ones.
        restoreFilters();

        presenter.attachView(this);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(LayoutRes.fragment_filter, container, false);

        return contentView;
    }

    /**
     * A sender row with no saved filter gets its "any" wording. The binder and date rows keep
     * their layout text when nothing was saved. A restored date goes through updateDateLabel so
     * the label and hasDateFilter are set together.
     */
    protected void restoreFilters() {
        List<ContactInfo> contacts = getSharedByFilter();
        if (contacts != null) {
            setSharedByUsers(contacts);
        } else {
            if (isBinderSearch()) {
                sharedByLabel.setText(StringRes.shared_by_any_member);
            } else {
                sharedByLabel.setText(StringRes.shared_by_anyone);
            }
        }
        List<UserBinderVO> binders = getSharedInFilter();
        if (binders != null) {
            setSharedInBinders(binders);
        }
        ItemSearchService.DateRange dateRange = getDateSentFilter();
        if (dateRange != null) {
            startTime = dateRange.getFrom();
            endTime = dateRange.getTo();
            updateDateLabel();
        }
    }

    /**
     * With no range set, both calendars are at epoch 0 when handed to the picker.
     */
    protected void openDatePicker() {
        Calendar start = Calendar.getInstance(Locale.getDefault());
        start.setTimeInMillis(startTime);
        Calendar end = Calendar.getInstance(Locale.getDefault());
        end.setTimeInMillis(endTime);
        showDatePicker((dates, fromKeyboard) -> onDateRangeSelected(dates, fromKeyboard),
                start, end);
    }
}
