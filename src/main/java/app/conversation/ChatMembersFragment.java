/*
 * Builds and drives a conversation's settings screen: a collapsing header with cover images and
 * title, capped previews of the member, pending and bot lists, and buttons to invite, share a
 * link, leave, delete, archive, duplicate or deactivate the conversation. In onCreate it reads the
 * conversation from the fragment arguments, creates the presenter, the three list adapters and an
 * activity-scoped chat view model. onViewCreated binds every view and wires its click handler,
 * then calls presenter.attachView(this) as its last step. After that, the overridden view methods
 * such as showMembers, updateHeader and updateInviteButtons update the widgets. User actions go
 * either back into the presenter or up to the host through the nullable Listener. Teardown is
 * split: onDestroyView detaches the keyboard helper and the presenter's view, and onDestroy
 * destroys the presenter and unregisters the message-manager listener and the local broadcast
 * receiver.
 */
package app.conversation;

import static android.app.Activity.RESULT_OK;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.chat.ActionStatusController;
import com.belrazo.binder.ui.chat.ChatFeedViewModel;
import com.belrazo.binder.ui.chat.ChatViewModelFactory;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.base.BaseViewFragment;
import app.chat3.ChatMember;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util5.SessionDisplayUtil;
import feature.FeatureToggles;
import feed.BinderFeedFragment;
import app.kit.ApplicationDelegate;
import app.ui.listener.Callback;
import app.chat.live.MepClientDelegate;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import org.parceler.Parcels;
import plan.limit.PlanCodeUtilsKt;
import app.meet3.MyProfileInteractorImpl;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.FeatureConfig;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.PluralRes;
import app.res.StringRes;
import app.chat.model.CallbackResult;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.sync.UserRelationManager;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;
import app.util4.SoftKeyboardListener;
import app.util4.BinderActionUtil;

/**
 * Also serves as the app bar offset listener for the header fade, as the click listener for the
 * back and rename buttons, and as the ActionStatusController listener that receives the primary
 * and secondary clicks from the pending-invitation panel.
 */
public class ChatMembersFragment extends BaseViewFragment implements InviteSelectionView, AppBarLayout.OnOffsetChangedListener, View.OnClickListener, ActionStatusController.ActionListener {
    private static final String TAG = ChatMembersFragment.class.getSimpleName();

    /**
     * Created in onCreate. Many methods dereference it without a null check, so they rely on
     * onCreate having run first.
     */
    private MemberListContract presenter;
    /**
     * Holds the full member list copied in showMembers. The adapter shows at most five rows, while
     * onMembersClick hands this complete list to the host.
     */
    private final List<GroupMembership> members = new ArrayList<>();
    /**
     * Holds the full pending list from showMembers. onPendingClick passes it to the host with
     * isPending set to true.
     */
    private final List<GroupMembership> pendingMembers = new ArrayList<>();

    private TextView titleView;
    private TextView infoView;
    private View shareView;
    private View searchView;
    private TextView permissionView;
    private TextView badgeView;
    private TextView memberCountView;
    private RecyclerView memberList;
    private MemberAdapter memberAdapter;
    private RecyclerView pendingList;
    private TextView pendingCountView;
    private MemberAdapter pendingAdapter;
    /**
     * Unwrapped from the "user_binder" argument in onCreate. onCreate calls binder.getBoardId()
     * without a check, so that argument must hold a UserBinderVO.
     */
    private UserBinder binder;
    private NestedScrollView scrollView;
    private SoftKeyboardListener keyboardHelper;
    /**
     * Scroll position saved when the soft keyboard opens, so the keyboard-hide callback can scroll
     * back to it.
     */
    private int savedScrollY = 0;
    /**
     * Host callbacks. They may be absent, and every call site checks for null first.
     */
    private Listener listener = null;
    /**
     * Final, and assigned in the constructor because the lambda captures this. It is added to the
     * message manager in onCreate and removed in onDestroy. Each change notification re-runs
     * refreshActionButtons.
     */
    private final MeetFeatures.Listener chatChangeListener;

    private AppCompatImageView backButton;
    private AppCompatImageView menuButton;
    private AppBarLayout appBar;
    private MXCoverView coverView1, coverView2, coverView3, coverView4;
    private TextView hintView;
    private View overlayView1;
    private View overlayView2;
    private View overlayView3;
    private View membersFooterView;
    private View moreContainer;
    private View membersView;
    private View moreMembersView;
    private View memberSectionView;
    private View deleteView;
    private ExtendedFloatingActionButton addFab;
    private MaterialButton shareButton;
    private MaterialButton inviteButton;
    private View memberMenuAnchor;
    /**
     * The session's message manager, set in onCreate. Besides delivering change notifications, it
     * can veto the share button through canSendInvite.
     */
    private MeetFeatures connectionManager;
    private ActionStatusController invitationHelper;
    private ChatFeedViewModel chatViewModel;
    private View pendingUserView;
    private View actionButtonsContainer;
    private MaterialButton archiveButton;
    private MaterialButton archiveToggleButton;
    private MaterialButton deactivateButton;
    /**
     * A Board that carries only the conversation's board id, set in onCreate. It keys the chat
     * view model and is passed to the profile screens and to the editable/involved checks.
     */
    private Board currentUser;
    /**
     * Read once in onCreate. Only its red, green and blue parts are used; onOffsetChanged supplies
     * its own alpha.
     */
    private int toolbarColor;

    // Bot Management
    private RecyclerView botList;
    private TextView botCountView;
    private View botSectionView;
    private MemberAdapter botAdapter;

    /**
     * The listener has to be assigned here rather than at its declaration because it refers to
     * this fragment's method.
     */
    public ChatMembersFragment() {
        chatChangeListener = () -> ChatMembersFragment.this.refreshActionButtons();
    }

