/*
 * Builds launch intents for a contact-picking invite screen and routes the picked contacts back
 * out. buildIntent sorts each selected contact into one of four bundle lists by the runtime type
 * of its value, and stores two flags and an invite type. onCreate hosts an AddMembersFragment that
 * receives every intent extra and reports picks to onAttachmentsPicked. That method reads the
 * invite type again. Some types first check a board member cap. Most types return the contacts
 * through setResult, and the rest go to handleInviteType, which either posts them on EventBus or
 * returns them after a session-user check.
 */
package com.belrazo.mepsdk.invitation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.ui.base.BaseFragmentHostActivity;

import org.greenrobot.eventbus.EventBus;

import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.chat.item.ContactInfo;

import app.kit.ApplicationDelegate;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.meetings.model.BusEvent;

import invite.InvitePresenter;
import invite.InvitePresenterImpl;

import java.util.ArrayList;
import java.util.List;

import app.conversation.AddMembersFragment;
import app.conversation.AttachmentPicker;

import app.model.Group;
import app.model.UserProfile;

import org.parceler.Parcels;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.util4.FragmentUtil;
import app.util4.UserCapUtil;

public class InviteActivity extends BaseFragmentHostActivity implements View.OnClickListener, AttachmentPicker.PickerCallback {
    private AttachmentPicker membersView;
    private AddMembersFragment addMembersFragment = null;
    private InvitePresenter presenter;
    private boolean limitSessionUsers = true;

    /**
     * Returns 0 when the intent has no extras or no "invite_type" key; buildIntent always writes
     * that key, so intents from the factory methods without a type also yield 0.
     */
    private int getInviteType() {
        if (getIntent().getExtras() == null) {
            return 0;
        }
        return getIntent().getExtras().getInt("invite_type", 0);
    }

    /**
     * For more details, please refer to {@link #newIntentWithFlags(Context, List, boolean, boolean)}
     */
    public static Intent newIntent(Context ctx) {
        // Passing null skips contact packing in buildIntent, so the intent carries only both flags
        // set to false and invite type 0.
        return newIntentWithContacts(ctx, null);
    }

    /**
     * For more details, please refer to {@link #newIntentWithFlags(Context, List, boolean, boolean)}
     */
    public static Intent newIntentWithContacts(Context ctx, List<ContactInfo> contactInfoList) {
        return newIntentWithFlags(ctx, contactInfoList, false, false);
    }

    // with invite type
    public static Intent newIntentWithType(Context ctx, List<ContactInfo> contactInfoList,
                                           int inviteType) {
        // Lets the caller pick the invite type that onAttachmentsPicked branches on; the email and
        // private-meet flags are both false here.
        return buildIntent(ctx, contactInfoList, false, false, inviteType);
    }

    /**
     * Create a new invite intent from different entry points.<br>
     * <br>
     * This method receives the following parameters:<br>
     * 1 - A context.<br>
     * 2 - An list of selected contacts.<br>
     * 3 - A boolean of supporting email or not.<br>
     * 4 - A boolean of enabling private meet or not.<br>
     *
     * @param ctx              A context.
     * @param contactInfoList  An list of selected contacts.
     * @param isSupportEmail   A boolean of supporting email or not.
     * @param isEnablePrivateMeet A boolean of enabling private meet or not.
     * @return An intent.
     */
    public static Intent newIntentWithFlags(Context ctx, List<ContactInfo> contactInfoList,
                                            boolean isSupportEmail, boolean isEnablePrivateMeet) {
        return buildIntent(ctx, contactInfoList, isSupportEmail, isEnablePrivateMeet, 0);
    }

