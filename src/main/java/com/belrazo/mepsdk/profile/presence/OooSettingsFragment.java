/*
 * Edits the user's out-of-office settings: an on/off switch, start and end dates, which stored
 * message to show, and an optional backup user. The constructor takes the current config from
 * MyProfileInteractorImpl and builds an OutOfOfficePresenter and a PresenceMessageAdapter.
 * onViewCreated wires the views, attaches the presenter and calls loadPresenceInfo, which turns
 * the config into an OooData working copy and sets the switch. The presenter calls back through
 * showProgress2 for the message list, showUserDetail for the backup user and showCount for errors,
 * and the first showProgress2 snapshots initialOooData. Each editor sets or clears a bit of
 * changedFlags against that snapshot, save is enabled while any bit is set, and add, edit and
 * close go out through OooListener.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.Calendar;
import java.util.List;

import app.ui.base.BaseViewFragment;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.model.Member;
import app.model.UserProfile;
import app.contacts.mvp.ContactPresenter;
import app.contacts.mvp.ContactView;
import org.parceler.Parcels;
import app.calendar.ui.DatePickerDialog;
import res.AttrRes;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.util4.DateFormatter;

public class OooSettingsFragment extends BaseViewFragment implements ContactView {
    private static final String TAG = OooSettingsFragment.class.getSimpleName();
    /**
     * Fetched once at construction and never replaced, so everything this screen shows starts from
     * that config.
     */
    private final Member presenceInfo;
    private PresenceMessageAdapter adapter;
    private ContactPresenter presenter;
    private MXBackupUserItemView backupUserItem;
    private SwitchCompat enableSwitch;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView titleLabel;
    private TextView errorText;
    private View backupUserContainer;
    private TextView selectUserText;
    private MenuItem saveMenuItem;
    private View contentContainer;
    private OooListener listener;
    /**
     * Working copy that the date pickers and the backup user edit in place; null until
     * loadPresenceInfo runs.
     */
    private OooData oooData;
    /**
     * Baseline for change detection, copied from oooData on the first showProgress2 call and kept
     * afterwards.
     */
    private OooData initialOooData;
    /**
     * Switch state recorded once, after loadPresenceInfo first sets it; it is null while that
     * first setChecked runs, so loading is never counted as an edit.
     */
    private Boolean initialChecked;
    // Bits: 1 dates, 2 selected message, 4 on/off switch, 8 backup user
    private int changedFlags = 0;
    private final CompoundButton.OnCheckedChangeListener switchCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only a state different from the one recorded at load counts as a change.
            boolean changed = (OooSettingsFragment.this.initialChecked != null && OooSettingsFragment.this.initialChecked.booleanValue() != isChecked);
            // Mask 0xb keeps bits 1, 2 and 8 and clears bit 4; for example, flags 6 become 2 when
            // the switch is put back to its starting state, so save stays enabled for the message
            // change.
            OooSettingsFragment.this.changedFlags = changed ? OooSettingsFragment.this.changedFlags | 4 : OooSettingsFragment.this.changedFlags & 0xb;
            OooSettingsFragment.this.saveMenuItem.setEnabled((OooSettingsFragment.this.changedFlags != 0));
            Log.d(OooSettingsFragment.TAG, "onCheckedChanged: mOOOData={}", OooSettingsFragment.this.oooData);
            if (isChecked) {
                OooSettingsFragment.this.contentContainer.setVisibility(View.VISIBLE);
                OooSettingsFragment.this.backupUserContainer.setVisibility(View.VISIBLE);
                // updateTimeViews runs before showProgress2 so that the snapshot taken on the
                // first list load already holds the filled-in default start.
                OooSettingsFragment.this.updateTimeViews();
                OooSettingsFragment.this.showProgress2();
            } else {
                OooSettingsFragment.this.contentContainer.setVisibility(View.GONE);
                OooSettingsFragment.this.backupUserContainer.setVisibility(View.GONE);
                OooSettingsFragment.this.errorText.setVisibility(View.GONE);
            }
        }
    };

    private final PresenceMessageAdapter.MessageListener adapterListener = new PresenceMessageAdapter.MessageListener() {
        @Override
        public void onSelectionChanged(int index, int lastIndex) {
            PresenceMessage selectedMessage = OooSettingsFragment.this.adapter.getSelectedMessage();
            // The message counts as changed when the new selection (the adapter passes it second,
            // as lastIndex) differs from the loaded index, or when the selected text differs from
            // the loaded title and message. With no initial snapshot yet, isOooChanged returns true.
            boolean enabled = ((OooSettingsFragment.this.initialOooData != null && OooSettingsFragment.this.initialOooData.index != lastIndex) || OooSettingsFragment.this.isOooChanged(OooSettingsFragment.this.initialOooData, selectedMessage));
            // Mask 0xd clears only bit 2, leaving the date, switch and backup-user bits as they
            // were.
            OooSettingsFragment.this.changedFlags = enabled ? OooSettingsFragment.this.changedFlags | 2 : OooSettingsFragment.this.changedFlags & 0xd;
            OooSettingsFragment.this.saveMenuItem.setEnabled((OooSettingsFragment.this.changedFlags != 0));
        }

        @Override
        public void onDelete(PresenceMessage message) {
            OooSettingsFragment.this.showDeleteDialog(message);
        }

        @Override
        public void onEdit(PresenceMessage message) {
            // Editing is handed to the host; with no listener the tap does nothing.
            if (OooSettingsFragment.this.listener != null)
                OooSettingsFragment.this.listener.onEdit(message);
        }
    };

    /**
     * Pads the app bar top and the content bottom from the combined system-bar and keyboard
     * insets, and returns the insets unchanged rather than consumed.
     */
    private static WindowInsetsCompat applyInsets(AppBarLayout appBarLayout, ViewGroup viewGroup, View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), insets.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        viewGroup.setPadding(viewGroup.getPaddingLeft(), viewGroup.getPaddingTop(), viewGroup.getPaddingRight(), insets.bottom);
        return windowInsets;
    }

    /**
     * Value holder for one set of out-of-office settings; copy goes field by field, so the
     * snapshot and the working copy can change independently.
     */
    private static final class OooData {
        /**
         * 0 means no date: updateTimeViews replaces a zero start with today's first second, while
         * a zero end is shown as no end date.
         */
        long startTime = 0L;

        long endTime = 0L;

        /**
         * -1 means no stored position, which makes showProgress2 search the message list by text.
         */
        int index = -1;

        String title;

        String message = "";

        String backupUserId;

        OooData() {}

        static OooData copy(OooData source) {
            OooData copy = new OooData();
            copy.startTime = source.startTime;
            copy.endTime = source.endTime;
            copy.index = source.index;
            copy.title = source.title;
            copy.message = source.message;
            copy.backupUserId = source.backupUserId;
            return copy;
        }

        /**
         * The index, title and text come from the member's getOutOfOfficeMessage; dates and backup
         * user id are read straight from the member.
         */
        static OooData fromPresenceInfo(Member member) {
            OooData data = new OooData();
            data.startTime = member.getOutOfOfficeStartTime();
            data.endTime = member.getOutOfOfficeEndTime();
            PresenceInteractor.PresenceCustomData presenceCustomData = member.getOutOfOfficeMessage();
            data.index = presenceCustomData.index;
            data.title = presenceCustomData.title;
            data.message = presenceCustomData.message;
            data.backupUserId = member.getOutOfOfficeBackupUserId();
            return data;
        }

        @Override
        public String toString() {
            return "OOOData{startTime=" + startTime + ", endTime=" + endTime + ", index=" + index + ", title='" + title + '\'' + ", message='" + this.message + '\'' + ", backupUserId='" + backupUserId + '\'' + '}';
        }
    }

    interface OooListener {
        void onAdd();

        void onClose();

        void onEdit(PresenceMessage message);
    }

    /**
     * Field initialisers, including adapterListener, run before this body, so the adapter gets a
     * non-null listener; presenter and adapter exist before any view does.
     */
    public OooSettingsFragment() {
        this.presenceInfo = MyProfileInteractorImpl.getInstance().getConfig();
        this.presenter = new OutOfOfficePresenter(this.presenceInfo);
        this.adapter = new PresenceMessageAdapter(this.adapterListener);
    }

    void setListener(OooListener listener) {
        this.listener = listener;
    }

    /**
     * Only the save item is handled. With the switch on, a group rule requiring a backup user
     * blocks the save while backupUserId is empty, shows the error and returns false; otherwise
     * the dates, the adapter's selected message and the backup id go to addMember. With the switch
     * off, save calls loadMembers instead.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == IdRes.menu_save) {
            if (this.enableSwitch.isChecked()) {
                if (SessionManager.getInstance().getMessageCache().getGroup().isOooMandateBackupUser() && TextUtils.isEmpty(this.oooData.backupUserId)) {
                    this.errorText.setText(StringRes.backup_user_required);
                    this.errorText.setVisibility(View.VISIBLE);
                    return false;
                }
                this.presenter.addMember(this.oooData.startTime, this.oooData.endTime, this.adapter.getSelectedMessage(), this.oooData.backupUserId);
                return true;
            }
            this.presenter.loadMembers();
            return true;
        }
        return false;
    }

    private void loadPresenceInfo() {
        Log.d(TAG, "showPresenceInfo()");
        this.enableSwitch.setEnabled(true);
        this.oooData = OooData.fromPresenceInfo(this.presenceInfo);
        // The switch opens on when the display order is 400 or the stored start is not in the
        // past; otherwise the dates are cleared and it opens off. A zero start is earlier than
        // now, so with any other display order it opens off.
        if (this.presenceInfo.getDisplayOrder() != 400 && this.oooData.startTime < System.currentTimeMillis()) {
            this.oooData.startTime = 0L;
            this.oooData.endTime = 0L;
            // setChecked fires switchCheckedListener only if the state actually changes, and
            // initialChecked is still null then, so no change bit is set.
            this.enableSwitch.setChecked(false);
        } else {
            this.enableSwitch.setChecked(true);
        }
        // Kept only from the first load.
        if (this.initialChecked == null)
            this.initialChecked = Boolean.valueOf(this.enableSwitch.isChecked());
        Log.d(TAG, "showPresenceInfo: mOOOData={}", this.oooData);
        // With no stored backup user the empty state is shown at once; otherwise the id is handed
        // to the presenter's removeMemberByEmail.
        if (TextUtils.isEmpty(this.oooData.backupUserId)) {
            showUserDetail(null);
        } else {
            this.presenter.removeMemberByEmail(this.oooData.backupUserId);
        }
    }

    /**
     * The dialog is dropped if the fragment is detached. The start picker is given now as its
     * setMinDate, and the end picker is given the later of now and the current start.
     */
    private void showDatePicker(boolean isStart, Calendar date) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null)
            return;
        Calendar calendar = Calendar.getInstance();
        long startLimit = Math.max(System.currentTimeMillis(), this.oooData.startTime);
        calendar.setTimeInMillis(isStart ? System.currentTimeMillis() : startLimit);
        (new DatePickerDialog.Builder(fragmentActivity))
                .setSelectionMode(1)
                .setSelectedColor(ThemeUtils.resolveColor(getContext(), AttrRes.date_picker_accent, 0))
                .setPositiveButton(ApplicationDelegate.getStringResource(StringRes.ok).toUpperCase(), (View.OnClickListener) null)
                .setNegativeButton(ApplicationDelegate.getStringResource(StringRes.cancel).toUpperCase(), (View.OnClickListener) null)
                .setMinDate(calendar)
                .setInitialDate(date)
                .setTitle(ApplicationDelegate.getStringResource(StringRes.select_date))
                .setNeutralButton(isStart ? null : ApplicationDelegate.getStringResource(StringRes.clear).toUpperCase(), (View.OnClickListener) null)
                .setOnDateSetListener((year, month, dayOfMonth, isDateSet) -> {
                    // Every callback marks the dates as changed, even when the same day is picked
                    // again or the end is cleared, and nothing clears bit 1 afterwards.
                    this.changedFlags |= 1;
                    this.saveMenuItem.setEnabled((this.changedFlags != 0));
                    if (isDateSet) {
                        // date is the Calendar built by the click handler for this call, so
                        // changing it touches no shared state.
                        date.set(year, month, dayOfMonth);
                        if (isStart) {
                            // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and
                            // MILLISECOND: a picked start becomes 00:00:01.000 on that day, a
                            // picked end 23:59:59.000, so the chosen days are covered whole.
                            date.set(11, 0);
                            date.set(12, 0);
                            date.set(13, 1);
                            date.set(14, 0);
                            this.oooData.startTime = date.getTimeInMillis();
                        } else {
                            date.set(11, 23);
                            date.set(12, 59);
                            date.set(13, 59);
                            date.set(14, 0);
                            this.oooData.endTime = date.getTimeInMillis();
                        }
                    } else {
                        // A callback without a set date clears only the end date; 0 then reads as
                        // no end date.
                        this.oooData.endTime = 0L;
                    }
                    // Redrawing also drops an end date that now falls before the start.
                    updateTimeViews();
                }).show();
    }

    /**
     * Normalises the working dates before showing them. Example: with start on day 10 at 00:00:01
     * and end on day 9 at 23:59:59, the end is reset to 0 and shown as no end date.
     */
    private void updateTimeViews() {
        // A missing start defaults to today at 00:00:01, the same time of day the start picker
        // sets.
        if (this.oooData.startTime == 0L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 1);
            calendar.set(14, 0);
            this.oooData.startTime = calendar.getTimeInMillis();
        }
        if (this.oooData.endTime > 0L && this.oooData.endTime < this.oooData.startTime) {
            this.oooData.endTime = 0L;
            this.endTimeText.setText(StringRes.no_end_date);
        }
        this.startTimeText.setText(DateFormatter.formatDateHeader(this.oooData.startTime));
        if (this.oooData.endTime > 0L) {
            this.endTimeText.setText(DateFormatter.formatDateHeader(this.oooData.endTime));
        } else {
            this.endTimeText.setText(StringRes.no_end_date);
        }
    }

    /**
     * Either null counts as changed. With both title and text stored, a difference in either
     * counts; with only text stored, just the text is compared; with no text stored the result is
     * false. Example: stored title "Away" and text "Back soon" against a message with the same
     * text but title "Off" gives true.
     */
    private boolean isOooChanged(OooData data, PresenceMessage message) {
        if (data == null || message == null)
            return true;
        if (!TextUtils.isEmpty(data.title) && !TextUtils.isEmpty(data.message))
            return (!data.title.equals(message.title) || !data.message.equals(message.content));
        if (!TextUtils.isEmpty(data.message))
            return !data.message.equals(message.content);
        return false;
    }

    private void showDeleteDialog(PresenceMessage message) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null || message == null)
            return;
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(fragmentActivity);
        builder.setTitle(StringRes.delete_ooo_message_title)
                .setMessage(StringRes.delete_ooo_message_confirm)
                .setPositiveButton(StringRes.delete, this, ApplicationDelegate.getColor(ColorRes.delete_button_text))
                .setNegativeButton(StringRes.cancel, this);
        Bundle bundle = new Bundle();
        // The message travels in the dialog's arguments so onPositiveButtonClick can rebuild it
        // from the dialog without keeping it in a field.
        bundle.putBundle("entity", message.toBundle());
        builder.setArguments(bundle);
        super.showDialogFragment(builder.build(), "delete_ooo_message");
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        // The error dialog also reports here, under tag "error"; only the delete dialog's tag
        // leads to removal.
        if ("delete_ooo_message".equals(dialog.getTag())) {
            PresenceMessage message = PresenceMessage.fromBundle(dialog.getArguments().getBundle("entity"));
            this.presenter.removeMember(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_ooo_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar materialToolbar = (MaterialToolbar)view.findViewById(IdRes.toolbar_ooo_settings);
        materialToolbar.setNavigationOnClickListener(arg -> onNavigationClick(arg));
        materialToolbar.setOnMenuItemClickListener(arg -> handleMenuItem(arg));
        this.saveMenuItem = materialToolbar.getMenu().findItem(IdRes.menu_save);
        // Save, the switch and the editors all start inert; loadPresenceInfo enables the switch,
        // and its checked state reveals the editors.
        this.saveMenuItem.setEnabled(false);
        this.enableSwitch = (SwitchCompat)view.findViewById(IdRes.switch_ooo);
        this.enableSwitch.setEnabled(false);
        this.enableSwitch.setOnCheckedChangeListener(this.switchCheckedListener);
        this.contentContainer = view.findViewById(IdRes.layout_ooo_content);
        this.contentContainer.setVisibility(View.GONE);
        this.startTimeText = (TextView)view.findViewById(IdRes.tv_ooo_start_date);
        view.findViewById(IdRes.layout_ooo_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The start picker opens on the stored start, or on now if that start is already
                // past.
                calendar.setTimeInMillis(Math.max(OooSettingsFragment.this.oooData.startTime, System.currentTimeMillis()));
                OooSettingsFragment.this.showDatePicker(true, calendar);
            }
        });
        this.endTimeText = (TextView)view.findViewById(IdRes.tv_ooo_end_date);
        view.findViewById(IdRes.layout_ooo_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The end picker opens on the latest of the start, now and the current end.
                calendar.setTimeInMillis(Math.max(Math.max(OooSettingsFragment.this.oooData.startTime, System.currentTimeMillis()), OooSettingsFragment.this.oooData.endTime));
                OooSettingsFragment.this.showDatePicker(false, calendar);
            }
        });
        RecyclerView recyclerView = (RecyclerView)view.findViewById(IdRes.rv_ooo_messages);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        recyclerView.setAdapter(this.adapter);
        view.findViewById(IdRes.btn_add_ooo_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OooSettingsFragment.this.listener != null)
                    OooSettingsFragment.this.listener.onAdd();
            }
        });
        this.titleLabel = (TextView)view.findViewById(IdRes.tv_backup_user_title);
        if (SessionManager.getInstance().getMessageCache().getGroup().isOooMandateBackupUser()) {
            // A required backup user is marked by appending an asterisk to the label.
            this.titleLabel.setText(String.format("%s*", this.titleLabel.getText().toString()));
        }
        this.errorText = (TextView)view.findViewById(IdRes.tv_backup_user_error);
        this.selectUserText = (TextView)view.findViewById(IdRes.tv_select_backup_user);
        this.selectUserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SelectUserActivity.createIntent(OooSettingsFragment.this.getContext(), 24, 1);
                // Request code 256 is the one onActivityResult checks for.
                OooSettingsFragment.this.startActivityForResult(intent, 256);
            }
        });
        this.backupUserContainer = view.findViewById(IdRes.layout_backup_user);
        this.backupUserContainer.setVisibility(View.GONE);
        this.backupUserItem = (MXBackupUserItemView)view.findViewById(IdRes.backup_user_item);
        ViewGroup viewGroup = (ViewGroup)view.findViewById(IdRes.layout_root_content);
        AppBarLayout appBarLayout = (AppBarLayout)view.findViewById(IdRes.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(viewGroup, (v, windowInsets) -> applyInsets(appBarLayout, viewGroup, v, windowInsets));
        // Attached before loadPresenceInfo, which already calls into the presenter.
        this.presenter.attachView(this);
        loadPresenceInfo();
    }

    private void onNavigationClick(View view) {
        close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; any other result or request code is ignored.
        if (resultCode == -1 && requestCode == 256) {
            UserObjectVO userObjectVO = (UserObjectVO) Parcels.unwrap(data.getParcelableExtra("UserObjectVO"));
            // Showing the picked user stores its id in oooData and sets bit 8 if it differs from
            // the snapshot.
            showUserDetail(userObjectVO.toUserObject());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }

    @Override
    public void close() {
        if (this.listener != null)
            this.listener.onClose();
    }

    /**
     * Fills the message list and chooses the row to select. Example: with index -1, title "Away"
     * and text "Back soon" matching the third message, i becomes 2; with no match, or neither
     * title nor text stored, it stays 0.
     */
    @Override
    public void showProgress2() {
        Log.d(TAG, "updateMessages()");
        List<PresenceMessage> list = this.presenter.getMembers();
        int i = this.oooData.index;
        if (i < 0) {
            // Without a stored index, look the message up by its text; default to the first one
            i = 0;
            if (!TextUtils.isEmpty(this.oooData.title) && !TextUtils.isEmpty(this.oooData.message)) {
                int n = 0;
                for (PresenceMessage presenceMessage : list) {
                    if (this.oooData.title.equals(presenceMessage.title) && this.oooData.message.equals(presenceMessage.content)) {
                        i = n;
                        break;
                    }
                    n++;
                }
            } else if (!TextUtils.isEmpty(this.oooData.message)) {
                int n = 0;
                for (PresenceMessage presenceMessage : list) {
                    if (this.oooData.message.equals(presenceMessage.content)) {
                        i = n;
                        break;
                    }
                    n++;
                }
            }
        }
        // Only the first call fixes the baseline, with the resolved index rather than -1, so later
        // adapter selections are compared against the row first shown.
        if (this.initialOooData == null) {
            this.initialOooData = OooData.copy(this.oooData);
            this.initialOooData.index = i;
        }
        this.adapter.setMessages(this.presenter.getMembers(), i);
    }

    /**
     * Shows an error dialog: code 3000 gets its own title and message, and any other code the
     * generic ones. Nothing is shown once the fragment is detached.
     */
    @Override
    public void showCount(int errorCode) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null)
            return;
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(fragmentActivity);
        if (errorCode == 3000) {
            builder.setTitle(StringRes.error_3000_title).setMessage(StringRes.error_3000_message).setPositiveButton(StringRes.ok, this);
        } else {
            builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.ok, this);
        }
        super.showDialogFragment(builder.build(), "error");
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {}

    /**
     * A non-null profile becomes the backup user and gets a remove button that calls back here
     * with null; null sets the id to an empty string and shows the select prompt. Bit 8 follows
     * the comparison with the snapshot's id, so putting back the original user clears it again.
     */
    @Override
    public void showUserDetail(UserProfile userProfile) {
        boolean isChanged = false;
        Log.d(TAG, "updateBackupUserInfoView: userObject={}", userProfile);
        if (userProfile != null) {
            this.oooData.backupUserId = userProfile.getUserId();
            this.selectUserText.setVisibility(View.GONE);
            this.backupUserItem.setVisibility(View.VISIBLE);
            this.backupUserItem.setRemoveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OooSettingsFragment.this.showUserDetail(null);
                }
            });
            this.backupUserItem.setUserProfile(userProfile, true);
        } else {
            this.oooData.backupUserId = "";
            this.selectUserText.setVisibility(View.VISIBLE);
            this.backupUserItem.setVisibility(View.GONE);
        }
        Log.d(TAG, "updateBackupUserInfoView: mInitialOOOData={}", this.initialOooData);
        if (this.initialOooData != null && !TextUtils.equals(this.initialOooData.backupUserId, this.oooData.backupUserId))
            isChanged = true;
        Log.d(TAG, "updateBackupUserInfoView: changed={}", Boolean.valueOf(isChanged));
        // Any backup-user update hides the required-user error that handleMenuItem may have shown.
        this.errorText.setVisibility(View.GONE);
        // Mask 7 clears only bit 8.
        this.changedFlags = isChanged ? this.changedFlags | 8 : this.changedFlags & 7;
        Log.d(TAG, "updateBackupUserInfoView: mOOODataChangedFlag={}", Integer.valueOf(this.changedFlags));
        this.saveMenuItem.setEnabled((this.changedFlags != 0));
    }
}