    /**
     * Acts only on a single tap. Every other callback returns false or does nothing, so long
     * presses, scrolls and flings on the anchor do nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final GestureDetector.OnGestureListener contextGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // showContextMenu(x, y) exists only from API 24. The tap coordinates, relative to the
            // anchor, place the menu at the finger; older versions fall back to the default
            // position.
            if (Build.VERSION.SDK_INT >= 24) {
                memberMenuAnchor.showContextMenu(motionEvent.getX(), motionEvent.getY());
            } else {
                memberMenuAnchor.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }
    };
    /**
     * Created in onViewCreated with the anchor's context and contextGestureListener. touchListener
     * relies on that having happened.
     */
    private GestureDetector gestureDetector;
    /**
     * Returns true for every event, so the anchor's own click and long-click handling never run.
     * Taps reach the context menu only through the gesture detector.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            gestureDetector.onTouchEvent(motionEvent);
            return true;
        }
    };

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the fragment starts. openBinderDetails launches through it, and its results arrive in
     * onInviteResult.
     */
    private final ActivityResultLauncher<Intent> inviteResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onInviteResult);

    /**
     * Shows an information dialog only. The OK button has no listener, so it just dismisses
     * without calling the presenter.
     */
    private void showLeaveDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.remove_blocked_title)
                .setMessage(StringRes.remove_blocked_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * Inflated with a null parent because the dialog provides the container. The current title is
     * pre-filled and fully selected, so typing replaces it. Only the positive button reaches the
     * presenter.
     */
    private void showRenameDialog() {
        View root = getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
        EditText input = root.findViewById(IdRes.rename_input);
        TextInputLayout tInputLayout = root.findViewById(IdRes.rename_input_layout);
        tInputLayout.setHint(ApplicationDelegate.getStringResource(StringRes.chat_name_hint));
        input.setText(presenter.getTitle());
        input.selectAll();
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.rename_title)
                .setView(root)
                .setPositiveButton(StringRes.rename_confirm, (dialog, which) -> onRenameConfirm(input, dialog, which))
                .setNegativeButton(StringRes.cancel, (dialog, which) -> hideKeyboardAfterRename(input, dialog, which))
                .show();
    }

    /**
     * Boxed so that null can mean "not computed yet". The first updateAddMemberView call caches
     * the result of BoardMeetUtil.canAddUserInMeet, and later changes to the binder are not
     * re-checked.
     */
    private Boolean canAddUserInChat = null;

    /**
     * Called from updateHeader and showMembers, so the add button follows both header and member
     * updates.
     */
    private void updateAddMemberView() {
        if (canAddUserInChat == null) {
            canAddUserInChat = BoardMeetUtil.canAddUserInMeet(binder);
        }

        boolean canInviteUsers = MepClientInternal.canInviteUsers();
        Log.d(TAG, "updateAddMemberView: mCanAddUserInChat={}, isFreemium={}", canAddUserInChat, canInviteUsers);

        // Any one condition hides the button. For example, when canInviteUsers returns true, the
        // button is gone even if the presenter allows adding members. When all three tests pass,
        // the button is shown, and the next steps choose whether it is enabled and extended.
        if (canInviteUsers || !presenter.canAddMembers() || !canAddUserInChat) {
            addFab.setVisibility(View.GONE);
        } else {
            addFab.setVisibility(View.VISIBLE);
            // Shown but disabled for a local or missing binder, so a tap cannot start an add flow.
            boolean enable = binder != null && !binder.isLocal();
            addFab.setEnabled(enable);
            if (presenter.isAddLabelShown()) {
                // The text is set only in the extended state; shrink() keeps just the icon. Board
                // type 100 gets the alternate label.
                addFab.setText((binder != null && binder.isBoardType100()) ? StringRes.add_fab_label_alt : StringRes.add_fab_label);
                addFab.extend();
            } else {
                addFab.shrink();
            }
        }
    }

    /**
     * Shared by updateInviteButtons, updateInviteVisibility, showMembers and showBots. The guard
     * returns early when the presenter calls in before onViewCreated has bound the container.
     */
    private void updateEmptyState() {
        if (actionButtonsContainer == null) {
            return;
        }

        boolean hasTopActions = isViewVisible(archiveButton) || isViewVisible(inviteButton) || isViewVisible(shareButton);
        // True if the bot section is visible, or if the "more members" container is not visible
        // (five or fewer members shown), or if the pending section is visible. The container
        // appears only when this holds together with at least one visible top action.
        boolean hasLists = isViewVisible(botSectionView) || !isViewVisible(moreContainer) || isViewVisible(memberSectionView);

        if (hasTopActions && hasLists) {
            actionButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            actionButtonsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Once the presenter has loaded the conversation, the answer comes from
     * BoardMeetUtil.isEditableChat on currentUser. Before that, it falls back to canAcceptMeet on
     * the argument binder.
     */
    private boolean canManageMembers() {
        if (presenter.isLoaded()) {
            return BoardMeetUtil.isEditableChat(currentUser);
        } else {
            return BoardMeetUtil.canAcceptMeet(binder);
        }
    }

    private void onMemberPromote(GroupMembership gm) {
        presenter.deleteMember(gm);
    }

    /**
     * Accepts null, which suits views that may not be bound yet. INVISIBLE and GONE both count as
     * not visible.
     */
    private boolean isViewVisible(View v) {
        if (v == null) {
            return false;
        }

        return (v.getVisibility() == View.VISIBLE);
    }

    /**
     * Called from the member long-press menu. It forwards to the host's onMemberRoleChange and
     * does nothing without a host.
     */
    private void onMemberMenuBlock(GroupMembership gm) {
        if (listener != null) {
            listener.onMemberRoleChange(gm);
        }
    }

    /**
     * The checks run in a fixed order: a local binder first sends the host to its limit screen
     * (only when a host is set), then a null member stops, then a third-party delegate takes over,
     * and only then does a dialog appear.
     */
    private void onMemberRemoveRequest(GroupMembership gm) {
        if (listener != null && binder != null && binder.isLocal()) {
            listener.onLimitReached();
            return;
        }
        if (gm == null) {
            return;
        }

        // callback to third-party
        Callback<CallbackResult> delegate = ((MepClientDelegate) MepClient.getClientDelegate()).getRemoveChatMemberListener();
        // When the client delegate supplies a remove listener, it receives the member wrapped in a
        // ChatMember. No dialog appears and the presenter is not called.
        if (delegate != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            // returns immediately after a notification to third-party.
            delegate.onEvent(null, new ChatMember(gm));
            return;
        }

        // If the current user can manage the chat and is involved with this member's user id, a
        // blocking information dialog is shown. Otherwise a confirmation names the member, and its
        // positive button reaches onMemberRemoveConfirm.
        if (canManageMembers() && BinderActionUtil.isUserInvolved(currentUser, gm.getUserId())) {
            showLeaveDialog();
        } else {
            new MaterialAlertDialogBuilder(requireContext())
                    .setMessage(getString(StringRes.remove_member_message, ActorNameUtils.getUserDisplayName(gm)))
                    .setPositiveButton(StringRes.remove_member_confirm, (dialog, which) -> onMemberRemoveConfirm(gm, dialog, which))
                    .setNegativeButton(StringRes.remove_member_cancel, null)
                    .show();
        }
    }

    /**
     * Runs only from the positive button of the removal dialog; the dialog and button index are
     * not used.
     */
    private void onMemberRemoveConfirm(GroupMembership gm, DialogInterface dialog, int which) {
        presenter.removeMember(gm);
    }

    /**
     * Target of chatChangeListener. Each message-manager change recomputes which invite and share
     * buttons are visible.
     */
    private void refreshActionButtons() {
        updateInviteButtons();
    }

    /**
     * Copies the binder into a UserBinderVO and wraps it with Parceler under "user_binder", the
     * same key onCreate reads. A screen built the same way can unwrap it.
     */
    private void openDuplicateConversation() {
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        bundle.putParcelable("user_binder", Parcels.wrap(userBinderVO));
        Intent intent = new Intent(getActivity(), DuplicateConversationActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Acts only on RESULT_OK with a data intent, and only once the invitation helper exists. An
     * "isSuccess" extra of true sets progress to 200; a missing or false extra sets it to 0. The
     * helper is refreshed either way.
     */
    private void onInviteResult(ActivityResult result) {
        Log.d(TAG, "mResendInvitedLauncher result={}", result);
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null && invitationHelper != null) {
                boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                invitationHelper.setProgress(isSuccess ? 200 : 0);
                invitationHelper.refresh();
            }
        }
    }

    private void onArchiveClick(View v) {
        showArchiveQuestionAlert();
    }

    /**
     * Attached to the search view. A local binder sends the host to its limit screen; otherwise
     * the host gets the presenter's subtitle. Without a host nothing happens.
     */
    private void onTitleEditClick(View v) {
        if (listener != null) {
            if (binder != null && binder.isLocal()) {
                listener.onLimitReached();
            } else {
                listener.onTitleChanged(presenter.getSubtitle());
            }
        }
    }

    /**
     * Passes the full members list, not the five-row preview, with isPending false.
     */
    private void onMembersClick(View v) {
        if (listener != null) {
            listener.onShowMembers(binder, members, false);
        }
    }

    private void onPendingClick(View v) {
        if (listener != null) {
            listener.onShowMembers(binder, pendingMembers, true);
        }
    }

    /**
     * A client delegate, when present together with a binder, receives only the board id and ends
     * the flow. Otherwise the host gets the presenter's member list to select from.
     */
    private void onAddMemberClick(View v) {
        // callback to third-party
        Callback<String> delegate = ((MepClientDelegate) MepClient.getClientDelegate()).getAddChatMemberListener();
        if (delegate != null && binder != null) {
            Log.i(TAG, "callback to third-party for adding chat member");
            // returns immediately after a notification to third-party.
            delegate.onEvent(null, binder.getBoardId());
            return;
        }

        if (listener != null) {
            listener.onMembersSelected(presenter.getMembers());
        }
    }

    /**
     * Both the share_link row and the share button are routed here.
     */
    private void onShareLinkClick(View v) {
        presenter.loadWebSocketUrl();
    }

    private void onDeleteClick(View v) {
        showDeleteConfirm();
    }

    /**
     * Attached to the invite button. Using the signed-in profile's user id, it shows a "cannot
     * leave" alert when that user can manage the chat and is involved; otherwise it asks for
     * confirmation to leave.
     */
    private void onInviteActionClick(View v) {
        if (canManageMembers() && BinderActionUtil.isUserInvolved(currentUser, MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
            showCannotLeaveAlert();
        } else {
            showLeaveConfirm();
        }
    }

    /**
     * Adapts the View click signature to the argument-free onDeactivateClick.
     */
    private void onDeactivateClickView(View v) {
        onDeactivateClick();
    }

    private void onSupportClick(View v) {
        SupportActivity.launch(getActivity(), true);
    }

    private void onDuplicateClick(View v) {
        openDuplicateConversation();
    }

    /**
     * Static helpers so the dialog lambdas have a named target. onNoOpClick leaves the dialog to
     * its default dismissal.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onNoOpClick(DialogInterface dialog, int which) {
    }

    /**
     * Positive action of the delete confirmation dialog; it asks the presenter to delete the
     * conversation.
     */
    private void onConfirmArchive(DialogInterface dialog, int which) {
        presenter.deleteConversation();
    }

    private void onConfirmLeave(DialogInterface dialog, int which) {
        presenter.leaveConversation();
    }

    /**
     * Trims the input before checking it, so a title of "  " becomes "" and no rename is
     * requested. The dialog closes either way.
     */
    private void onRenameConfirm(EditText input, DialogInterface dialog, int which) {
        String newTitle = input.getText().toString().trim();
        if (!TextUtils.isEmpty(newTitle)) {
            presenter.renameConversation(newTitle);
        }
    }

    /**
     * Negative action of the rename dialog. It hides the keyboard opened by the input field, which
     * the dialog does not do by itself.
     */
    private void hideKeyboardAfterRename(EditText input, DialogInterface dialog, int which) {
        UiUtils.hideKeyboardForView(requireActivity(), input);
    }

    /**
     * Maps the context-menu ids created in onCreateContextMenu to notification levels: 100 to 0,
     * 200 to 10, 300 to 20. Any other id gives -1, which onContextItemSelected ignores.
     */
    private static int menuIdToAction(int itemId) {
        if (itemId == 100) {
            return 0;
        } else if (itemId == 200) {
            return 10;
        } else if (itemId == 300) {
            return 20;
        } else {
            return -1;
        }
    }

    /**
     * The explanation dialog appears on every toggle until the "archive_tag" preference exists;
     * onArchiveSuccess writes it. checked is the archive state captured when updateArchiveButton
     * set this listener, and the presenter receives its inverse.
     */
    private void onArchiveToggle(boolean checked, View v) {
        if (!SharedPrefsUtil.containsKey(requireActivity(), "archive_tag")) {
            showArchiveDialog();
        }
        presenter.setRefreshing(!checked);
    }

    /**
     * Runs from a post in showMembers. It combines whatever the member and pending adapters
     * currently hold and drops the signed-in user before handing the list to the presenter.
     */
    private void refreshMemberLists() {
        if (presenter != null) {
            List<GroupMembership> allMembers = new ArrayList<>();
            allMembers.addAll(memberAdapter.getMembers());
            allMembers.addAll(pendingAdapter.getMembers());
            // filter myself
            Iterator<GroupMembership> iterator = allMembers.listIterator();
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            while (iterator.hasNext()) {
                if (iterator.next().isSelf()) {
                    iterator.remove();
                }
            }
            presenter.showMembers(allMembers);
        }
    }

    /**
     * Level 20 and level 10 get their own labels; level 10 uses the alternate wording in
     * multi-select mode. Every other value, 0 included, gets the default label. These are the same
     * three labels the context menu offers.
     */
    private int permissionLabel(int sessionRole) {
        switch (sessionRole) {
            case 20:
                return StringRes.permission_level20;
            case 10:
                if (presenter != null && presenter.isMultiSelect()) {
                    return StringRes.permission_level10_alt;
                } else {
                    return StringRes.permission_level10;
                }
            default:
                return StringRes.permission_default;
        }
    }

    /**
     * For a blocked conversation, a reached boards limit opens the limit page and stops; otherwise
     * the presenter gets updateBinderOption(true). An unblocked conversation gets
     * updateBinderOption(false).
     */
    private void onDeactivateClick() {
        if (BoardMeetUtil.isConversationBlocked(presenter.getConversation())) {
            if (PlanCodeUtilsKt.isBoardsLimitReached()) {
                Log.d(TAG, "onDeactivateClick: boards limit reached.");
                PlanCodeUtilsKt.openLimitPage(getActivity(), null, binder);
                return;
            }
            if (presenter != null) {
                presenter.updateBinderOption(true);
            }
        } else {
            if (presenter != null) {
                presenter.updateBinderOption(false);
            }
        }
    }

    /**
     * A retention note is added only when the organization reports a positive reserved-date
     * timestamp and the user lacks unlimited retention. The raw timestamp is passed as the format
     * argument.
     */
    private void showArchiveDialog() {
        String message = getString(StringRes.archive_message);
        long reservedDateTs = SessionManager.getInstance().getMessageCache().getOrgConfig().getReservedDateTs();
        if (reservedDateTs > 0 && !MyProfileInteractorImpl.getInstance().getConfig().hasUnlimitedRetention()) {
            message += "\n\n" + getString(StringRes.archive_retention_note, reservedDateTs);
        }
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(StringRes.archive)
                .setMessage(message)
                .setPositiveButton(StringRes.ok, (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    /**
     * Informational dialog only; its OK button goes to the no-op handler.
     */
    private void showArchiveQuestionAlert() {
        Log.d(TAG, "showArchiveQuestionAlert: ");
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.archive_question_title)
                .setMessage(StringRes.archive_question_message)
                .setPositiveButton(StringRes.ok, (dialog, which) -> onNoOpClick(dialog, which))
                .show();
    }

    /**
     * The destructive label is tinted with the theme's alert color across its whole length, from 0
     * to spannable.length().
     */
    private void showDeleteConfirm() {
        SpannableString spannable = new SpannableString(getString(StringRes.delete_action));
        spannable.setSpan(new ForegroundColorSpan(ThemeUtils.resolveColor(requireContext(), ColorRes.alert_color, 0)), 0, spannable.length(), 33);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.delete_title)
                .setMessage(StringRes.action_warning_alt)
                .setPositiveButton(spannable, (dialog, which) -> onConfirmArchive(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    /**
     * Uses the alternate warning for board type 100. This reads binder directly, so the binder
     * must be loaded.
     */
    private void showLeaveConfirm() {
        SpannableString spannable = new SpannableString(getString(StringRes.leave_action));
        spannable.setSpan(new ForegroundColorSpan(ThemeUtils.resolveColor(requireContext(), ColorRes.alert_color, 0)), 0, spannable.length(), 33);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.leave_title)
                .setMessage(binder.isBoardType100() ? StringRes.action_warning_alt : StringRes.action_warning)
                .setPositiveButton(spannable, (dialog, which) -> onConfirmLeave(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    private void showCannotLeaveAlert() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.leave_blocked_title)
                .setMessage(StringRes.leave_blocked_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * Returns without a dialog when the fragment has no activity. Type 3000 selects the alternate
     * title and message. The caller's listener is attached to the confirm button, and the OK
     * button only dismisses.
     */
    @Override
    public void showConfirmDialog(int type, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        if (type == 3000) {
            builder.setTitle(StringRes.invitation_dialog_title_alt).setMessage(StringRes.invitation_dialog_message_alt);
        } else {
            builder.setTitle(StringRes.invitation_dialog_title).setMessage(StringRes.invitation_dialog_message);
        }

        builder.setNegativeButton(StringRes.ok, null).setPositiveButton(StringRes.invitation_dialog_confirm, listener).show();
    }

    /**
     * The invite button follows isInviteVisible. The share button needs both the presenter's
     * permission and, when the message manager exists, its canSendInvite. updateEmptyState then
     * recomputes the action container.
     */
    @Override
    public void updateInviteButtons() {
        boolean canAccept = presenter.isInviteVisible();
        boolean canSendInvite = presenter.isShareButtonVisible();

        if (connectionManager != null) {
            canSendInvite = canSendInvite && connectionManager.canSendInvite();
        }

        // HIDE both buttons if no actions allowed
        if (!canAccept && !canSendInvite) {
            inviteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else {
            // Show only enabled buttons
            inviteButton.setVisibility(canAccept ? View.VISIBLE : View.GONE);
            shareButton.setVisibility(canSendInvite ? View.VISIBLE : View.GONE);
        }
        updateEmptyState();
    }


    /**
     * Fades the header overlays as the app bar collapses. Example with a scroll range of 200 and
     * an offset of 150: alpha is 0.75, so overlay1 gets alpha 191. Because 150 is past half the
     * range, overlay3 shows and overlay2 gets (50 * 2 / 200) * 255 = 127, fading out twice as
     * fast.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int offset = Math.abs(verticalOffset);
        int appbarRange = appBarLayout.getTotalScrollRange();
        float alpha = (float) offset / appbarRange;
        int a = (int) (alpha * 255);
        Log.v(TAG, "scroll={}, alpha={}", alpha, a);
        int overlayColor1 = Color.argb(a, Color.red(toolbarColor), Color.green(toolbarColor), Color.blue(toolbarColor));
        // Double the alpha frequency
        int hiddenRange = Math.max(appbarRange - offset, 0);
        int overlayColor2 = Color.argb((int) ((float) hiddenRange * 2 / appbarRange * 255), Color.red(toolbarColor), Color.green(toolbarColor), Color.blue(toolbarColor));
        if (offset > appbarRange / 2) {
            overlayView3.setVisibility(View.VISIBLE);
            overlayView2.setBackgroundColor(overlayColor2);
        } else {
            overlayView3.setVisibility(View.INVISIBLE);
        }
        overlayView1.setBackgroundColor(overlayColor1);
    }

    /**
     * The click listener is rebuilt on each call because the lambda captures checked. Without
     * this, the toggle would act on a stale archive state.
     */
    @Override
    public void updateArchiveButton(boolean checked, boolean enabled) {
        archiveToggleButton.setText(checked ? StringRes.unarchive : StringRes.archive);
        archiveToggleButton.setEnabled(!enabled);
        archiveToggleButton.setOnClickListener((v) -> onArchiveToggle(checked, v));
    }

    /**
     * The clipboard text combines the signed-in user's name (or an empty name), the conversation
     * title and the link. The confirmation snackbar is anchored to deleteView.
     */
    @Override
    public void copyInviteLink(String link) {
        String subject = getString(StringRes.invite_link_text,
                ActorNameUtils.getNameOrEmpty(MyProfileInteractorImpl.getInstance().getConfig()),
                presenter.getTitle(),
                link);
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Example Chat", subject);
        clipboard.setPrimaryClip(clip);
        SnackbarUtils.showStringResAtBottom(deleteView, StringRes.link_copied, Toast.LENGTH_SHORT);
    }

    /**
     * The pending panel shows only when pending is true and the presenter allows it; a missing
     * presenter counts as allowing. A pending state also refreshes the invitation helper.
     */
    @Override
    public void updateRelationPending(boolean pending) {
        if (pendingUserView != null) {
            boolean supported = presenter == null || presenter.canShowPendingRelation();
            Log.i(TAG, "onUserRelationPending: canShow={}", supported);
            pendingUserView.setVisibility(pending && supported ? View.VISIBLE : View.GONE);
        }
        if (pending && invitationHelper != null) {
            invitationHelper.refresh();
        }
    }

    /**
     * When the presenter reports canResendInvite, only a log line is written. Otherwise the helper
     * is marked complete and the presenter resends the invitation.
     */
    @Override
    public void onPrimaryClick(@NonNull View v) {
        if (presenter != null && presenter.canResendInvite()) {
            Log.i(TAG, "onSendInvitation: notify callback");
        } else {
            if (invitationHelper != null) {
                invitationHelper.setComplete();
            }
            if (presenter != null) {
                presenter.resendInvitation(v);
            }
        }
    }

    /**
     * String concatenation turns the int into text, so 0 shows as "0". The null check covers calls
     * made before views are bound.
     */
    @Override
    public void setBadgeCount(int badgeCount) {
        if (badgeView != null) {
            badgeView.setText(badgeCount + "");
        }
    }

    /**
     * Board owners see the notification menu anchor only when the presenter is filtered. Everyone
     * else sees it unless the notification setting is hidden. The label comes from permissionLabel
     * applied to presenter.getMemberCount().
     */
    @Override
    public void updatePermissionView() {
        if (presenter.isBoardOwner()) {
            memberMenuAnchor.setVisibility(presenter.isFiltered() ? View.VISIBLE : View.GONE);
        } else {
            memberMenuAnchor.setVisibility(FeatureConfig.isChatNotificationsSettingHidden() ? View.GONE : View.VISIBLE);
        }
        permissionView.setText(permissionLabel(presenter.getMemberCount()));
    }

    /**
     * Marks the invitation helper complete, then passes the clicked view to
     * presenter.attachHeader.
     */
    @Override
    public void onSecondaryClick(@NonNull View v) {
        if (invitationHelper != null) {
            invitationHelper.setComplete();
        }
        if (presenter != null) {
            presenter.attachHeader(v);
        }
    }

    /**
     * Uses the same blocked check as onDeactivateClick, so the label matches the action a tap will
     * take.
     */
    @Override
    public void updateCreateButton(Board currentUser) {
        if (BoardMeetUtil.isConversationBlocked(currentUser)) {
            deactivateButton.setText(getString(StringRes.deactivate_label_alt));
        } else {
            deactivateButton.setText(getString(StringRes.deactivate_label));
        }
    }

    /**
     * Redraws the member and pending adapters from their own data; the members argument is not
     * read. The bot adapter is left as it is.
     */
    @Override
    public void refreshAdapters(List<? extends UserProfile> members) {
        if (memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        }
        if (pendingAdapter != null) {
            pendingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens ResendInviteFragment in a stack activity through inviteResultLauncher, so its result
     * comes back to onInviteResult. This bundle uses the "UserBinderVO" key, not "user_binder".
     */
    @Override
    public void openBinderDetails(View v) {
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        UiUtils.launchStackActivity(getActivity(), inviteResultLauncher,
                MXStackActivity.class, ResendInviteFragment.class.getName(),
                bundle);
    }

    @Override
    public void onReload() {
        if (listener != null) {
            listener.onReloadRequested();
        }
    }

    /**
     * The archive button, which opens the duplicate flow, follows canDuplicate. updateEmptyState
     * then recomputes the container.
     */
    @Override
    public void updateInviteVisibility() {
        if (presenter.canDuplicate()) {
            archiveButton.setVisibility(View.VISIBLE);
        } else {
            archiveButton.setVisibility(View.GONE);
        }
        updateEmptyState();
    }


    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_chat_members, container, false);
    }

    /**
     * Any one condition hides the rename button: a locked title, a blocked or restricted rename,
     * the presenter refusing, the rename feature being off, or canInviteUsers.
     */
    @Override
    public void updateHeader() {
        boolean canInviteUsers = MepClientInternal.canInviteUsers();
        Log.d(TAG, "updateAbstractView: isFreemium={}", canInviteUsers);

        if (presenter.isTitleLocked() || presenter.isRenameBlocked() || binder.isRenameRestricted()
                || !presenter.canRename() || !FeatureConfig.isRenameChatEnabled()
                || canInviteUsers) {
            menuButton.setVisibility(View.GONE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
        }

        titleView.setText(presenter.getTitle());
        // Exactly one cover pair is shown: 2 and 4 for secondary covers, owned meet channels and
        // relation-supported binders; 1 and 3 for the rest. Each gets a fresh Board that carries
        // only the board id.
        if (binder.usesSecondaryCover() || BoardMeetUtil.isOwnedMeetChannel(binder) || UserRelationManager.isRelationSupported(binder)) {
            coverView2.setVisibility(View.VISIBLE);
            coverView4.setVisibility(View.VISIBLE);
            final Board board = new Board();
            board.setBoardId(binder.getBoardId());
            CoverImageHelper.setChatCoverAuto(coverView2, board);
            CoverImageHelper.setChatCoverAuto(coverView4, board);
            coverView1.setVisibility(View.GONE);
            coverView3.setVisibility(View.GONE);
        } else {
            coverView1.setVisibility(View.VISIBLE);
            coverView3.setVisibility(View.VISIBLE);
            final Board board = new Board();
            board.setBoardId(binder.getBoardId());
            CoverImageHelper.setChatCoverAuto(coverView1, board);
            CoverImageHelper.setChatCoverAuto(coverView3, board);
            coverView2.setVisibility(View.GONE);
            coverView4.setVisibility(View.GONE);
        }

        // The share view requires edit rights and is never shown for board type 100. The info text
        // is shown only to non-owners.
        shareView.setVisibility((SessionDisplayUtil.canEditItem(binder) && !binder.isBoardType100())
                ? View.VISIBLE : View.GONE);
        infoView.setVisibility(!presenter.isBoardOwner() ? View.VISIBLE : View.GONE);

        String desc = getString(SessionDisplayUtil.canEditItem(binder) ? StringRes.info_editable
                : StringRes.info_readonly);
        // For board type 100, the info view's width is set to 0 so its parent layout sizes it. The
        // text becomes the conversation description when canInviteUsers is true, a default
        // subtitle while loading, and otherwise a subtitle naming the owner.
        if (binder.isBoardType100()) {
            ViewGroup.LayoutParams layoutParams = infoView.getLayoutParams();
            layoutParams.width = 0;
            infoView.setLayoutParams(layoutParams);
            desc = MepClientInternal.canInviteUsers() ? currentUser.getDescription() :
                    presenter.isLoading()
                            ? getString(StringRes.subtitle_default)
                            : getString(StringRes.subtitle_with_arg, presenter.getOwnerName());
        }
        infoView.setText(desc);
        // Recomputing the add button here keeps it in step with header updates.
        updateAddMemberView();
    }

    /**
     * Writes "archive_tag" so onArchiveToggle stops showing its explanation. The label and
     * snackbar follow the binder's current isArchive value.
     */
    @Override
    public void onArchiveSuccess() {
        if (binder != null) {
            SharedPrefsUtil.putValue(requireActivity(), "archive_tag", Boolean.TRUE);
            archiveToggleButton.setText(binder.isArchive() ? StringRes.unarchive : StringRes.archive);
            SnackbarUtils.showStringRes(getView(), binder.isArchive() ? StringRes.archived_notice :
                    StringRes.unarchived_notice, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showErrorToast() {
        UiUtils.showLongToastRes(getContext(), StringRes.error_message);
    }

    /**
     * The delete row is shown only when the presenter reports compact mode.
     */
    @Override
    public void updateWelcomeVisibility() {
        deleteView.setVisibility(presenter.isCompact() ? View.VISIBLE : View.GONE);
    }

    /**
     * The order matters: the binder must be unwrapped before the presenter, the adapters and
     * currentUser use it, and currentUser must exist before it keys the view model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionManager = SessionManager.getInstance().getMessageManager();
        connectionManager.addListener(chatChangeListener);
        IntentFilter filter = new IntentFilter("action_back_to_chat_stream");
        // The receiver is registered for the fragment's whole lifetime, not just while its view
        // exists, and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cacheClearReceiver, filter);
        if (getArguments() != null) {
            // An object of any other type leaves binder null, and the board-id read below then
            // fails, so callers must pass a wrapped UserBinderVO.
            Object obj = Parcels.unwrap(getArguments().getParcelable("user_binder"));
            if (obj instanceof UserBinderVO) {
                binder = ((UserBinderVO) obj).toUserBinder();
            }
        }
        presenter = new ConversationSettingsPresenter();
        presenter.setBinder(binder);
        // All three adapters share the same binder instance.
        memberAdapter = new MemberAdapter(getContext(), binder);
        pendingAdapter = new MemberAdapter(getContext(), binder);
        botAdapter = new MemberAdapter(getContext(), binder);
        toolbarColor = getResources().getColor(ColorResources.toolbar_color);
        currentUser = new Board();
        currentUser.setBoardId(binder.getBoardId());
        // Scoped to the activity, so the model can outlive this fragment. The factory is seeded
        // with ChatFeedViewModel.getInstance(currentUser), and retain() is called on the instance
        // returned.
        ChatViewModelFactory factory = new ChatViewModelFactory(ChatFeedViewModel.getInstance(currentUser));
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatFeedViewModel.class);
        chatViewModel.retain();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initialize action bar
        final AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(IdRes.toolbar);
            toolbar.setTitle(null);
            // The layout's toolbar becomes the support action bar with its title cleared.
            // Home-as-up is disabled because the header has its own back button.
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                this.setHasOptionsMenu(true);  //显示Menu菜单
            }
        }

        coverView1 = view.findViewById(IdRes.cover1);
        coverView2 = view.findViewById(IdRes.cover2);
        coverView3 = view.findViewById(IdRes.cover3);
        coverView4 = view.findViewById(IdRes.cover4);
        appBar = view.findViewById(IdRes.app_bar);
        appBar.addOnOffsetChangedListener(this);
        backButton = view.findViewById(IdRes.back_button);
        menuButton = view.findViewById(IdRes.rename_button);
        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        overlayView1 = view.findViewById(IdRes.overlay1);
        overlayView2 = view.findViewById(IdRes.overlay2);
        overlayView3 = view.findViewById(IdRes.overlay3);

        titleView = view.findViewById(IdRes.title);
        shareView = view.findViewById(IdRes.share);
        infoView = view.findViewById(IdRes.info);
        memberMenuAnchor = view.findViewById(IdRes.permission_menu);
        // This is only the starting state; updatePermissionView may change it after the presenter
        // attaches.
        memberMenuAnchor.setVisibility(FeatureConfig.isChatNotificationsSettingHidden() ? View.GONE : View.VISIBLE);
        gestureDetector = new GestureDetector(memberMenuAnchor.getContext(), contextGestureListener);
        memberMenuAnchor.setOnTouchListener(touchListener);
        // Registration is what makes Android call onCreateContextMenu with this anchor when the
        // gesture detector opens the menu.
        registerForContextMenu(memberMenuAnchor);
        badgeView = view.findViewById(IdRes.badge);
        view.findViewById(IdRes.feed_entry).setVisibility(
                presenter.isFeedEntryVisible() ? View.VISIBLE : View.GONE);

        // Opens the binder feed with the board id. The "extra_arg_is_from_timeline" flag is
        // forwarded from this fragment's arguments and defaults to false.
        view.findViewById(IdRes.feed_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("binderId", binder.getBoardId());
                if (getArguments() != null) {
                    bundle.putBoolean("extra_arg_is_from_timeline", getArguments().
                            getBoolean("extra_arg_is_from_timeline", false));
                }
                UiUtils.startStackActivityWithName(getActivity(), Navigator.createOptions(8),
                        BinderFeedFragment.class.getName(), bundle,
                        BinderFeedFragment.class.getSimpleName());
            }
        });

        permissionView = view.findViewById(IdRes.permission_label);

        searchView = view.findViewById(IdRes.search);
        // When searching is allowed, tapping this view goes to onTitleEditClick.
        if (presenter.canSearch()) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setOnClickListener(this::onTitleEditClick);
        } else {
            searchView.setVisibility(View.GONE);
        }

        memberCountView = view.findViewById(IdRes.member_count);
        membersFooterView = view.findViewById(IdRes.members_footer);
        memberList = view.findViewById(IdRes.member_list);
        // Nested scrolling is disabled so the lists scroll with the outer NestedScrollView instead
        // of independently.
        memberList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        memberList.setNestedScrollingEnabled(false);
        memberList.setAdapter(memberAdapter);

        pendingCountView = view.findViewById(IdRes.pending_count);
        pendingList = view.findViewById(IdRes.pending_list);
        pendingList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        pendingList.setNestedScrollingEnabled(false);
        pendingList.setAdapter(pendingAdapter);

        // A tap on your own row opens your team profile. Other rows open a profile only when the
        // member is enabled and not hidden, the member-profile flag is on, and the fragment is
        // attached.
        memberAdapter.setListener(new MemberAdapter.MemberClickListener() {

            @Override
            public void onMemberClick(GroupMembership gm) {
                if (gm.isSelf()) {
                    startActivity(TeamProfileDetailsActivity.createIntent(getActivity(), gm.getTally(), currentUser, true));
                } else {
                    if (gm.isDisabled() || gm.isProfileHidden()) {
                        return;
                    }
                    if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.MEMBER_PROFILE)) {
                        return;
                    }
                    // In an inbox conversation, taps on available members are ignored.
                    boolean disableClick = binder != null && binder.isInbox() && gm.isAvailable();
                    if (disableClick) {
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    Intent intent = ProfileDetailsActivity.newIntentWithBinder(
                            activity,
                            gm,
                            currentUser,
                            true,
                            true);
                    startActivity(intent);
                }
            }

            // Long presses are ignored until the presenter has loaded the conversation. The menu
            // is built by MemberMenus for a non-pending member, and an empty menu is not shown.
            @Override
            public void onMemberLongClick(View anchor, GroupMembership gm) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if (!presenter.isLoaded()) {
                    return;
                }

                PopupMenu popup = new PopupMenu(activity, anchor);
                Board board = presenter.getConversation();
                MemberMenus.populateMenu(popup.getMenu(), gm, board.getSelfBoardUser(), board, false);
                if (popup.getMenu().size() == 0) {
                    return;
                }

                popup.setOnMenuItemClickListener(item -> handleMenuItem(gm, item));
                popup.show();
            }

            // Item ids 1 to 4 map to the promote handler, member chat via the host, the
            // role-change handler and removal. Every item, handled or not, is reported as
            // consumed.
            private boolean handleMenuItem(GroupMembership gm, MenuItem menuItem) {
                if (menuItem.getItemId() == 1) {
                    onMemberPromote(gm);
                } else if (menuItem.getItemId() == 4) {
                    onMemberRemoveRequest(gm);
                } else if (menuItem.getItemId() == 3) {
                    onMemberMenuBlock(gm);
                } else if (menuItem.getItemId() == 2) {
                    if (listener != null) {
                        listener.onMemberChat(gm);
                    }
                }
                return true;
            }
        });

        // Mirrors the member-list handlers with two differences: taps skip the inbox availability
        // check, and the menu is built for a pending member.
        pendingAdapter.setListener(new MemberAdapter.MemberClickListener() {

            @Override
            public void onMemberClick(GroupMembership gm) {
                if (gm.isSelf()) {
                    startActivity(TeamProfileDetailsActivity
                            .createIntent(getActivity(), gm.getTally(), currentUser, true));
                } else {
                    if (gm.isDisabled() || gm.isProfileHidden()) {
                        return;
                    }
                    if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.MEMBER_PROFILE)) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = ProfileDetailsActivity.newIntentWithBinder(
                            activity,
                            gm,
                            currentUser,
                            true,
                            true);
                    startActivity(intent);
                }
            }

            @Override
            public void onMemberLongClick(View anchor, GroupMembership gm) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if (!presenter.isLoaded()) {
                    return;
                }

                PopupMenu popup = new PopupMenu(activity, anchor);
                Board board = presenter.getConversation();
                MemberMenus.populateMenu(popup.getMenu(), gm, board.getSelfBoardUser(), board, true);
                if (popup.getMenu().size() == 0) {
                    return;
                }

                popup.setOnMenuItemClickListener(item -> handleMenuItem(gm, item));
                popup.show();
            }

            private boolean handleMenuItem(GroupMembership gm, MenuItem menuItem) {
                if (menuItem.getItemId() == 1) {
                    onMemberPromote(gm);
                } else if (menuItem.getItemId() == 4) {
                    onMemberRemoveRequest(gm);
                } else if (menuItem.getItemId() == 3) {
                    onMemberMenuBlock(gm);
                } else if (menuItem.getItemId() == 2) {
                    if (listener != null) {
                        listener.onMemberChat(gm);
                    }
                }
                return true;
            }
        });

        // The "more" container appears when more than five members exist. membersView opens the
        // full member list, and moreMembersView opens the full pending list.
        moreContainer = view.findViewById(IdRes.more_container);
        membersView = view.findViewById(IdRes.members);
        membersView.setOnClickListener(this::onMembersClick);

        moreMembersView = view.findViewById(IdRes.more_members);
        moreMembersView.setOnClickListener(this::onPendingClick);

        memberSectionView = view.findViewById(IdRes.member_section);
        deleteView = view.findViewById(IdRes.delete);

        view.findViewById(IdRes.share_link).setOnClickListener(this::onShareLinkClick);

        addFab = view.findViewById(IdRes.add_fab);
        addFab.setOnClickListener(this::onAddMemberClick);
        hintView = view.findViewById(IdRes.hint);

        inviteButton = view.findViewById(IdRes.invite_button);
        inviteButton.setOnClickListener(this::onInviteActionClick);

        shareButton = view.findViewById(IdRes.share_button);
        shareButton.setOnClickListener(this::onShareLinkClick);
        deleteView.setOnClickListener(this::onDeleteClick);

        deactivateButton = view.findViewById(IdRes.deactivate_button);
        // Visible only to owners, and only when canInviteUsers is true.
        deactivateButton.setVisibility(MepClientInternal.canInviteUsers() && binder.isOwner() ? View.VISIBLE : View.GONE);
        deactivateButton.setOnClickListener(this::onDeactivateClickView);

        Button btnSupport = view.findViewById(IdRes.support_button);
        btnSupport.setOnClickListener(this::onSupportClick);
        // Shown only when the support flag is on; otherwise the layout's own visibility stays.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.SUPPORT)) {
            btnSupport.setVisibility(View.VISIBLE);
        }
        scrollView = view.findViewById(IdRes.scroll_view);

        // Remembers the scroll offset when the keyboard opens and scrolls back smoothly when it
        // closes. onDestroyView detaches it.
        keyboardHelper = SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardEventListener() {
            @Override
            public void onKeyboardShow2(int height) {
                savedScrollY = scrollView.getScrollY();
            }

            @Override
            public void onKeyboardHide2(int height) {
                scrollView.smoothScrollTo(0, savedScrollY);
            }
        });

        // Init invitation status
        pendingUserView = view.findViewById(IdRes.pending_user);
        // Binds the invitation panel to the chat view model and the binder's social type, with
        // this fragment as the listener for its primary and secondary buttons. The panel stays
        // hidden until updateRelationPending shows it.
        invitationHelper = new ActionStatusController();
        invitationHelper.bind(getActivity(), chatViewModel, pendingUserView, binder.getSocialType(), this);
        pendingUserView.setVisibility(View.GONE);

        actionButtonsContainer = view.findViewById(IdRes.action_buttons);
        // Hidden until updateEmptyState finds both a visible action and a visible list section.
        actionButtonsContainer.setVisibility(View.GONE);
        archiveButton = view.findViewById(IdRes.archive_button);
        archiveButton.setOnClickListener(this::onDuplicateClick);

        archiveToggleButton = view.findViewById(IdRes.archive_toggle);
        view.findViewById(IdRes.archive_question).setOnClickListener(this::onArchiveClick);
        // Hidden when canInviteUsers is true. Otherwise it is shown when the user lacks unlimited
        // retention or the binder is neither an inbox nor sr. In the remaining case the layout's
        // default visibility applies.
        if (MepClientInternal.canInviteUsers()) {
            archiveToggleButton.setVisibility(View.GONE);
        } else if (!MyProfileInteractorImpl.getInstance().getConfig().hasUnlimitedRetention()
                || !(binder.isInbox() || binder.isSr())) {
            archiveToggleButton.setVisibility(View.VISIBLE);
            updateArchiveButton(binder.isArchive(), binder.isAutoArchive());
        }

        botCountView = view.findViewById(IdRes.bot_count);
        botSectionView = view.findViewById(IdRes.bot_section);
        botList = view.findViewById(IdRes.bot_list);
        botList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        botList.setNestedScrollingEnabled(false);
        botList.setAdapter(botAdapter);

        // Attaching last means that any view callback the presenter makes right away finds every
        // widget bound.
        presenter.attachView(this);
    }

    /**
     * Both hidden-state changes and user-visibility hints are forwarded to the presenter, so it
     * knows whether the screen is on display.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        presenter.setVisible(!hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.setVisible(true);
    }

    /**
     * A null members list leaves the screen unchanged; a null pending list is treated as empty.
     */
    @Override
    public void showMembers(List<GroupMembership> members, int count, List<GroupMembership> pending, int pendingCount) {
        if (members == null) {
            return;
        }
        boolean canInviteUsers = MepClientInternal.canInviteUsers();
        Log.d(TAG, "updateMemberView: isFreemium={}", canInviteUsers);

        this.members.clear();
        this.members.addAll(members);
        pendingMembers.clear();
        if (pending != null) {
            pendingMembers.addAll(pending);
        }
        // The count text uses the count parameter, not the list size, so it can exceed the rows
        // displayed.
        memberCountView.setText(ApplicationDelegate.getQuantityString2(binder.isBoardType100() ? PluralRes.members_count_alt : PluralRes.members_count, count, count));

        // Shows at most five rows. With eight members, for example, rows 0 to 4 are displayed and
        // the "more" container appears.
        if (members.size() > 5) {
            memberAdapter.setMembers(members.subList(0, 5));
            moreContainer.setVisibility(View.VISIBLE);
        } else {
            memberAdapter.setMembers(members);
            moreContainer.setVisibility(View.GONE);
        }

        if (canInviteUsers) {
            memberCountView.setVisibility(View.GONE);
        }

        updateAddMemberView();

        // The pending section needs canInviteUsers to be false and at least one pending member. It
        // is capped at five rows, just like the member list.
        if (!canInviteUsers && pending != null && !pending.isEmpty()) {
            pendingCountView.setVisibility(View.VISIBLE);
            memberSectionView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            pendingCountView.setText(ApplicationDelegate.getQuantityString2(binder.isBoardType100() ? PluralRes.pending_count_alt : PluralRes.pending_count, pendingCount, pendingCount));

            if (pending.size() > 5) {
                pendingAdapter.setMembers(pending.subList(0, 5));
                moreMembersView.setVisibility(View.VISIBLE);
            } else {
                pendingAdapter.setMembers(pending);
                moreMembersView.setVisibility(View.GONE);
            }
        } else {
            pendingCountView.setVisibility(View.GONE);
            memberSectionView.setVisibility(View.GONE);
            moreMembersView.setVisibility(View.GONE);
        }
        // The hint is hidden on both paths.
        hintView.setVisibility(View.GONE);

        if (canInviteUsers) {
            membersFooterView.setVisibility(View.GONE);
        }
        updateEmptyState();

        // Posted so the refresh runs after this call returns, when both adapters already hold
        // their new rows.
        memberList.post(this::refreshMemberLists);
    }

    /**
     * Unlike members, bots are not capped. The section shows only when canInviteUsers is false and
     * the list is non-empty.
     */
    @Override
    public void showBots(List<GroupMembership> bots, int count) {
        boolean canInviteUsers = MepClientInternal.canInviteUsers();
        Log.d(TAG, "updateBotsView: isFreemium={}", canInviteUsers);

        if (!canInviteUsers && bots != null && !bots.isEmpty()) {
            botCountView.setVisibility(View.VISIBLE);
            botSectionView.setVisibility(View.VISIBLE);
            botCountView.setText(ApplicationDelegate.getQuantityString2(PluralRes.bots_count, count, count));
            botAdapter.setMembers(bots);
        } else {
            botCountView.setVisibility(View.GONE);
            botSectionView.setVisibility(View.GONE);
        }
        updateEmptyState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        presenter.setVisible(isVisibleToUser);
    }

    /**
     * Uses the same progress rule as onInviteResult: invited gives 200, otherwise 0.
     */
    @Override
    public void onBinderUpdated(@NonNull UserBinder binder, boolean invited) {
        if (invitationHelper != null) {
            invitationHelper.setProgress(invited ? 200 : 0);
            invitationHelper.refresh();
        }
    }

    /**
     * The loading state is stored as the chat view model's flag, provided the model exists.
     */
    @Override
    public void setLoading(boolean loading) {
        if (chatViewModel != null) {
            chatViewModel.setFlag(loading);
        }
    }

    /**
     * Only the view is detached here. The presenter lives on until onDestroy, so the view can be
     * recreated and attached again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Deregister listener
        keyboardHelper.detach();
        presenter.detachView();
    }

    /**
     * Everything acquired in onCreate is released before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        if (connectionManager != null) {
            connectionManager.removeListener(chatChangeListener);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cacheClearReceiver);
        super.onDestroy();
    }

    /**
     * Handles only the back and rename buttons; any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.back_button) { // Back
            if (listener != null) {
                listener.onBackClick();
            }
        } else if (v.getId() == IdRes.rename_button) { // Rename
            showRenameDialog();
        }
    }

    /**
     * The ids 100, 200 and 300 are the ones menuIdToAction expects. The labels match
     * permissionLabel, including the multi-select wording for level 10.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == memberMenuAnchor) {
            menu.add(Menu.NONE, 100, Menu.NONE, StringRes.permission_default);
            if (presenter.isMultiSelect()) {
                menu.add(Menu.NONE, 200, Menu.NONE, StringRes.permission_level10_alt);
            } else {
                menu.add(Menu.NONE, 200, Menu.NONE, StringRes.permission_level10);
            }
            menu.add(Menu.NONE, 300, Menu.NONE, StringRes.permission_level20);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * For example, item 200 maps to 10, so the item is checked and the presenter gets
     * updateNotificationLevel(10). Unknown ids go straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int action = menuIdToAction(item.getItemId());
        if (action != -1) {
            item.setChecked(true);
            presenter.updateNotificationLevel(action);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Registered in onCreate for "action_back_to_chat_stream". On receipt it finishes the hosting
     * activity.
     */
    BroadcastReceiver cacheClearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_back_to_chat_stream".equals(intent.getAction())) {
                getActivity().finish();
            }
        }
    };

    /**
     * May be null. Every call site checks the host before calling it.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks the hosting screen implements for navigation, member actions, limits and reload
     * requests.
     */
    public interface Listener {
        void onBackClick();

        void onMemberRoleChange(@NonNull GroupMembership member);

        void onShowMembers(@NonNull UserBinder binder, @NonNull List<GroupMembership> members, boolean isPending);

        void onMembersSelected(List<GroupMembership> members);

        void onTitleChanged(String title);

        void onMemberChat(@NonNull GroupMembership member);

        void onLimitReached();

        void onReloadRequested();
    }
}
