/*
 * Ring screen for an incoming meeting or call, driven by a UserBinder unwrapped from the intent's
 * "UserBinderVO" parcel. onCreate and onNewIntent rebuild that object and a fresh
 * MeetCallPresenter before the base class runs, then attach the presenter. The base-class hooks
 * answer from the binder: meet id, name, membership, and whether it can be joined or counts as
 * incoming. Accepting first asks to leave any meet in progress. onJoinClick then hands the join to
 * a cached controller or listener if one exists; otherwise it opens the binder, starts the call or
 * asks the presenter to show the meet.
 */
package com.belrazo.binder.ui.meet.ring;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.List;

import app.core.KeyValueCache;
import app.call2.CallScreenActivity;
import app.call2.MeetCallPresenter;
import app.call2.RingCallManager;
import app.meet.config.MeetFeatureConfig;
import app.util4.BinderOpener;
import app.meet3.MyProfileInteractorImpl;
import app.kit.ApplicationDelegate;
import app.ui.listener.Callback;
import call.CallInfo;
import app.meet.impl.MeetSessionInfo;
import app.meet.impl.RingController;
import app.model.GroupMembership;
import app.model.UserBinder;
import org.parceler.Parcels;
import app.res.StringRes;
import session.ServiceLocator;
import app.sync.SessionManager;
import app.util5.AppHelper;
import app.util5.MeetUtil;

public class MeetRingActivity extends CallScreenActivity{
    private static final String TAG = "MeetRingActivity";

    /**
     * Meeting being rung. It stays null when the intent had no usable parcel, and the hooks below
     * then return false or null.
     */
    private UserBinder meet;

    /**
     * Unwraps the parcel into meet and records it as the last ring call. A null unwrap result logs
     * and returns before that record is made. A null intent logs but still records the current
     * meet value, which may be null or left over from an earlier intent.
     */
    private void createMeetObject() {
        if (getIntent() != null) {
            Parcelable parcelable = getIntent().getParcelableExtra("UserBinderVO");
            UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(parcelable);
            if (binderVO == null) {
                Log.e(TAG, "createMeetObj: UserBinderVO is null!");
                return;
            }
            meet = binderVO.toUserBinder();
        } else {
            Log.e(TAG, "createMeetObj: invalid intent!");
        }
        RingCallManager.getInstance().setLastRingCall(meet);
    }

