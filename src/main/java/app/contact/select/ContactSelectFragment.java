/*
 * Contact picker built on ContactsFragment that tracks chosen users, teams, typed email addresses
 * and typed phone numbers. It also hides or locks contacts that are already invited and enforces
 * caps on how many people can be invited. onCreate reads the arguments into the invited lists, the
 * filter flags and inviteType, and seeds an activity-scoped MembersCountViewModel. Each new batch
 * of list rows then passes through onItemsUpdated, which filters and pre-checks them. Clicks and
 * checks update the selection lists and report to the ContactCallback; onSelectionChanged mirrors
 * each add or remove into the view model. The done and next buttons go through
 * isSelectionLimitReached. The callback must be set before onCreate for the invite type 21
 * preselection to be reported.
 */
package app.contact.select;

import app.contacts.ContactsFragment;
import app.contacts.ContactItem;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.chat.item.ContactInfo;
import app.kit.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserProfile;
import app.res.IdRes;
import app.res.StringRes;
import app.util4.AppViewModelFactory;
import app.util4.TextValidator;
import app.util4.UserCapUtil;
import app.util5.MembersCountViewModel;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

public class ContactSelectFragment extends ContactsFragment implements ContactsView {
    public static final String TAG = ContactSelectFragment.class.getSimpleName();

    /**
     * Receives every selection change through onContactSelected, including null when a typed email
     * is a duplicate. Every use checks for null, so the fragment also runs without a callback.
     */
    private ContactCallback listener;

    /**
     * Created in onCreate and shared through the activity. isSelectionLimitReached and
     * onSelectionChanged dereference it without a null check once shouldLimitUsers is true, so
     * they rely on onCreate having run.
     */
    private MembersCountViewModel viewModel;

    /**
     * Current selection, never null here. Entries are removed by equals first and by id as a
     * fallback, because list rows may hold different instances of the same user or team.
     */
    private List<UserProfile> selectedUsers = new ArrayList<>();
    private List<Group> selectedTeams = new ArrayList<>();
    /**
     * Email and phone entries typed by the user, added by showEmptyText and showMessage. They are
     * kept apart from the adapter rows and removed only by equals.
     */
    private List<GoogleContact> googleContacts = new ArrayList<>();
    private List<LocalContact> localContacts = new ArrayList<>();

    /**
     * Null unless the "extra_invited_members" or "extra_invited_teams" argument is present. It can
     * hold UserObjectVO and UserTeamVO entries. For invite type 21 it is emptied in onCreate.
     */
    private List<Object> invitedMembers = null;
    private List<GoogleContact> invitedEmails = null;
    private List<LocalContact> invitedPhoneNums = null;

    /**
     * Ids taken from invitedMembers at the end of onCreate. onItemsUpdated uses them to drop
     * already invited users and teams from the list.
     */
    private List<String> invitedUserIds = new ArrayList<>();
    private List<String> invitedTeamIds = new ArrayList<>();

    /**
     * Checked by canSelect only for invite types 25 and 26.
     */
    private List<Object> invitedViewers = null;

    private boolean excludeNoEmail = false;
    private boolean excludePending = false;
    private boolean excludeBots = true;

    /**
     * Read from "session_users_limitation_enabled". When false, shouldLimitUsers returns false and
     * all counting and cap checks tied to it are skipped.
     */
    private boolean sessionLimitEnabled = true;

    /**
     * Set from the "invite_type" argument. The default 0 is one of the types that shouldLimitUsers
     * counts.
     */
    int inviteType = 0;