    public static Intent buildIntent(Context ctx,
                                     List<ContactInfo> contactInfoList,
                                     boolean isSupportEmail,
                                     boolean isEnablePrivateMeet,
                                     int type) {
        Intent intent = new Intent(ctx, InviteActivity.class);
        // An Application context has no task to start the activity in, so Android requires
        // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the caller's task.
        if (ctx instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle();
        // The four "extra_invited_*" keys are written only for a non-empty list, so for null or
        // empty input they are absent and readers must handle that.
        if (contactInfoList != null && !contactInfoList.isEmpty()) {
            List<EntityVO> userVOs = new ArrayList<>();
            List<GoogleContact> googleContacts = new ArrayList<>();
            List<LocalContact> localContacts = new ArrayList<>();
            List<UserTeamVO> userTeamVOS = new ArrayList<>();

            // Routing is by the runtime type of getValue(). Profiles shrink to a UserObjectVO
            // holding item id and object id. Groups are copied into a UserTeamVO. Google and local
            // contacts are stored as they are. Any other value, including null, is dropped.
            // Example: [profile, group, other] gives one member, one team and empty email and
            // phone lists.
            for (ContactInfo contactInfo : contactInfoList) {
                if (contactInfo.getValue() instanceof UserProfile) {
                    UserProfile user = (UserProfile) contactInfo.getValue();
                    UserObjectVO vo = new UserObjectVO();
                    vo.setItemId(user.getId());
                    vo.setObjectId(user.getObjectId());
                    userVOs.add(vo);
                } else if (contactInfo.getValue() instanceof GoogleContact) {
                    googleContacts.add((GoogleContact) contactInfo.getValue());
                } else if (contactInfo.getValue() instanceof LocalContact) {
                    localContacts.add((LocalContact) contactInfo.getValue());
                } else if (contactInfo.getValue() instanceof Group) {
                    UserTeamVO userTeamVO = new UserTeamVO();
                    userTeamVO.copyFrom((Group) contactInfo.getValue());
                    userTeamVOS.add(userTeamVO);
                }
            }
            // Parcels.wrap makes each list Parcelable so it fits in the Bundle; all four keys are
            // written even when some lists are empty.
            bundle.putParcelable("extra_invited_members", Parcels.wrap(userVOs));
            bundle.putParcelable("extra_invited_emails", Parcels.wrap(googleContacts));
            bundle.putParcelable("extra_invited_phone_nums", Parcels.wrap(localContacts));
            bundle.putParcelable("extra_invited_teams", Parcels.wrap(userTeamVOS));
        }
        // Enable inviting users from email address or not
        bundle.putBoolean("invite_support_email", isSupportEmail);
        // Enable start private meet.
        bundle.putBoolean("invite_enable_private_meeting", isEnablePrivateMeet);

        intent.putExtras(bundle);
        // Set after putExtras, directly on the intent; getInviteType reads it back through
        // getExtras().
        intent.putExtra("invite_type", type);

        return intent;
    }

    /**
     * Publishes the picked contacts on the default EventBus with event code 207 for subscribers
     * elsewhere; used by invite type 21.
     */
    private void postSelectedContacts(List<ContactInfo> addedContacts) {
        BusEvent event = new BusEvent(
                addedContacts,
                207);
        EventBus.getDefault().post(event);
    }

    /**
     * Same as postSelectedContacts but with event code 137; used by invite type 5 once the
     * session-user check passes.
     */
    private void postSelectedEmails(List<ContactInfo> addedContacts) {
        BusEvent event = new BusEvent(
                addedContacts,
                137);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_invite);
        Intent intent = getIntent();
        // Defaults to true, so handleInviteType applies the session-user cap unless the caller
        // sets this extra to false.
        limitSessionUsers = intent.getExtras().getBoolean(
                "session_users_limitation_enabled",
                true);
        FragmentManager fm = getSupportFragmentManager();
        // Find the existing fragment.
        addMembersFragment = (AddMembersFragment) FragmentUtil
                .findFragmentById(fm, IdRes.invite_container);
        // Create the fragment if it's not existed.
        if (addMembersFragment == null) {
            addMembersFragment = new AddMembersFragment();
            Bundle bundle = new Bundle();
            // All intent extras (contact lists, flags, invite type) become the fragment's
            // arguments, so it sees the same data as the activity.
            if (intent.getExtras() != null) {
                bundle.putAll(intent.getExtras());
            }
            FragmentUtil.addFragmentToId(getSupportFragmentManager(),
                    addMembersFragment,
                    bundle,
                    "AddMembersFragment",
                    IdRes.invite_container);
        }
        // addMembersFragment should not be null.
        membersView = addMembersFragment;
        // Runs on every onCreate, for a restored fragment as well as a new one, so picks are
        // always reported to the current activity instance.
        membersView.setResultListener(this);
        presenter = new InvitePresenterImpl();
        presenter.initialize(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachmentsPicked(List<ContactInfo> contactInfoList, List<Object> loginList,
            int memberCount, Bundle badgeStatus) {
        int type = getInviteType();
        // Types 1, 26 and 27 check the total against the board cap, and a max of 0 turns the check
        // off. Example: max 50 and memberCount 52 show the dialog with "(52/50)". The early return
        // then keeps the screen open so the selection can be changed.
        if (type == 1 ||
                type == 26 ||
                type == 27) {
            long max = UserCapUtil.getBoardUsersMax();

            if (memberCount > max && max != 0) {
                showLimitDialog(memberCount, max);
                return;
            }
        }
        // These types hand the picked contacts back to the caller under "contacts" with RESULT_OK.
        // Type 0 is what the simpler factory methods produce.
        if (type == 0 || type == 1 ||
                type == 26 ||
                type == 27 ||
                type == 28 ||
                type == 29 ||
                type == 24) {
            // invite chat members.
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("contacts",
                    (ArrayList) contactInfoList);
            // When badge status is present, its keys are merged into the result extras next to
            // "contacts".
            if (badgeStatus != null) {
                intent.putExtras(badgeStatus);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            handleInviteType(type, contactInfoList, memberCount);
        }
    }

    /**
     * Handles the invite types that the direct-result path in onAttachmentsPicked does not; each
     * case decides whether the activity finishes.
     */
    public void handleInviteType(int type, List<ContactInfo> contactInfoList, int totalCount) {
        switch (type) {
            // Type 21 sends contacts over the bus rather than as an activity result, then closes
            // without calling setResult.
            case 21:
                postSelectedContacts(contactInfoList);
                finish();
                break;
            case 5: {
                // The count checked is totalCount minus one (10 selected checks 9). If the cap is
                // exceeded, returning here neither posts nor finishes, so the screen stays open.
                if (UserCapUtil.checkSessionUsersExceeded(true, totalCount - 1)) {
                    return;
                }
                postSelectedEmails(contactInfoList);
                finish();
                break;
            }
            // Types 7, 22 and 23 return "contacts" like the direct path, but only when the cap is
            // off or not exceeded. Otherwise the break leaves the screen open. Badge status is not
            // added on this path.
            case 7:
            case 22:
            case 23:
                if (!limitSessionUsers ||
                        !UserCapUtil.checkSessionUsersExceeded(true, totalCount - 1)) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("contacts",
                            (ArrayList) contactInfoList);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                // Any other type closes without a result or event, so the caller sees the default
                // canceled result.
                finish();
                break;
        }
    }

    /**
     * The message reads as the string resource, a newline, then "(current/max)", e.g. "(12/10)".
     * The OK button has a null listener, so it only dismisses the dialog.
     */
    private void showLimitDialog(long current, long max) {
        String msg = ApplicationDelegate.getStringResource(StringRes.member_limit_reached);
        StringBuilder builder = new StringBuilder();
        builder.append(msg).append("\n").append("(").append(current)
                .append("/").append(max).append(")");

        // get a dialog instance
        MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(this);

        // set up content and button handlers
        builder2.setMessage(builder.toString())
                .setTitle(StringRes.limit_dialog_title)
                .setPositiveButton(StringRes.dialog_ok, null);

        builder2.show();
    }
}