    private void initController() {
        // Creates a new presenter for each intent, bound to the current meet, replacing any
        // earlier presenter.
        presenter = new MeetCallPresenter();
        presenter.bindModel(meet);
    }

    
    @Override
    protected boolean canJoinMeet() {
        if (meet == null) {
            return false;
        }
        // The extra checks apply only to call-flagged meets when calling is enabled in the profile
        // config. Every other non-null meet is joinable.
        if (meet.isMxCallFlagOn() && MyProfileInteractorImpl.getInstance().getConfig().isCallEnabled()) {
            List<GroupMembership> items = meet.getItems();
            // Exactly two members are required, so a list of three, or no list at all, is
            // rejected.
            if (items == null || items.size() != 2) {
                return false;
            }
            // A 1:1 call can be joined only when the other member has a conference session.
            for (GroupMembership item: items) {
                if (item.isHost()) {
                    continue;
                }
                boolean isActive = SessionManager.getInstance().getConferenceSession()
                    .getRelation(item.getUserId()) != null;
                if (isActive) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    
    @Override
    protected void acceptCall(View view) {
        if (meet == null) {
            return;
        }
        // Joining while another meet runs needs confirmation, and the dialog result comes back
        // through onSwitchAccountResult.
        if (MeetManager.isMeetInProgress()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            AppHelper.showConfirmDialog(this, (dialog, which) -> onSwitchAccountResult(view, dialog, which));
        } else {
            onJoinClick(view);
        }
    }

    /**
     * The positive button shows a progress dialog and leaves the current meet. JoinCallback then
     * dismisses the dialog and joins, whether leaving succeeded or failed. Any other button
     * finishes the ring screen without joining.
     */
    private void onSwitchAccountResult(View view, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressDialogManager.showDefault(MeetRingActivity.this);
            MeetManager.getInstance().leaveMeetSafely(new JoinCallback(MeetRingActivity.this, view));
        } else {
            finish();
        }
    }

    
    @Override
    protected void rejectCall(View view) {
        if (presenter != null) {
            // Sends the decline. The argument means "dismiss", so the presenter also closes this
            // screen.
            presenter.setRingtoneEnabled(true);
        }
    }

    
    @Override
    protected String getMeetId() {
        if (meet != null) {
            return meet.getMeetSessionKey();
        }
        return null;
    }

    @Override
    protected String getDisplayName() {
        if (meet != null) {
            return meet.getName();
        }
        return null;
    }

    @Override
    protected GroupMembership getMeetInfo() {
        if (meet != null) {
            return meet.getItem();
        }
        return null;
    }

    
    /**
     * Returns true only for a call-flagged meet with exactly two members where a binder is found
     * for the non-host member's user id. Every other meet reports false.
     */
    @Override
    protected boolean isMeetingInProgress() {
        if (meet == null) {
            return false;
        }
        if (meet.isMxCallFlagOn()) {
            List<GroupMembership> items = meet.getItems();
            if (items == null || items.size() != 2) {
                return false;
            }
            for (GroupMembership item: items) {
                if (item.isHost()) {
                    continue;
                }
                UserBinder meet = SessionManager.getInstance().getSyncManager().findBinderByUserId(item.getUserId());
                if (meet == null) {
                    meet = SessionManager.getInstance().getSyncManager().findBinderByUserId(item.getUserId());
                }
                if (meet != null) {
                    return true;
                }
            }
        }else{
            return false;
        }
        return false;
    }

    
    @Override
    protected boolean isInCall() {
        return false;
    }

    
    @Override
    protected void performMenuAction(String action, boolean switchCamera) {
        presenter.showStatus(action, switchCamera);
    }

    
    /**
     * Tries join handlers in a fixed order and stops at the first one that applies. The order is a
     * RingController cached under "MeetRingController", then a callback cached under
     * "MeetJoinListener", then the session-timeout path, then opening the binder, and finally
     * starting the call or showing the meet. From the session-timeout check on, meet is
     * dereferenced without a null check.
     */
    final void onJoinClick(View view) {
        RingController helper = (RingController) KeyValueCache.getInstance()
            .get(null, "MeetRingController");
        // Once a controller is cached, joining ends here even when it has no session holder. In
        // that case nothing is forwarded and the screen stays open.
        if (helper != null) {
            if (helper.getSessionHolder() != null) {
                helper.getSessionHolder().onEvent(view, new MeetSessionInfo(meet));
                super.finish();
            }
            return;
        }
        Callback<CallInfo> listner = (Callback<CallInfo>) KeyValueCache.getInstance()
            .get(null, "MeetJoinListener");
        if (listner != null) {
            Log.i(TAG, "Click join button: notify callback");
            listner.onEvent(null, new MeetSessionInfo(meet));
            super.finish();
            return;
        }

        // When the remote settings check passes, the session-timeout handler runs with the
        // intent's user_id, or the signed-in user's id when that extra is empty, and no join
        // happens.
        if (ApplicationDelegate.getInstance().getRemoteSettings() != null
            && ApplicationDelegate.getInstance().getRemoteSettings().check()) {
            Log.d(TAG, "onAllPermissionsGranted: session timeout");
            String fromId = getIntent().getStringExtra("user_id");
            if (TextUtils.isEmpty(fromId)) {
                fromId = ServiceLocator.getInstance().getUserId();
            }
            handleSessionTimeout(this, fromId);
            return;
        }

        MeetUtil.showBinderPicker(meet);
        // If BinderOpener handles the binder, the join path stops here.
        boolean isOpenBinder = BinderOpener.openUserBinder(meet, this);
        if (isOpenBinder) {
            return;
        }
        if (meet.isMxCallFlagOn()) {
            // A call-flagged meet cannot be started during a system phone call, and the alert's
            // onDone then closes the screen.
            if (AndroidUtils.isPhoneInUse(this)) {
                Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringResource(StringRes.cannot_make_call), new MXAlertDialog.AlertCallback() {

                        @Override
                        public void onDone() {
                            finish();
                        }
                    });
                return;
            }
            // Accepts the call with a null third argument, then closes the screen.
            MeetManager.acceptCall(this, meet, null);
            finish();
        } else {
            // Meets without the call flag set the meet flags (true, plus the unmute permission
            // from the feature config) and ask the presenter to show the session key. The screen
            // is not finished on this path.
            boolean allowUnmute = MeetFeatureConfig.isMeetUnmuteAllowed();
            MeetManager.getInstance().setMeetFlagsFrom(true, allowUnmute);
            if (presenter != null) {
                presenter.showMessage(meet.getMeetSessionKey());
            }
        }
    }

    
    @Override
    protected boolean isIncomingCall() {
        // Example: a call-flagged meet with 2 members is not incoming, while one with 3 is. A meet
        // without the call flag always counts as incoming.
        return meet != null && (!meet.isMxCallFlagOn() || meet.getTotalMembers() > 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // meet and presenter are built before super.onCreate, so any overridden hook the base
        // class calls during creation already sees them. The view is attached afterwards.
        createMeetObject();
        initController();
        super.onCreate(savedInstanceState);
        presenter.attachView(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so that createMeetObject reads the new intent rather than the one
        // the activity started with.
        super.setIntent(intent);
        createMeetObject();
        initController();
        super.onNewIntent(intent);
        presenter.attachView(this);
    }
}