    @Override
    protected void setInfoVisible(boolean isVisible) {
        // The isVisible argument is not consulted; the info view is hidden whenever it exists.
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getMaxSelectCount() {
        // Returns the "choiceMode" argument, or -1 when there are no arguments or no such key.
        // removeChat compares it with the AbsListView choice-mode constants.
        if (getArguments() == null) {
            return -1;
        } else {
            return getArguments().getInt("choiceMode", -1);
        }
    }

    @Override
    public void setCallback(ContactCallback listener) {
        this.listener = listener;
    }

    @Override
    public void addContact(ContactInfo info) {
        // Despite its name, this deselects the given contact. For a user, equals is tried first;
        // if that fails, the first entry that is the same instance or whose user id equals
        // info.getUserId2() is removed. Matching displayed rows are then unchecked by identity or
        // user id. Teams follow the same steps against group ids and the adapter's extra items.
        Object contact = info.getValue();
        if (contact instanceof UserProfile) {
            if (selectedUsers != null) {
                if (!selectedUsers.remove(contact)) {
                    for (Iterator<UserProfile> iterator = selectedUsers.iterator(); iterator.hasNext(); ) {
                        UserProfile selectedUser = iterator.next();
                        if (selectedUser == contact || TextUtils.equals(info.getUserId2(), selectedUser.getUserId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if (adapter != null) {
                    // User rows are searched in getDisplayedItems, while team rows are searched in
                    // getExtraItems below.
                    for (ContactItem contactItem : adapter.getDisplayedItems()) {
                        BinderEntity obj = contactItem.getItem();
                        if (obj == contact || (obj instanceof UserProfile && TextUtils.equals(((UserProfile) obj).getUserId(), ((UserProfile) contact).getUserId()))) {
                            contactItem.setChecked(false);
                        }
                    }
                }
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (contact instanceof Group) {
            if (selectedTeams != null) {
                if (!selectedTeams.remove(contact)) {
                    for (Iterator<Group> iterator = selectedTeams.iterator(); iterator.hasNext(); ) {
                        Group selectedTeam = iterator.next();
                        if (selectedTeam == contact || TextUtils.equals(info.getUserId2(), selectedTeam.getGroupId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if (adapter != null) {
                    for (ContactItem contactItem : adapter.getExtraItems()) {
                        BinderEntity obj = contactItem.getItem();
                        if (obj == contact || (obj instanceof Group && TextUtils.equals(((Group) obj).getGroupId(), ((Group) contact).getGroupId()))) {
                            contactItem.setChecked(false);
                        }
                    }
                }
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (contact instanceof GoogleContact) {
            // Typed email and phone entries are removed by equals only, and no adapter refresh
            // follows because they have no list rows.
            googleContacts.remove(contact);
        } else if (contact instanceof LocalContact) {
            localContacts.remove(contact);
        }

        // Passes the ContactInfo wrapper, not the raw contact, so the view model receives the same
        // kind of object that showEmptyText and showMessage add.
        onSelectionChanged(info, false);
    }

    @Override
    public void addEmail(String email) {
        // Adding an email goes through showEmptyText, which validates the address, rejects
        // duplicates and records the contact.
        showEmptyText(email);
    }

    @Override
    public void addPhoneNumber(String phoneNumber) {
        // Adding a phone number goes through showMessage, which rejects duplicates and records the
        // contact.
        showMessage(phoneNumber);
    }

    @Override
    public void setInviteEnabled(boolean enabled) {
        // Does nothing before the view exists, and each button is optional in the layout.
        View root = getView();
        if (root == null) {
            return;
        }
        View doneButton = root.findViewById(IdRes.btn_done);
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }
        View nextButton = root.findViewById(IdRes.btn_next);
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
    }

    @Override
    public void showEmptyText(String emailOrPhone) {
        // Input that TextValidator does not accept as an email is dropped silently, without any
        // callback.
        if (!TextValidator.isEmail(emailOrPhone)) {
            return;
        }

        // An address that is already invited or already typed is not added again. Instead the
        // callback receives null, so it must accept a null contact.
        if (invitedEmails != null) {
            for (GoogleContact item : invitedEmails) {
                if (TextUtils.equals(item.getEmail(), emailOrPhone)) {
                    if (listener != null) {
                        listener.onContactSelected(null);
                    }
                    return;
                }
            }
        }

        for (GoogleContact item : googleContacts) {
            if (TextUtils.equals(item.getEmail(), emailOrPhone)) {
                if (listener != null) {
                    listener.onContactSelected(null);
                }
                return;
            }
        }

        GoogleContact item = new GoogleContact();
        item.setEmail(emailOrPhone);
        ContactInfo<GoogleContact> ci = ContactInfo.ofGoogleContact(item);
        ci.setSelected(true);
        googleContacts.add(item);
        if (listener != null) {
            listener.onContactSelected(ci);
        }
        onSelectionChanged(ci, true);
    }

    @Override
    public void showMessage(String emailOrSMS) {
        // Unlike the email path, the text is not validated, and a duplicate returns without
        // notifying the callback.
        if (invitedPhoneNums != null) {
            for (LocalContact item : invitedPhoneNums) {
                if (TextUtils.equals(item.getPhoneNum(), emailOrSMS)) {
                    return;
                }
            }
        }

        for (LocalContact item : localContacts) {
            if (TextUtils.equals(item.getPhoneNum(), emailOrSMS)) {
                return;
            }
        }

        LocalContact item = new LocalContact();
        item.setPhoneNum(emailOrSMS);
        ContactInfo<LocalContact> ci = ContactInfo.ofLocalContact(item);
        ci.setSelected(true);
        localContacts.add(item);
        if (listener != null) {
            listener.onContactSelected(ci);
        }
        onSelectionChanged(ci, true);
    }

    @Override
    protected void updateEmptyView() {
        // Chooses between three states: no results for a search, an empty contact list, or the
        // list itself.
        if (adapter != null && adapter.getItemCount() == 0) {
            if (searchMode) {
                // For the invite types matched by isSpecialInviteType, an empty search result
                // shows noDataView instead of the "no results" footer.
                if (isSpecialInviteType()) {
                    emptyView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    footerText.setText(getString(StringRes.no_results));
                    noDataView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                // Type 28 shows an empty footer. When invited members exist the footer says "no
                // more contacts", because onItemsUpdated removes invited contacts and can leave
                // the list empty.
                if (inviteType == 28) {
                    footerText.setText("");
                } else if (invitedMembers != null && !invitedMembers.isEmpty()) {
                    footerText.setText(getString(StringRes.no_more_contacts));
                } else {
                    footerText.setText(getString(StringRes.no_contacts));
                }
                noDataView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The callback is told whether the displayed items are empty. This is tested separately
        // from getItemCount above, so the two checks can differ.
        if (adapter != null && adapter.isDisplayedEmpty()) {
            if (listener != null) {
                listener.onRefreshed(true);
            }
        } else {
            if (listener != null) {
                listener.onRefreshed(false);
            }
        }
    }

    @Override
    public List<ContactInfo> getContacts() {
        // Builds fresh wrappers on every call, in a fixed order: users, teams, emails, then phone
        // numbers. The selected flag is not set on them.
        List<ContactInfo> result = new ArrayList<>();
        if (selectedUsers != null && !selectedUsers.isEmpty()) {
            for (UserProfile item : selectedUsers) {
                result.add(ContactInfo.ofUser(item));
            }
        }

        if (selectedTeams != null && !selectedTeams.isEmpty()) {
            for (Group item : selectedTeams) {
                result.add(ContactInfo.ofUserTeam(item));
            }
        }

        if (googleContacts != null && !googleContacts.isEmpty()) {
            for (GoogleContact item : googleContacts) {
                result.add(ContactInfo.ofGoogleContact(item));
            }
        }

        if (localContacts != null && !localContacts.isEmpty()) {
            for (LocalContact item : localContacts) {
                result.add(ContactInfo.ofLocalContact(item));
            }
        }
        return result;
    }

    @Override
    public void setLoading2(boolean isLoading) {
        if (adapter != null) {
            // Toggles the adapter's load-more footer.
            adapter.setLoadMoreEnabled(isLoading);
        }
    }

    private void onContactChanged(ContactItem item) {
        updateSelection(item);
    }

    @Override
    public void onItemChecked(ContactItem item, boolean isAdd) {
        // The selection lists are updated before the callback runs, so a callback that reads
        // getContacts sees the new state. The add or remove decision comes from item.isChecked(),
        // not from isAdd.
        onContactChanged(item);
        if (listener != null) {
            ContactInfo<BinderEntity> ci = ContactInfo.of(item.getItem());
            ci.setSelected(item.isChecked());
            listener.onContactSelected(ci);
        }
    }

    @Override
    public void removeChat(UserProfile item) {
        // Despite its name, this adds the given user to the picker. In single-choice mode
        // (CHOICE_MODE_SINGLE), the user is checked, put at the top of the list and recorded
        // through onItemChecked. In no-choice mode (CHOICE_MODE_NONE) with invite types 25 to 28,
        // it is handled as a click and marked as the selected row. In any other mode only the view
        // model count is updated.
        ContactItem ci = ContactItem.wrap(item);
        boolean isFlowInvitation = inviteType == 25
                || inviteType == 26
                || inviteType == 27
                || inviteType == 28;
        Log.d(TAG, "notifyNewInviteContactsAdded: isFlowInvitation={}", isFlowInvitation);
        int choiceMode = getMaxSelectCount();
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            ci.setChecked(true);
            if (adapter != null) {
                adapter.addItemToTop(ci);
            }
            onItemChecked(ci, true);
        } else if (choiceMode == AbsListView.CHOICE_MODE_NONE && isFlowInvitation) {
            onItemClicked(ci);
            if (adapter != null) {
                adapter.setSelectedItem(ci);
            }
        }
        onSelectionChanged(ci, true);
    }

    @Override
    public boolean canSelect(ContactItem item) {
        // For invite types 25 and 26, a user whose id matches an entry in invitedViewers cannot be
        // selected. A dialog with a type-specific message explains why, and false is returned.
        if (invitedViewers != null && (inviteType == 25 ||
                inviteType == 26)) {
            for (int i = 0; i < invitedViewers.size(); i++) {
                if (invitedViewers.get(i) instanceof UserObjectVO && item.getItem() instanceof UserProfile &&
                        TextUtils.equals(((UserObjectVO) invitedViewers.get(i)).toUserObject().getUserId(), ((UserProfile) item.getItem()).getUserId())) {
                    String message = "";
                    if (inviteType == 25) {
                        message = ApplicationDelegate.getAppString(StringRes.viewer_added_message);
                    } else if (inviteType == 26) {
                        message = ApplicationDelegate.getAppString(StringRes.viewer_added_via_message);
                    }
                    new MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.viewer_added_title).setMessage(message).setPositiveButton(StringRes.positive_button, null).show();
                    return false;
                }
            }

        }
        // Teams, other contact kinds and all other invite types pass this check.
        return true;
    }

    @Override
    public void onItemsUpdated(List<ContactItem> items) {
        // The selected ids are collected once so that each row is checked with a list lookup.
        List<String> selectedUserIds = new ArrayList<>();
        for (UserProfile item : selectedUsers) {
            selectedUserIds.add(item.getUserId());
        }

        List<String> selectedTeamIds = new ArrayList<>();
        for (Group item : selectedTeams) {
            selectedTeamIds.add(item.getGroupId());
        }

        // Filters the caller's list in place through the iterator. The checks run in order:
        // missing email, then pending status, then invited, then selected and social.
        for (Iterator<ContactItem> iterator = items.iterator(); iterator.hasNext(); ) {
            ContactItem item = iterator.next();
            BinderEntity obj = item.getItem();
            if (obj instanceof UserProfile) {
                UserProfile user = (UserProfile) obj;
                String email = user.getEmail();
                if (excludeNoEmail && TextUtils.isEmpty(email)) {
                    iterator.remove();
                    continue;
                }
                // status 40 marks a member that is no longer pending
                if (excludePending && (obj instanceof BizGroupMember && ((BizGroupMember) obj).getStatus() != 40)) {
                    iterator.remove();
                    continue;
                }

                String id = user.getUserId();
                // Invited rows are marked checked and disabled, then removed. The checks below
                // still run on the same item object.
                if (invitedUserIds.contains(id)) {
                    item.setChecked(true);
                    item.setEnabled(false);
                    iterator.remove();
                }
                if (selectedUserIds.contains(id)) {
                    item.setChecked(true);
                }
                // Users with social accounts stay in the list but are disabled, so onItemClicked
                // ignores them.
                if (user.hasSocial()) {
                    item.setEnabled(false);
                }
            } else if (obj instanceof Group) {
                String id = ((Group) obj).getGroupId();
                if (invitedTeamIds.contains(id)) {
                    item.setChecked(true);
                    item.setEnabled(false);
                    iterator.remove();
                }
                if (selectedTeamIds.contains(id)) {
                    item.setChecked(true);
                }
            }
        }
    }

    @Override
    public boolean isSelectionLimitReached() {
        // Returns false at once when the invite type or arguments turn limiting off. Otherwise the
        // rule depends on inviteType.
        if (!shouldLimitUsers()) {
            return false;
        }

        int totalCount = viewModel.getTotalUserCount();
        if (isSpecialInviteType()) {
            // For these types the total is lowered by one before the check; for example, 5 counted
            // users are checked as 4.
            return UserCapUtil.isUsersNumReached(true, totalCount - 1);
        } else {

            // Type 29 caps the invited members plus the selected users at 40. Teams chosen in this
            // session and typed contacts are not counted. For example, 35 invited plus 5 selected
            // gives 40, which shows the dialog and blocks the action.
            if (inviteType == 29) {
                int currentCount = (invitedMembers != null ? invitedMembers.size() : 0) +
                        selectedUsers.size();
                if (currentCount >= 40) {
                    showInviteLimitDialog();
                    return true;
                } else {
                    return false;
                }
            } else if (inviteType == 24) {
                // Type 24 uses the combined count and the lower cap in checkUserLimitReached.
                return checkUserLimitReached();
            } else {

                return UserCapUtil.isUsersLimitReached(getContext(), totalCount);
            }
        }
    }

    /**
     * Adds up invited members, invited emails, invited phone numbers and the view model's user
     * total. The sum is compared with a cap of 10, or with the board limit if that is lower and
     * not zero. Example: 3 invited + 2 emails + 0 phones + 6 counted gives 11, which is at least
     * 10, so the dialog shows "(11/10)" and true is returned.
     */
    public boolean checkUserLimitReached() {
        int currentCount = 0;
        if (invitedMembers != null) {
            currentCount += invitedMembers.size();
        }

        if (invitedEmails != null) {
            currentCount += invitedEmails.size();
        }
        if (invitedPhoneNums != null) {
            currentCount += invitedPhoneNums.size();
        }

        if (viewModel != null) {
            currentCount += viewModel.getTotalUserCount();
        }
        long boardMax = UserCapUtil.getMaxUsersLimit();
        int max;
        // A board limit of zero means no board limit is set, so only the fixed cap of 10 applies.
        if (boardMax == 0) {
            max = 10;
        } else {
            max = Math.min(10, (int) UserCapUtil.getMaxUsersLimit());
        }
        if (currentCount >= max) {
            showCountExceededDialog(currentCount, max);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSelectionChanged(Object obj, boolean isAdded) {
        // Does nothing when limiting is off. Otherwise each add or remove is mirrored into the
        // view model and the full user set is fetched again asynchronously.
        Log.d(TAG, "checkUsersNumLimitation(), isAdded={}", isAdded);
        if (!shouldLimitUsers()) {
            return;
        }
        if (isAdded) {
            viewModel.addItem(obj);
        } else {
            viewModel.removeItem(obj);
        }
        // Only additions are checked against the maximum, inside the asynchronous result. The
        // boolean result is discarded, so the only effect is the dialog. Fetch errors are ignored.
        viewModel.fetchAllUsers2(new ResultListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> users) {
                if (isAdded) {
                    exceedsUsersLimit(users.size());
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
            }

        });
    }

    /**
     * Special invite types are checked with the count lowered by one. Types 1 and 27 compare the
     * count with the board maximum, where zero means no cap. Example: a maximum of 50 and 51 users
     * shows the exceeded dialog with (51, 50) and returns true. All other types return false.
     */
    private boolean exceedsUsersLimit(int usersNum) {
        Log.d(TAG, "checkUsersNumExceedMaximum(), usersNum={}", usersNum);
        if (isSpecialInviteType()) {
            return UserCapUtil.isUsersNumExceeded(true, usersNum - 1);

        } else {
            if (isInviteType1Or27()) {

                long boardUsersMax = UserCapUtil.getBoardUsersMax();
                Log.v(TAG, "boardUsersMax={}", boardUsersMax);
                if (boardUsersMax != 0 && usersNum > boardUsersMax) {
                    UserCapUtil.showUsersExceededDialog(getContext(), usersNum, boardUsersMax, 0);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the presenter and supportContactType used below come
        // from the base fragment.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // When socials are disabled, bit 4 is cleared from the supported contact types. That takes
        // precedence over the special invite types, which otherwise set the bit.
        if (MyProfileInteractorImpl.getInstance().getConfig().isSocialsDisabled()) {
            supportContactType &= ~4;
        } else if (isSpecialInviteType()) {
            supportContactType |= 4;
        }

        // Scoped to the activity so the member count is shared with other fragments of the same
        // activity.
        viewModel = new ViewModelProvider(requireActivity(),
                AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance())).get(MembersCountViewModel.class);

        if (args != null) {
            if (args.containsKey("extra_invited_members")) {
                // super.getArguments() returns the same Bundle as args.
                invitedMembers = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            }
            if (args.containsKey("extra_invited_roles_viewers")) {
                invitedViewers = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_roles_viewers"));
            }
            // Invited teams are merged into invitedMembers, appended to the list unwrapped above
            // when that exists. Team entries are therefore counted by the member-based caps.
            if (args.containsKey("extra_invited_teams")) {
                List<Object> teams = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_teams"));
                if (invitedMembers == null) {
                    invitedMembers = teams;
                } else {
                    invitedMembers.addAll(teams);
                }
            }

            if (args.containsKey("extra_invited_emails")) {
                invitedEmails = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_emails"));
            }
            if (args.containsKey("extra_invited_phone_nums")) {
                invitedPhoneNums = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_phone_nums"));
            }
            if (args.containsKey("contact_exclude_noemail")) {
                excludeNoEmail = args.getBoolean("contact_exclude_noemail", false);
            }
            if (args.containsKey("arg_contacts_reserve_client_user_ids")) {
                ArrayList<String> clientUserIds = args.getStringArrayList("arg_contacts_reserve_client_user_ids");
                // Called without the null check used for setBusy and setEditable below, so the
                // presenter must exist after super.onCreate whenever this argument is given.
                presenter.showEmails(clientUserIds);
            }
            // Both flags are assigned even when their keys are absent, so missing keys reset them
            // to false and true.
            excludePending = args.getBoolean("contact_exclude_pending", false);
            excludeBots = getArguments().getBoolean("arg_contacts_exclude_bots", true);
            if (args.containsKey("invite_type")) {
                inviteType = args.getInt("invite_type", 0);
            }
            if (args.containsKey("arg_contains_myself")) {
                boolean bContainsMyself = args.getBoolean("arg_contains_myself", false);
                if (presenter != null) {
                    presenter.setBusy(bContainsMyself);
                }
            }
            if (args.containsKey("arg_include_disabled_user")) {
                boolean isEditable = args.getBoolean("arg_include_disabled_user", false);
                if (presenter != null) {
                    presenter.setEditable(isEditable);
                }
            }

            // Must come after inviteType is read, because shouldLimitUsers depends on both values.
            sessionLimitEnabled = args.getBoolean("session_users_limitation_enabled", true);
            if (shouldLimitUsers()) {
                // Fetched before the key check; the list is only iterated when the key is present,
                // and otherwise an empty list seeds the view model.
                List<Parcelable> parcelContacts = args.getParcelableArrayList("initial_members");
                List<Object> initialMembers = new ArrayList<>();
                if (args.containsKey("initial_members")) {
                    // Wrapped value objects are converted to model objects, typed contacts are
                    // kept as they are, and any other type is dropped before the view model is
                    // seeded and its user set fetched.
                    for (Parcelable parcelable : parcelContacts) {
                        Object obj = Parcels.unwrap(parcelable);
                        if (obj instanceof BinderMemberVO) {
                            initialMembers.add(((BinderMemberVO) obj).toBinderMember());
                        } else if (obj instanceof UserObjectVO) {
                            initialMembers.add(((UserObjectVO) obj).toUserObject());
                        } else if (obj instanceof UserTeamVO) {
                            initialMembers.add(((UserTeamVO) obj).toUserTeam());
                        } else if (obj instanceof GoogleContact) {
                            initialMembers.add(obj);
                        } else if (obj instanceof LocalContact) {
                            initialMembers.add(obj);
                        }
                    }
                }
                viewModel.setInitialMemberList2(initialMembers, null);
                viewModel.fetchAllUsers2(null);
            }
        }

        // invited users become preselected instead of excluded
        if (inviteType == 21) {
            // Type 21 moves invited users into the selection and empties invitedMembers
            // completely, non-user entries included. The id loop below then finds nothing, so no
            // invited contact is hidden. The callback is told only if it was set before onCreate.
            if (invitedMembers != null && !invitedMembers.isEmpty()) {
                for (Iterator<Object> iterator = invitedMembers.iterator(); iterator.hasNext(); ) {
                    Object obj = iterator.next();
                    if (obj instanceof UserObjectVO) {
                        UserProfile user = ((UserObjectVO) obj).toUserObject();
                        selectedUsers.add(user);
                        if (listener != null) {
                            ContactInfo<UserProfile> ci = ContactInfo.ofUser(user);
                            ci.setSelected(true);
                            listener.onContactSelected(ci);
                        }
                    }
                    iterator.remove();
                }
            }
        }

        // Team memberships and team objects go into invitedTeamIds, and plain users into
        // invitedUserIds, for use by onItemsUpdated.
        if (invitedMembers != null) {
            for (Object object : invitedMembers) {
                if (object instanceof UserObjectVO) {
                    UserProfile user = ((UserObjectVO) object).toUserObject();
                    // member type 1 is a team membership
                    if (user.getMemberType() == 1) {
                        invitedTeamIds.add(user.getGroupId());
                    } else {
                        invitedUserIds.add(user.getUserId());
                    }
                } else if (object instanceof UserTeamVO) {
                    Group userTeam = ((UserTeamVO) object).toUserTeam();
                    invitedTeamIds.add(userTeam.getGroupId());
                }
            }
        }

    }

    /**
     * Returns early before the adapter exists. Adding does not check for duplicates. When equals
     * fails on removal, every entry with the same object id and id is removed, unlike addContact,
     * which stops at the first match.
     */
    private void updateSelection(ContactItem item) {
        if (adapter == null || item == null) {
            return;
        }
        boolean isAdded = item.isChecked();
        BinderEntity contact = item.getItem();
        if (isAdded) {
            if (contact instanceof UserProfile) {
                selectedUsers.add((UserProfile) contact);
            } else if (contact instanceof Group) {
                selectedTeams.add((Group) contact);
            }
        } else {
            if (contact instanceof UserProfile) {
                if (!selectedUsers.remove(contact)) {
                    for (Iterator<UserProfile> iterator = selectedUsers.iterator(); iterator.hasNext(); ) {
                        UserProfile user = iterator.next();
                        if (TextUtils.equals(user.getObjectId(), contact.getObjectId()) && TextUtils.equals(user.getId(), contact.getId())) {
                            iterator.remove();
                        }
                    }
                }
            } else {
                if (contact instanceof Group) {
                    if (!selectedTeams.remove(contact)) {
                        for (Iterator<Group> iterator = selectedTeams.iterator(); iterator.hasNext(); ) {
                            Group team = iterator.next();
                            if (TextUtils.equals(team.getObjectId(), contact.getObjectId()) && TextUtils.equals(team.getId(), contact.getId())) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The add button routes the typed keyword to the phone path when the hint shows the phone
        // prompt, and to the email path otherwise.
        if (id == IdRes.add_button) {
            String name = keywordView.getText().toString();
            // Whether the input is a phone number is decided by comparing the hint text with the
            // phone hint string.
            boolean isPhoneNumber = TextUtils.equals(hintView.getText(), getResources().getString(StringRes.phone_hint));

            if (isPhoneNumber) {
                showMessage(name);
            } else {
                showEmptyText(name);
            }
        } else if (id == IdRes.btn_done || id == IdRes.btn_next) {
            // Done and next stop here when the cap is reached; isSelectionLimitReached may have
            // already shown a dialog explaining why.
            if (isSelectionLimitReached()) {
                return;
            }

            super.onClick(view);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemClicked(ContactItem item) {
        // Disabled rows, such as users with social accounts, do nothing when clicked.
        if (!item.isEnabled()) {
            return;
        }
        // single selection: the clicked contact replaces any previous one
        if (inviteType == 28) {
            // Clearing both lists means a team click also drops a previously chosen user, and the
            // other way round.
            selectedUsers.clear();
            selectedTeams.clear();

            BinderEntity contact = item.getItem();
            if (contact instanceof UserProfile) {
                selectedUsers.add((UserProfile) contact);
            } else if (contact instanceof Group) {
                selectedTeams.add((Group) contact);
            }

            // Uses the adapter without a null check, so this branch expects the list to be set up.
            adapter.notifyDataSetChanged();
        }
        // The callback gets the row's current checked state, not the type 28 selection set above.
        if (listener != null) {
            ContactInfo<BinderEntity> ci = ContactInfo.of(item.getItem());
            ci.setSelected(item.isChecked());
            listener.onContactSelected(ci);
        }
    }

    /**
     * The message is the limit text followed by "(current/max)", for example "(11/10)".
     */
    private void showCountExceededDialog(int totalCount, int maxCount) {
        new MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.limit_reached_title)
                .setMessage(String.format(Locale.getDefault(),
                        "%s (%d/%d)", ApplicationDelegate.getAppString(StringRes.limit_reached_message), totalCount, maxCount))
                .setPositiveButton(StringRes.positive_button, null)
                .show();
    }

    private void showInviteLimitDialog() {
        // Both format arguments are the same cap of 40 that isSelectionLimitReached uses for type
        // 29.
        new MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.invite_limit_title)
                .setMessage(getString(StringRes.invite_limit_message, 40, 40))
                .setPositiveButton(StringRes.positive_button, null)
                .show();
    }

    // invite types that count against the session users limit
    private boolean shouldLimitUsers() {
        // Limiting is off whenever the argument disables it, whatever the invite type.
        if (!sessionLimitEnabled) {
            return false;
        }

        return inviteType == 0
                || inviteType == 7
                || inviteType == 22
                || inviteType == 23
                || inviteType == 5
                || inviteType == 1
                || inviteType == 27
                || inviteType == 29
                || inviteType == 24;
    }

    /**
     * Builds a fresh argument Bundle with the choice mode and contact type.
     */
    public static Fragment newInstance(int mode, int type, boolean isFromDirectConversation) {
        Fragment fragment = new ContactSelectFragment();
        Bundle args = new Bundle();
        args.putInt("choiceMode", mode);
        args.putInt("contact_type", type);
        args.putBoolean("is_from_direct_conversation", isFromDirectConversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes choiceMode and contact_type into the caller's Bundle, overwriting any existing
     * values, and uses a new Bundle when none is given.
     */
    public static Fragment newInstanceWithBundle(Bundle args, int mode, int contactType) {
        if (args == null) {
            args = new Bundle();
        }
        Fragment fragment = new ContactSelectFragment();
        args.putInt("choiceMode", mode);
        args.putInt("contact_type", contactType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSearchMode(boolean searchMode) {
        // Thin wrapper that lets a host toggle search mode from outside.
        showSearchView(searchMode);
    }

    public void filter(String keyword) {
        // Passes the keyword to the base fragment's search handling.
        onSearchTextChanged(keyword);
    }
}
