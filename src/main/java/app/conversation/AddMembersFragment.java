/*
 * Lets the user pick contacts to invite or assign. A ContactSelectFragment serves as the list and
 * an MXAddMemberLayout as the selected-members strip, and the selection goes to an
 * AttachmentPicker.PickerCallback. Much of the behaviour branches on the integer "invite_type"
 * argument: the toolbar title, which menu action exists (a Done item for 28, a Reassign button for
 * 29), whether user-limit checks apply, and whether submitting needs a changed selection (21).
 * onCreate gathers earlier invitees, onViewCreated builds the list and wires listeners, and each
 * contact change re-evaluates the send button. Email and phone invites run through activity-result
 * launchers whose results are pushed back into the contact list.
 */
package app.conversation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.chat.InviteViaEmailActivity;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import app.result.contract.ContactPickerContract;

import ids.DialogIds;

import theme.ThemeUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import feature.FeatureToggles;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserProfile;
import app.chat.item.ContactInfo;
import app.contact.select.ContactSelectFragment;
import app.contact.select.ContactsView;
import app.kit.ApplicationDelegate;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;
import app.util4.AppViewModelFactory;
import app.util4.UserCapUtil;
import app.util4.BinderActionUtil;
import app.util5.MembersCountViewModel;
import app.util6.CollectionUtils;

/**
 * Acts as the contact list's callback, as the picker that delivers results, and as the click
 * listener for the send and invite buttons.
 */
public class AddMembersFragment extends BaseViewFragment implements ContactsView.ContactCallback, AttachmentPicker, View.OnClickListener {
    private static final String TAG2 = "AddMembersFragment";
    /**
     * Group and item ids for the menu entries added in code; onOptionsItemSelected recognises Done
     * only when both its group id and its item id match.
     */
    private static int menuGroupDone = 3001;
    private static int menuGroupReassign = 4001;
    private static int menuItemDone = 301;
    private static int menuItemReassign = 401;
    private ExtendedFloatingActionButton inviteFab;
    private MembersCountViewModel viewModel;
    private MXAddMemberLayout memberLayout;
    private AttachmentPicker.PickerCallback resultListener;
    private ContactsView contactListController;
    private Toolbar toolbar;
    private MenuItem searchMenuItem;
    private MenuItem doneMenuItem;
    private MenuButton reassignButton;
    private View emailInviteView;
    private View phoneInviteView;
    private boolean supportEmailEnabled = false;
    private boolean privateMeetingEnabled = false;
    /**
     * Seeded from the arguments in onCreate with user entries (UserObjectVO) followed by team
     * entries. It is passed unchanged with every result, and in hasSelectionChanged only its
     * UserObjectVO entries are compared.
     */
    private List<Object> invitedMembers = new ArrayList<>();
    /**
     * Mode 1 makes each selected contact get added to memberLayout. A "choiceMode" argument
     * replaces it, and it is handed to ContactSelectFragment.
     */
    int choiceMode = 1;
    private Fragment contentFragment;
    /**
     * Both launchers are registered while the fields are initialised, because the Activity Result
     * API requires registration before the fragment is created.
     */
    private ActivityResultLauncher<Intent> emailInviteLauncher = registerForActivityResult(new ContactPickerContract(), result -> onInviteEmailResult(result) );
    private ActivityResultLauncher<Intent> phoneInviteLauncher = registerForActivityResult(new ContactPickerContract(), result -> onInvitePhoneResult(result) );

