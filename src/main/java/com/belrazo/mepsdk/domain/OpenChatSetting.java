/*
 * Opens a chat's settings screen and hosts all of its sub-screens in one activity.
 * OpenChatSetting.execute turns a UserBinder into an intent for ChatSettingActivity, which carries
 * the chat as a parcel-wrapped UserBinderVO. onCreate rebuilds the chat and a Board holding its
 * board id, then adds ChatMembersFragment as the first back-stack entry. Fragment listener
 * callbacks add further screens into the same container, and the back-stack listener shows the top
 * base screen and hides the one below it. Invites go through a lazily created ApiClient; role
 * reassignment goes through an activity-result launcher and ReassignListener, which share
 * binderObject and selectedMember with the activity.
 */
package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.Callback;
import com.belrazo.util.Log;

import app.ui.base.BaseFragmentHostActivity;
import app.chat.item.ContactInfo;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.conversation.AddMembersFragment;
import app.conversation.AttachmentPicker;
import app.conversation.ChatMembersFragment;
import app.conversation.ContactDetailFragment;
import app.conversation.ConversationSettingsFragment;
import app.conversation.ResendInvitationFragment;
import app.chat.AsyncHandler;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import util.StringUtils;
import app.model.Board;
import app.model.Group;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import org.parceler.Parcels;
import query.BinderQuery;
import app.res.AnimRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util2.StringUtil;
import app.util4.BoardMeetUtil;
import app.util4.UserCapUtil;
import app.util4.BinderActionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenChatSetting extends AsyncHandler<UserBinder, Callback<Void>> {
    /**
     * Used both to build the intent and to start it; when it is the Application, createIntent adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Sent as the extra_is_from_timeline extra, which onCreate passes on to ChatMembersFragment
     * under a different key.
     */
    private boolean fromTimeline;

    public OpenChatSetting(Context context, Callback<Void> callback, boolean fromTimeline) {
        super(callback);
        this.context = context;
        this.fromTimeline = fromTimeline;
    }

    /**
     * Starts the settings screen from the context given at construction. The chat travels as a
     * parcel-wrapped UserBinderVO, which the activity unwraps in onCreate.
     */
    @Override
    public void execute(UserBinder chat) {
        // show the conversation settings screen
        Intent intent = ChatSettingActivity.createIntent(context, chat, fromTimeline);
        context.startActivity(intent);
    }

    /**
     * Hosts every settings sub-screen in the single container IdRes.chatSettingContainer. Each
     * screen is added, not replaced, with addToBackStack, so earlier screens stay attached and the
     * back-stack listener decides which one is visible. It also receives picked contacts from
     * AddMembersFragment through PickerCallback.
     */
    public static class ChatSettingActivity extends BaseFragmentHostActivity
            implements AttachmentPicker.PickerCallback {

        /**
         * Tags identify fragments in the container. The first four mark the base screens that
         * isNotBaseFragment keeps; memberDetailFragmentTag is not in that set.
         */
        private static final String settingsFragmentTag =
                ChatMembersFragment.class.getSimpleName();
        private static final String inviteFragmentTag = AddMembersFragment.class.getSimpleName();
        private static final String selectedMembersFragmentTag =
                ConversationSettingsFragment.class.getSimpleName();
        private static final String emailFragmentTag =
                ContactDetailFragment.class.getSimpleName();
        private static final String memberDetailFragmentTag =
                ResendInvitationFragment.class.getSimpleName();

        /**
         * Rebuilt from the chat extra in onCreate; stays null when the extra is missing or does
         * not unwrap to a UserBinderVO.
         */
        private UserBinder binder;
        /**
         * Package-private so ReassignListener can build its ApiClient for this board; it holds
         * only the board id copied from binder.
         */
        Board binderObject;
        /**
         * Member whose role is being reassigned. startReassign sets it, onReassignResult and
         * ReassignListener read it, and ReassignCompleteListener clears it on success, which makes
         * later launcher results return early.
         */
        GroupMembership selectedMember;

        /**
         * Created on the first contact pick and disconnected in onDestroy; inviteMembers does
         * nothing while it is null.
         */
        private ApiClient inviteController;

        private AttachmentPicker inviteFragment;
        /**
         * Set only when onCreate adds the first screen; on a restored activity it stays null, and
         * the restored fragment gets the listener instead.
         */
        private ChatMembersFragment settingsFragment;

        /*
         * Callback for the chat members screen
         */
        private final ChatMembersFragment.Listener settingsListener =
                new ChatMembersFragment.Listener() {
                    // Opens the member detail screen, with the chat and member copied into VOs
                    // under the keys UserBinderVO and BinderMemberVO. Its tag is not a base tag,
                    // so the back-stack listener does not hide the screen beneath it.
                    public void onMemberChat(GroupMembership member) {
                        // goto member detail
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(binder);
                        BinderMemberVO binderMemberVO = new BinderMemberVO();
                        binderMemberVO.copyFrom(member);

                        Bundle args = new Bundle();
                        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        args.putParcelable("BinderMemberVO", Parcels.wrap(binderMemberVO));
                        ResendInvitationFragment fragment = new ResendInvitationFragment();
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager
                                .beginTransaction()
                                .add(IdRes.chatSettingContainer, fragment, memberDetailFragmentTag)
                                .addToBackStack(null)
                                .commit();
                    }

                    // Opens the member list in ConversationSettingsFragment; its member actions
                    // are routed to memberPickerListener.
                    public void onShowMembers(
                            UserBinder chat,
                            List<GroupMembership> members,
                            boolean membershipEditable) {
                        ConversationSettingsFragment fragment =
                                ConversationSettingsFragment.newInstance(
                                        chat, members, membershipEditable);
                        fragment.setMemberListener(memberPickerListener);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager
                                .beginTransaction()
                                .add(IdRes.chatSettingContainer, fragment, selectedMembersFragmentTag)
                                .addToBackStack(null)
                                .commit();
                    }

                    // Adds ContactDetailFragment with the given text under the email key. The same
                    // enter and exit animations are used for both the push and the pop.
                    public void onTitleChanged(String title) {
                        ContactDetailFragment fragment = new ContactDetailFragment();
                        Bundle args = new Bundle();
                        args.putString("email", title);
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager
                                .beginTransaction()
                                .setCustomAnimations(
                                        AnimRes.enterAnim,
                                        AnimRes.exitAnim,
                                        AnimRes.enterAnim,
                                        AnimRes.exitAnim)
                                .add(IdRes.chatSettingContainer, fragment, emailFragmentTag)
                                .addToBackStack(null)
                                .commit();
                    }

                    // Routes through this activity's onBackPressed, so the back-stack count
                    // decides between popping a screen and finishing.
                    public void onBackClick() {
                        ChatSettingActivity.this.onBackPressed();
                    }

                    @Override
                    public void onMemberRoleChange(GroupMembership member) {
                        startReassign(member);
                    }

                    @Override
                    public void onMembersSelected(List<GroupMembership> selectedContacts) {
                        showInviteFragment(selectedContacts);
                    }

                    @Override
                    public void onLimitReached() {
                        showFeatureUnavailableDialog();
                    }

                    // Closes the whole settings screen instead of refreshing it in place.
                    @Override
                    public void onReloadRequested() {
                        finish();
                    }
                };

        /*
         * callback for conversation settings screen
         */
        private final ConversationSettingsFragment.MemberListener memberPickerListener =
                new ConversationSettingsFragment.MemberListener() {
                    @Override
                    public void onMemberAction(GroupMembership member) {
                        startReassign(member);
                    }

                    public void onInviteMembers(List<GroupMembership> selectedContacts) {
                        showInviteFragment(selectedContacts);
                    }
                };

        /**
         * Runs after each back-stack change. It keeps the fragments whose tags are base tags,
         * finishes the activity when none are left, and otherwise shows the last one and hides the
         * one before it. Example: with ChatMembersFragment and then AddMembersFragment attached,
         * the invite screen is shown and the members screen hidden; after a pop, only the members
         * screen remains and it is shown.
         */
        private final FragmentManager.OnBackStackChangedListener backStackListener3 =
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // Copied so the loop can remove entries; the list returned by
                        // getFragments() is never edited.
                        List<Fragment> fragments =
                                new ArrayList<Fragment>(fragmentManager.getFragments());
                        // Keep only the base fragments
                        for (Iterator<Fragment> iter = fragments.iterator(); iter.hasNext(); ) {
                            Fragment fragment = iter.next();
                            if (isNotBaseFragment(fragment.getTag())) {
                                iter.remove();
                            }
                        }
                        int count = fragments.size();
                        // No base screen is left, so there is nothing to show.
                        if (count == 0) {
                            finish();
                        } else {
                            // Taken as the top screen, relying on getFragments() keeping the order
                            // in which fragments were added.
                            Fragment current = fragments.get(count - 1);
                            if (count > 1) {
                                fragmentManager.beginTransaction().show(current).hide(fragments.get(count - 2)).commit();
                            } else {
                                fragmentManager.beginTransaction().show(current).commit();
                            }
                        }
                    }
                };

        /**
         * Puts each picked contact into exactly one list. A UserProfile with a non-empty user id
         * goes to userIds; otherwise a Group with a non-empty group id goes to groupIds; otherwise
         * a non-empty email2 goes to emails. A contact that matches none of these is dropped.
         * socialIds is attached but never filled here. Example: a UserProfile with an empty user
         * id but with email2 set ends up in emails.
         */
        private BinderQuery buildInviteSelection(List<ContactInfo> selections) {
            BinderQuery info = new BinderQuery();
            List<String> emails = new ArrayList<String>();
            List<String> userIds = new ArrayList<>();
            List<String> groupIds = new ArrayList<>();
            List<String> socialIds = new ArrayList<>();
            info.setEmails(emails);
            info.setUserIds(userIds);
            info.setGroupIds(groupIds);
            info.setSocialIds(socialIds);

            for (ContactInfo contact : selections) {
                Object contactObject = contact.getValue();
                UserProfile profile = null;
                Group group = null;
                if (contactObject instanceof UserProfile
                        && !StringUtil.isEmpty(((UserProfile) contactObject).getUserId())) {
                    profile = (UserProfile) contactObject;
                    userIds.add(profile.getUserId());
                    continue;
                }
                if (contactObject instanceof Group
                        && !StringUtil.isEmpty(((Group) contactObject).getGroupId())) {
                    group = (Group) contactObject;
                    groupIds.add(group.getGroupId());
                    continue;
                }
                if (!StringUtils.isEmpty(contact.getEmail2())) {
                    emails.add(contact.getEmail2());
                }
            }
            return info;
        }

        /*
         * Returns true if the fragment is not one of the permanent
         * fragments.
         */
        private static boolean isNotBaseFragment(String fragmentTag) {
            // A null tag fails every equals check, so it counts as non-base, as does the member
            // detail tag.
            if (settingsFragmentTag.equals(fragmentTag)) {
                return false;
            }
            if (inviteFragmentTag.equals(fragmentTag)) {
                return false;
            }
            if (selectedMembersFragmentTag.equals(fragmentTag)) {
                return false;
            }
            if (emailFragmentTag.equals(fragmentTag)) {
                return false;
            }
            return true;
        }

        /*
         * This method creates an intent, adds extras to it, and returns it.
         */
        static Intent createIntent(Context context, UserBinder chat, boolean fromTimeline) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only for the Application.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(chat);
            // onCreate reads these back under the keys chat and extra_is_from_timeline.
            intent.putExtra("chat", Parcels.wrap(userBinderVO));
            intent.putExtra("extra_is_from_timeline", fromTimeline);
            return intent;
        }

        /**
         * Sends the built query through uploadBatch and turns the outcome into closing the invite
         * screen, a toast, or a logged failure.
         */
        private void inviteMembers(BinderQuery selection) {
            if (inviteController != null) {
                inviteController.uploadBatch(
                        selection,
                        200,
                        null,
                        false,
                        false,
                        new ResultListener<Void>() {
                            public void onError2(int errorCode, String message) {
                                Log.e(
                                        "ChatSettingActivity", "onError(), errorCode={}, message={}",
                                        errorCode, message);
                                // Error 120 also shows the upgrade dialog. Every error is then
                                // logged through onInviteFailed, and the screen stays open.
                                if (errorCode == 120) {
                                    UserCapUtil.showUpgradeDialog(
                                            ChatSettingActivity.this);
                                }
                                ChatSettingActivity.this.onInviteFailed(errorCode, message);
                            }

                            public void onSuccess(Void value) {
                                Log.d("ChatSettingActivity", "inviteMembers onCompleted");
                                // The owner capability check runs only when BoardMeetUtil asks for
                                // it. If fetching the capabilities fails, the invite still counts
                                // as succeeded.
                                if (inviteController != null && BoardMeetUtil.isOwnerDelegateSupported(binderObject)) {
                                    inviteController.getSettingsMap(
                                            new ResultListener<Map<String, Object>>() {
                                                @Override
                                                public void onError2(int i, String s) {
                                                    onInviteSucceeded();
                                                }

                                                @Override
                                                public void onSuccess(Map<String, Object> map) {
                                                    boolean hasBoardOwnerDelegate = false;
                                                    // A missing key leaves the flag false, which closes
                                                    // the screen just like a plain success.
                                                    if (map.containsKey(
                                                            "has_board_owner_delegate")) {
                                                        hasBoardOwnerDelegate =
                                                                (boolean)
                                                                        map.get(
                                                                                "has_board_owner_delegate");
                                                        Log.i(
                                                                "ChatSettingActivity",
                                                                "fetchOwnerCap: value={}",
                                                                hasBoardOwnerDelegate);
                                                    }
                                                    // With the flag set, only a toast is shown and the
                                                    // invite screen is not popped.
                                                    if (hasBoardOwnerDelegate) {
                                                        ChatSettingActivity.this
                                                                .showOwnerDelegateToast();
                                                    } else {
                                                        ChatSettingActivity.this
                                                                .onInviteSucceeded();
                                                    }
                                                }
                                            });
                                } else {
                                    ChatSettingActivity.this.onInviteSucceeded();
                                }
                            }
                        });
            }
        }

        /**
         * On the first pick it creates the controller, subscribes to its events and calls
         * fetchProfile for the chat. The invite is sent on the first onOnlineChanged event, using
         * the contacts captured from that first pick. Later picks reuse the existing controller
         * and send at once.
         */
        private void handleSelectedContacts(final List<ContactInfo> contacts) {
            if (inviteController == null) {
                // create a new service
                inviteController = new BinderActionsFactory();
                inviteController.setEventListener(
                        new ApiClient.FullListenerAdapter() {
                            // Keeps the invite from being sent again if the online state changes
                            // more than once.
                            private boolean invited;

                            @Override
                            public void onOnlineChanged(boolean online) {
                                if (invited) {
                                    return;
                                }
                                invited = true;
                                final BinderQuery selection = buildInviteSelection(contacts);
                                inviteMembers(selection);
                            }
                        });
                inviteController.fetchProfile(this.binder, null);
            } else {
                final BinderQuery selection = buildInviteSelection(contacts);
                inviteMembers(selection);
            }
        }

        /**
         * Shown when ChatMembersFragment reports onLimitReached; the activity itself is passed as
         * the OK button listener.
         */
        private void showFeatureUnavailableDialog() {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
            builder.setTitle(StringRes.featureUnavailableTitle);
            builder.setMessage(StringRes.featureUnavailableMessage);
            builder.setPositiveButton(StringRes.ok, this);
            super.showDialogFragment(builder.create(), "feature_unavailable_dlg");
        }

        /**
         * onBackPressed pops the invite screen, or finishes the activity when only one back-stack
         * entry remains.
         */
        private void onInviteSucceeded() {
            Log.i("ChatSettingActivity", "onInviteSentSuccess");
            this.onBackPressed();
        }

        private void showOwnerDelegateToast() {
            UiUtils.showLongToastRes(this, StringRes.ownerDelegateNotice);
        }

        private void onInviteFailed(int errorCode, String message) {
            Log.e(
                    "ChatSettingActivity",
                    "onInviteSentFailed: errorCode={}, message={}",
                    errorCode,
                    message);
        }

        /**
         * Registered during field initialisation, before the activity starts, as the activity
         * result API requires. The lambda forwards every result to onReassignResult.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher =
                registerForActivityResult(new StartActivityForResult(), result -> onReassignResult(result));

        /**
         * Records the member first, so the result handler and ReassignListener know whom the
         * result is for. It relies on binderObject, which onCreate sets only when a chat was
         * passed.
         */
        final void startReassign(GroupMembership member) {
            selectedMember = member;
            Intent data =
                    BinderActionUtil.createInviteIntent(
                            this, binderObject.getObjectId(), selectedMember);
            reassignLauncher.launch(data);
        }

        /**
         * Ignores results while no member is pending. Otherwise BinderActionUtil reads the result
         * for this board and reports it to a new ReassignListener.
         */
        private void onReassignResult(ActivityResult result) {
            Log.d("ChatSettingActivity", "mReassignActionLauncher result={}", result);
            if (selectedMember == null) {
                return;
            }
            BinderActionUtil.handleInviteResult(
                    result, binderObject.getObjectId(), new ReassignListener(this));
        }

        /**
         * Public no-argument constructor, which the platform uses to instantiate the activity.
         */
        public ChatSettingActivity() {}

        /**
         * Checks the user count against the board limit before inviting; a limit of 0 means no
         * limit. Example: a limit of 50 with 60 users shows the limit dialog and invites no one,
         * while a limit of 0 lets any count through to handleSelectedContacts.
         */
        @Override
        public void onAttachmentsPicked(List<ContactInfo> selection, List<Object> contents, int maxUsersCount, Bundle args) {
            // Check the board member limit
            long boardUsersMax = UserCapUtil.getBoardUsersMax();
            if (maxUsersCount > boardUsersMax && boardUsersMax != 0) {
                UserCapUtil.showBoardUsersLimitDialog(
                        this,
                        maxUsersCount,
                        boardUsersMax,
                        0);
                return;
            }
            handleSelectedContacts(selection);
        }

        /**
         * The base ChatMembersFragment is itself a back-stack entry. So with one entry or fewer
         * the activity finishes instead of popping to an empty container. Example: the members
         * screen plus the invite screen make 2 entries, so back pops the invite screen.
         */
        @Override
        public void onBackPressed() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount <= 1) {
                finish();
            } else {
                fragmentManager.popBackStack();
            }
        }

        /**
         * Rebuilds the chat from the intent and prepares the fragment arguments. It then either
         * adds the first screen or, after recreation, reattaches listeners to the fragments the
         * FragmentManager restored.
         */
        @Override
        protected void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            super.setContentView(LayoutRes.activityChatSetting);

            Parcelable chatExtra = null;
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Removing before adding keeps the back-stack listener registered only once.
            fragmentManager.removeOnBackStackChangedListener(backStackListener3);
            fragmentManager.addOnBackStackChangedListener(backStackListener3);
            if (getIntent() != null) {
                chatExtra = getIntent().getParcelableExtra("chat");
            }

            Bundle args = new Bundle();
            if (chatExtra != null) {
                // ChatMembersFragment reads the chat under user_binder, so the extra is copied to
                // that key.
                args.putParcelable("user_binder", chatExtra);
            }
            Object chatObject = Parcels.unwrap(args.getParcelable("user_binder"));
            if (chatObject instanceof UserBinderVO) {
                this.binder = ((UserBinderVO) chatObject).toUserBinder();
            }

            // binderObject carries only the board id and stays null when there is no chat.
            if (this.binder != null) {
                this.binderObject = new Board();
                binderObject.setBoardId(binder.getBoardId());
            }

            if (getIntent() != null) {
                // The timeline flag defaults to false and is passed to the fragment under a
                // different key.
                args.putBoolean(
                        "extra_arg_is_from_timeline",
                        getIntent().getBooleanExtra("extra_is_from_timeline", false));
            }

            Fragment fragment = fragmentManager.findFragmentById(IdRes.chatSettingContainer);
            // An empty container means a fresh start, so the members screen becomes the first
            // back-stack entry.
            if (fragment == null) {
                settingsFragment = new ChatMembersFragment();
                settingsFragment.setArguments(args);
                settingsFragment.setListener(this.settingsListener);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(IdRes.chatSettingContainer, settingsFragment, settingsFragmentTag)
                        .addToBackStack(null)
                        .commit();
            } else {
                if (fragment instanceof AddMembersFragment) {
                    ((AddMembersFragment) fragment).setResultListener(this);
                } else if (fragment instanceof ChatMembersFragment) {
                    ((ChatMembersFragment) fragment).setListener(this.settingsListener);
                }
            }

            // Reattaches this activity's listeners to every attached fragment of a known type, not
            // only the one that findFragmentById returned.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null
                    && fragments.size() > 0) {
                for (Fragment f : fragments) {
                    if (f instanceof AddMembersFragment) {
                        ((AddMembersFragment) f).setResultListener(this);
                    } else if (f instanceof ChatMembersFragment) {
                        ((ChatMembersFragment) f).setListener(this.settingsListener);
                    } else if (f instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) f).setMemberListener(memberPickerListener);
                    }
                }
            }
        }

        /**
         * Unregisters the back-stack listener and disconnects the invite controller. Nulling the
         * controller makes any later inviteMembers call do nothing.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.removeOnBackStackChangedListener(backStackListener3);
            
            if (inviteController != null) {
                inviteController.disconnect();
                inviteController = null;
            }
        }

        /**
         * Adds AddMembersFragment, then fills its arguments. With a non-empty selection, each
         * membership becomes a UserObjectVO id pair for extra_invited_members and a parcel for
         * initial_members; a self member is wrapped as UserTeamVO from getTally(), and others as
         * BinderMemberVO. A null or empty selection sets neither key.
         */
        private void showInviteFragment(List<GroupMembership> selectedContacts) {

            AddMembersFragment addMembersFragment = new AddMembersFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commit() schedules the transaction instead of running it at once; the arguments and
            // result listener below are set on the fragment after this call.
            fragmentManager
                    .beginTransaction()
                    .add(IdRes.chatSettingContainer, addMembersFragment, inviteFragmentTag)
                    .addToBackStack(null)
                    .commit();

            Bundle arguments = new Bundle();
            if (selectedContacts != null && !selectedContacts.isEmpty()) {
                List<EntityVO> memberSelections = new ArrayList<>();
                List<Parcelable> members = new ArrayList<>();
                for (GroupMembership member : selectedContacts) {
                    EntityVO object = new UserObjectVO();
                    object.setItemId(member.getId());
                    object.setObjectId(member.getObjectId());
                    memberSelections.add(object);

                    if (member.isSelf()) {
                        members.add(Parcels.wrap(UserTeamVO.from(member.getTally())));
                    } else {
                        members.add(Parcels.wrap(BinderMemberVO.from(member)));
                    }
                }
                arguments.putParcelable("extra_invited_members", Parcels.wrap(memberSelections));
                arguments.putParcelableArrayList("initial_members", new ArrayList<>(members));
            }

            arguments.putInt("choiceMode", 1);
            // contact_type is 2 for a personal user. Otherwise it is 5 for a relation, inbox or
            // conversation binder, and 15 for any other binder. Example: a non-personal user in a
            // conversation gets 5. binder is read here without a null check.
            arguments.putInt("contact_type",
                    MyProfileInteractorImpl.getInstance().getCurrentUser().isPersonalUser() ?
                            2 :
                            (binder.isRelation() || binder.isInbox() || binder.isConversation()) ?
                                    5 : 15);
            if (binder.isBoardType100()) {
                arguments.putInt("invite_type", 27);
            }
            addMembersFragment.setArguments(arguments);
            inviteFragment = addMembersFragment;
            // The activity receives the picked contacts through onAttachmentsPicked.
            addMembersFragment.setResultListener(this);
        }
    }
}