    /**
     * Missing arguments count as false, as in the two flag readers below.
     */
    private boolean isInternalOnly() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }
        return arguments.getBoolean("arg_is_internal_only", false);
    }

    private boolean isCreateEdit() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }
        return arguments.getBoolean("is_create_edit", false);
    }

    private boolean isFromSignature() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }
        return arguments.getBoolean("arg_is_from_signature", false);
    }

    /**
     * True only when the argument key is present and true and the invite_support_email feature
     * toggle is also on; a missing key gives false without checking the toggle.
     */
    private boolean isSupportEmailInviteEnabled() {
        Bundle arguments = getArguments();
        if (arguments != null && getArguments().containsKey("invite_support_email")) {
            boolean featureEnabled = FeatureToggles.getInstance().isEnabled(FeatureFlags.invite_support_email);
            return getArguments().getBoolean("invite_support_email") && featureEnabled;
        }
        return false;
    }

    /**
     * Only an OK result that carries data is used: its "email" extra goes to the contact list's
     * showEmptyText. Cancelled results are ignored.
     */
    private void onInviteEmailResult(ActivityResult result) {
        Log.d(TAG2, "mInviteEmailLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String email = result.getData().getStringExtra("email");
            if (this.contactListController != null) {
                this.contactListController.showEmptyText(email);
            }
        }
    }

    /**
     * Same pattern as the email result, but the "phone" extra is passed to showMessage.
     */
    private void onInvitePhoneResult(ActivityResult result) {
        Log.d(TAG2, "mInvitePhoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String phone = result.getData().getStringExtra("phone");
            if (this.contactListController != null) {
                this.contactListController.showMessage(phone);
            }
        }
    }

    public AddMembersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present here. Invited users are unwrapped from their Parceler parcel
        // and appended first, then invited teams.
        if (getArguments().containsKey("extra_invited_members")) {
            List<UserObjectVO> userObjectVOS = (List<UserObjectVO>) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            invitedMembers.addAll(userObjectVOS);
        }
        if (getArguments().containsKey("extra_invited_teams")) {
            List<Object> teamObjectVOS = (List<Object>) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_teams"));
            if (invitedMembers == null) {
                invitedMembers = teamObjectVOS;
            } else {
                invitedMembers.addAll(teamObjectVOS);
            }
        }
        // The ViewModel is scoped to the activity, so its total user count is shared with other
        // fragments of that activity; the limit checks and every submitted result read it.
        viewModel = new ViewModelProvider(requireActivity(), AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance())).get(MembersCountViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_add_members, container, false);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_search, menu);
        searchMenuItem = menu.findItem(IdRes.item_search).setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        View closeButton = searchView.findViewById(DialogIds.search_plate);
        if (closeButton != null) {
            closeButton.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search));
        // Each keystroke filters the embedded list. Submitting is consumed with no extra action,
        // because filtering already happened as the text changed.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (contentFragment != null) {
                    ((ContactSelectFragment) contentFragment).filter(query);
                }
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        // Expanding the search puts the list in search mode and hides both invite buttons.
        // Collapsing restores them, though updateInviteButtons(true) still applies its feature
        // conditions.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (contentFragment != null) {
                    ((ContactSelectFragment) contentFragment).setSearchMode(true);
                }
                updateInviteButtons(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (contentFragment != null) {
                    ((ContactSelectFragment) contentFragment).setSearchMode(false);
                }
                updateInviteButtons(true);
                return true;
            }
        });

        // Block the toolbar action while the user limit is reached
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posting to a Handler defers this until the toolbar has built its action views.
                // The view holding mi_massages is looked up under the toolbar's third child (index
                // 2), and nothing is attached if either lookup fails.
                View v = toolbar.getChildAt(2);
                if (v != null) {
                    ActionMenuItemView invite2chatView = v.findViewById(IdRes.mi_massages);
                    if (invite2chatView != null) {
                        invite2chatView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v12, MotionEvent event) {
                                // consume the touch if the user limit is reached
                                if (event.getAction() == MotionEvent.ACTION_DOWN && isUserLimitedType()) {
                                    // Returning true swallows only ACTION_DOWN, and only for
                                    // user-limited invite types once exceedsUserLimit says so. In
                                    // the non-board path that call also shows the limit alert.
                                    if (exceedsUserLimit(viewModel.getTotalUserCount())) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        });

        // Type 28 outside create/edit gets a Done item that starts disabled until updateDoneMenu
        // sees a selection. Type 29 gets a custom MenuButton that submits directly and is enabled
        // in onContactSelected.
        if (getInviteType() == 28 && !isCreateEdit()) {
            doneMenuItem = menu.add(menuGroupDone, menuItemDone, 0, StringRes.done);
            doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            doneMenuItem.setEnabled(false);
        } else if (getInviteType() == 29) {
            MenuItem item = menu.add(menuGroupReassign, menuItemReassign, 0, StringRes.reassign);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            reassignButton = new MenuButton(getContext());
            reassignButton.setText(getString(StringRes.reassign));
            reassignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSelection();
                }
            });
            item.setActionView(reassignButton);
            reassignButton.setEnabled(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        // Done goes through the reassign flow with its membership check and possible confirmation,
        // not through the plain submitSelection.
        if (menuItem.getGroupId() == menuGroupDone && menuItem.getItemId() == menuItemDone) {
            onReassignClicked();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Computed before the title is chosen, because the last title fallback depends on it.
        supportEmailEnabled = isSupportEmailInviteEnabled();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = view.findViewById(IdRes.toolbar);
            activity.setSupportActionBar(toolbar);
            // A non-empty "title" argument wins. Otherwise the invite type picks the title in this
            // order: 21, 26 or 27, 28, 29, then the support-email case, then the default.
            String customTitle = getArguments() == null ? "" : getArguments().getString("title");
            if (!TextUtils.isEmpty(customTitle)) {
                toolbar.setTitle(customTitle);
            } else {
                if (getInviteType() == 21) {
                    toolbar.setTitle(StringRes.add_people_to_workflow);
                } else if (getInviteType() == 26 || getInviteType() == 27) {
                    toolbar.setTitle(StringRes.poll_create_targets);
                } else if (getInviteType() == 28) {
                    toolbar.setTitle(StringRes.assignee_add_title);
                } else if (getInviteType() == 29) {
                    toolbar.setTitle(StringRes.add_assignee_title);
                } else if (supportEmailEnabled) {
                    toolbar.setTitle(StringRes.invite_people);
                } else {
                    toolbar.setTitle(StringRes.add_people_to_meeting);
                }
            }
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists. Search, Done and
                // Reassign therefore all depend on this branch.
                setHasOptionsMenu(true);
            }
        }
        emailInviteView = view.findViewById(IdRes.btn_email_invite);
        emailInviteView.setOnClickListener(this);
        phoneInviteView = view.findViewById(IdRes.btn_phone_invite);
        phoneInviteView.setOnClickListener(this);

        FragmentManager fm = getChildFragmentManager();
        // Looking up the child first keeps a fragment that the child manager restored after
        // recreation, instead of adding a second one.
        contentFragment = fm.findFragmentById(IdRes.fragment_content);
        Bundle params = getArguments();
        int contactType;
        // The default contact type is 2 for a restricted profile config and 15 otherwise; a
        // "contact_type" argument overrides either.
        if (MyProfileInteractorImpl.getInstance().getConfig().isRestricted()) {
            contactType = 2;
        } else {
            contactType = 15;
        }
        if (params != null) {
            privateMeetingEnabled = params.getBoolean("invite_enable_private_meeting", false);
            if (params.containsKey("choiceMode")) {
                choiceMode = params.getInt("choiceMode");
            }
            if (params.containsKey("contact_type")) {
                contactType = params.getInt("contact_type");
            }
        }

        // Pending contacts are excluded only when both support-email invites and private meetings
        // are enabled. The flag is written into the same bundle that is handed to
        // ContactSelectFragment.
        if ((!supportEmailEnabled || !privateMeetingEnabled)) {
            params.putBoolean("contact_exclude_pending", false);
        } else {
            params.putBoolean("contact_exclude_pending", true);
        }

        // Embedded the contact fragment in a container to display the contact list
        if (contentFragment == null) {
            contentFragment = ContactSelectFragment.newInstanceWithBundle(params, choiceMode, contactType);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(IdRes.fragment_content, contentFragment);
            ft.commit();
        }

        // contentFragment is cast both to ContactsView here and to ContactSelectFragment
        // elsewhere, so it must be both.
        contactListController = (ContactsView) contentFragment;
        contactListController.setCallback(this);

        memberLayout = view.findViewById(IdRes.add_member_layout);
        // Every add or removal in the strip re-evaluates the send button.
        memberLayout.setOnContactsListener(AddMembersFragment.this::onContactsChanged);
        memberLayout.setContactListController(contactListController);

        updateInviteButtons(supportEmailEnabled);

        inviteFab = view.findViewById(IdRes.btn_send);
        inviteFab.setOnClickListener(this);
        // Must follow the inviteFab lookup, because updateSubmitButton dereferences it.
        updateSubmitButton();
    }

    @Override
    public void onRefreshed(boolean success) {

    }

    /**
     * Gives 0 when there are no arguments or no key; 0 counts as a user-limited type.
     */
    private int getInviteType() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("invite_type", 0);
    }

    /**
     * False only when the controller exists and the strip is empty; a null controller reports
     * true. For example, with the controller set and 0 items the result is false, and with 2 items
     * it is true.
     */
    public boolean hasVisibleContacts() {
        if (contactListController != null && memberLayout.getItemCount() == 0) {
            return false;
        }
        return true;
    }

    public boolean isExternalInviteAllowed() {
        return SessionManager.getInstance().getMessageCache().getGroup().isPhoneInviteEnabled();
    }

    /**
     * These four board types are also all included in the user-limited set below.
     */
    private boolean isBoardInviteType() {
        int type = getInviteType();
        
        return type == 7
                || type == 22
                || type == 23
                || type == 5;
    }

    private boolean isUserLimitedType() {
        int type = getInviteType();
        
        return type == 0
                || type == 7
                || type == 22
                || type == 23
                || type == 5
                || type == 1
                || type == 26;
    }

    private void onContactsChanged() {
        updateSubmitButton();
    }

    /**
     * Board invite types delegate to UserCapUtil.checkSessionUsersFull with one fewer user. Other
     * types compare against getBoardUsersMax, where 0 means no limit. Example: with a max of 10, a
     * count of 10 shows the alert and returns true, while 9 returns false.
     */
    private boolean exceedsUserLimit(int usersNum) {
        Log.d(TAG2, "checkUsersNumExceedOrEqualMaximum(), usersNum={}", usersNum);
        if (isBoardInviteType()) {
            return UserCapUtil.checkSessionUsersFull(true, usersNum - 1);
        } else {
            long boardUsersMax = UserCapUtil.getBoardUsersMax();
            Log.v(TAG2, "boardUsersMax={}", boardUsersMax);
            if (boardUsersMax != 0 && usersNum >= boardUsersMax) {
                UserCapUtil.showUserLimitAlert(getContext(), usersNum, boardUsersMax, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * For email and phone, type 24 first asks the contact fragment about its own limit, then
     * user-limited types run the general check. Either check stops the launch.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.btn_send) {
            submitSelection();

        } else if (id == IdRes.btn_email_invite) {
            if (contentFragment != null && contentFragment instanceof ContactSelectFragment
                    && getInviteType() == 24) {
                if (((ContactSelectFragment) contentFragment).checkUserLimitReached()) {
                    return;
                }
            }

            if (isUserLimitedType() && exceedsUserLimit(viewModel.getTotalUserCount())) {
                return;
            }

            Intent intent = InviteViaEmailActivity.createEmailInviteIntent(getActivity());
            emailInviteLauncher.launch(intent);

        } else if (id == IdRes.btn_phone_invite) {
            if (contentFragment != null && contentFragment instanceof ContactSelectFragment
                    && getInviteType() == 24) {
                if (((ContactSelectFragment) contentFragment).checkUserLimitReached()) {
                    return;
                }
            }

            if (isUserLimitedType() && exceedsUserLimit(viewModel.getTotalUserCount())) {
                return;
            }

            Intent intent = InviteViaEmailActivity.createPhoneInviteIntent(getActivity());
            phoneInviteLauncher.launch(intent);

        }
    }

    /**
     * Silently does nothing without a listener or an enabled submit. It passes a null bundle,
     * unlike the reassign paths, which attach membership data.
     */
    private void submitSelection() {
        if (shouldEnableSubmit() && resultListener != null) {
            resultListener.onAttachmentsPicked(getSelectedContacts(), invitedMembers, viewModel.getTotalUserCount(), null);
        }
    }

    /**
     * When any contact is selected, Done is enabled and tinted with MXTabCaption; otherwise it is
     * disabled and tinted with the disabled colour. The title is replaced by a span so the colour
     * appears on the text.
     */
    private void updateDoneMenu() {
        if (doneMenuItem != null) {
            boolean enable = !getSelectedContacts().isEmpty();
            SpannableString s = new SpannableString(getString(StringRes.done));
            if (enable) {
                s.setSpan(new ForegroundColorSpan(
                                ThemeUtils.resolveColor(requireContext(), ColorRes.MXTabCaption, 0)),
                        0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                s.setSpan(new ForegroundColorSpan(
                                ThemeUtils.resolveColor(requireContext(), ColorRes.MXColorControlDisabled, 0)),
                        0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            doneMenuItem.setEnabled(enable);
            doneMenuItem.setTitle(s);
        }
    }

    /**
     * Only the first selected contact is looked up among the board's members. It returns -1 when
     * nothing is selected or there is no board id argument, 3 for a member from a team, 1 for a
     * direct member, and 0 when the user is not found.
     */
    private int getReassignBoardRole() {
        List<ContactInfo> selectedItems = getSelectedContacts();
        if (CollectionUtils.isEmpty(selectedItems)) {
            return -1;
        }
        String boardId = getArguments() == null ? "" :
                getArguments().getString("invite_reassign_board_id");
        if (TextUtils.isEmpty(boardId)) {
            return -1;
        }
        String userId = selectedItems.get(0).getUserId2();
        for (GroupMembership member : new BinderActionsFactory(new Board(boardId)).retrieveMembers()) {
            if (userId.equals(member.getUserId())) {
                return member.isFromTeam() ? 3 : 1;
            }
        }

        return 0;
    }

    /**
     * Any role above 0 marks a board member and role 3 also marks team membership, so -1 and 0
     * both count as non-members. A "signer_id" argument is forwarded in the bundle. In the
     * signature flow the assignee access check must succeed first; on error an alert shows and
     * nothing is submitted.
     */
    private void onReassignClicked() {
        if (resultListener == null) {
            return;
        }
        List<ContactInfo> selected = getSelectedContacts();
        int role = getReassignBoardRole();
        boolean boardMember = role > 0;
        boolean fromTeam = role == 3;
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_board_member", boardMember);
        bundle.putBoolean("is_team_board_member", fromTeam);
        if (getArguments().containsKey("signer_id")) {
            bundle.putString("signer_id", getArguments().getString("signer_id"));
        }
        Log.d(TAG2, "onReassignClicked, boardMember={}, fromTeam={}", boardMember, fromTeam);
        if (isFromSignature()) {
            BinderActionUtil.checkAssigneeAccess(requireActivity(), selected.get(0).getUser(), new ResultListener<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    submitOrConfirmReassign(boardMember, selected, bundle,
                            StringRes.done,
                            StringRes.dialog_invite_assignee_btn_cancel);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    AndroidUtils.showOperationFailedAlert(requireActivity(), null);
                }
            });
        } else {
            submitOrConfirmReassign(boardMember, selected, bundle,
                    StringRes.done,
                    StringRes.dialog_invite_assignee_btn_cancel);
        }
    }

    /**
     * Board members and create/edit flows submit immediately. Anyone else needs the confirmation
     * dialog, whose cancel button does nothing.
     */
    private void submitOrConfirmReassign(boolean inBoard, List<ContactInfo> selected, Bundle data,
                                         int submitButtonRes, int cancelButtonRes) {
        if (inBoard || isCreateEdit()) {
            resultListener.onAttachmentsPicked(selected, invitedMembers, viewModel.getTotalUserCount(), data);
        } else {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
            alertDialogBuilder.setTitle(StringRes.alert_dialog_title_confirm)
                    .setMessage(StringRes.msg_invite_assignee_confirm)
                    .setPositiveButton(submitButtonRes, (dialog, which) -> {
                        onReassignConfirmed(selected, data, dialog, which);
                    })
                    .setNegativeButton(cancelButtonRes, null);
            alertDialogBuilder.show();
        }
    }

    private void onReassignConfirmed(List<ContactInfo> selected, Bundle data, DialogInterface dialog, int which) {
        resultListener.onAttachmentsPicked(selected, invitedMembers, viewModel.getTotalUserCount(), data);
    }

    /**
     * Email shows only when show is true, support email is on and private meeting is off. Phone
     * also needs the group to allow phone invites. Both are hidden while searching.
     */
    private void updateInviteButtons(boolean show) {
        if (emailInviteView != null) {
            emailInviteView.setVisibility((show && supportEmailEnabled && !privateMeetingEnabled) ? View.VISIBLE : View.GONE);
        }
        if (phoneInviteView != null) {
            phoneInviteView.setVisibility((!show || !supportEmailEnabled || privateMeetingEnabled || !isExternalInviteAllowed()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Compares user ids from the UserObjectVO entries in invitedMembers, ignoring teams, with the
     * selected contacts' ids. A different size means changed; otherwise any old id missing from
     * the new list means changed. Example: old [a,b] with new [b,a] gives false, and with new
     * [a,c] gives true. Old [a,a] with new [a,b] also gives false.
     */
    private boolean hasSelectionChanged() {
        List<ContactInfo> selectedContacts = getSelectedContacts();
        List<String> oldSelectedUserIds = new ArrayList<>();
        List<String> newSelectedUserIds = new ArrayList<>();
        if (invitedMembers != null) {
            for (Object it : invitedMembers) {
                if (it instanceof UserObjectVO) {
                    oldSelectedUserIds.add(((UserObjectVO) it).toUserObject().getUserId());
                }
            }
        }

        if (selectedContacts != null) {
            for (ContactInfo info : selectedContacts) {
                newSelectedUserIds.add(info.getUserId2());
            }
        }

        if (oldSelectedUserIds.size() != newSelectedUserIds.size()) {
            return true;
        }

        for (String it : oldSelectedUserIds) {
            if (!newSelectedUserIds.contains(it)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Type 21 needs a changed selection; every other type needs at least one contact in the strip.
     */
    private boolean shouldEnableSubmit() {
        if (getInviteType() == 21) {
            return hasSelectionChanged();
        } else
            return hasVisibleContacts();
    }

    @Override
    public void setResultListener(AttachmentPicker.PickerCallback listener) {
        this.resultListener = listener;
    }

    /**
     * Type 29 never shows the FAB, because its Reassign menu button submits instead. The contact
     * list's invite state always mirrors the FAB's enabled state.
     */
    public void updateSubmitButton() {
        if (shouldEnableSubmit() && getInviteType() != 29) {
            inviteFab.setVisibility(View.VISIBLE);
            inviteFab.setEnabled(true);
            if (contactListController != null) {
                contactListController.setInviteEnabled(true);
            }
        } else {
            inviteFab.setVisibility(View.GONE);
            inviteFab.setEnabled(false);
            if (contactListController != null) {
                contactListController.setInviteEnabled(false);
            }
        }
    }

    /**
     * The search is collapsed after a pick except for type 28. This happens before the null check,
     * so it occurs even for an invalid contact.
     */
    @Override
    public void onContactSelected(ContactInfo info) {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()
                && getInviteType() != 28) {
            // collapse search
            searchMenuItem.collapseActionView();
        }
        if (info == null) {
            Log.w(TAG2, "onContactItemClick: invalid contact!");
            return;
        }

        if (choiceMode == 1) {
            // add to selected members
            memberLayout.addContact(info);
        }

        // For type 28, a restricted user in an internal-only flow gets an alert and is not
        // submitted, and create/edit submits at once. Otherwise, a team board member (role 3)
        // triggers a status alert before the Done item is refreshed.
        if (getInviteType() == 28) {
            UserProfile user = info.getUser();
            if (isInternalOnly() && user != null && user.isRestricted()) {
                AndroidUtils.showProjectAlert(requireContext());
            } else if (isCreateEdit()) {
                onReassignClicked();
            } else {
                if (getReassignBoardRole() == 3) {
                    AndroidUtils.showStatusAlert(requireContext(), user != null && user.isRestricted());
                }
                updateDoneMenu();
            }
        } else if (getInviteType() == 29 && reassignButton != null) {
            boolean enable = !getSelectedContacts().isEmpty();
            reassignButton.setEnabled(enable);
        }
    }

    /**
     * Returns null when no controller is attached yet; callers such as updateDoneMenu read it
     * without a null check.
     */
    public List<ContactInfo> getSelectedContacts() {
        if (contactListController != null) {
            return contactListController.getContacts();
        }
        return null;
    }
}
