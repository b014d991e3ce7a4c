/*
 * Ring screen for an incoming meeting or call that may belong to an account other than the
 * signed-in one. The intent's parcelled MeetBinderObjectVO becomes meetObject, and a
 * MultiMeetRingPresenter built from it and the intent's account id drives the ringer; both are
 * rebuilt on each new intent. Accepting checks switch conditions, then starts or joins on the
 * current account, handles an expired session, or switches accounts through SwitchAccountCallback,
 * which queues a PendingCallAction to join later. Declining moves to the next account, closes the
 * screen for a logged-out account, or turns the ringtone on.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.util.Log;

import java.util.List;

import app.call2.CallScreenActivity;
import app.call2.RingCallManager;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.sync.SessionManager;
import app.ui.listener.ResultCallback;
import app.util4.BinderOpener;
import app.util4.SnackbarUtils;
import app.util5.MeetUtil;

import org.parceler.Parcels;

import app.model.AccountEntity;
import app.model.Call;
import app.model.GroupMembership;
import app.model.UserBinder;

import app.res.IdRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.meet3.AccountListInteractor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

public class MultiMeetRingActivity extends CallScreenActivity {
    /**
     * The meet or call being rung for. The query overrides below return false or null while it is
     * null.
     */
    private Call meetObject;
    /**
     * Progress snackbar for an account switch. It is package-visible so SwitchAccountCallback can
     * dismiss it, and onDestroy dismisses it if it is still on screen.
     */
    Snackbar progressSnackbar;

    /**
     * Unwraps the intent's MeetBinderObjectVO into meetObject. With no intent, meetObject keeps
     * its previous value, and that value is still handed to RingCallManager below.
     */
    private void createMeetObject() {
        if (getIntent() != null) {
            MeetBinderObjectVO vo = (MeetBinderObjectVO) Parcels.unwrap(getIntent().getParcelableExtra("MeetBinderObjectVO"));
            meetObject = vo.toMeetBinderObject();
        } else {
            Log.e("MultiMeetRingActivity", "createMeetObj: invalid intent!");
        }

        // remember the meet object as the last ringing call
        RingCallManager.getInstance().setLastRingCall(meetObject);
    }

    /**
     * Replaces the presenter with one for the intent's account id and the current meetObject, so
     * it has to run after createMeetObject. bindModel receives null.
     */
    private void showRinger() {
        String accountId = getAccountId();
        presenter = new MultiMeetRingPresenter(accountId, meetObject);
        presenter.bindModel(null);
    }

    /**
     * The meet object and presenter are built before super.onCreate, so presenter is already set
     * when the base activity's creation runs. The view is attached only after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        createMeetObject();
        showRinger();

        super.onCreate(savedInstanceState);
        Log.i("MultiMeetRingActivity", "onCreate: ringer ui for multi-accounts");
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        Log.d("MultiMeetRingActivity", "onDestroy: ");
        if (progressSnackbar != null && progressSnackbar.isShown()) {
            progressSnackbar.dismiss();
            progressSnackbar = null;
        }
        super.onDestroy();
    }

    /**
     * setIntent comes first because createMeetObject and getAccountId both read getIntent(). The
     * old presenter is replaced, and the new one is attached after the base handling.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        createMeetObject();
        showRinger();

        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    /**
     * True only when the intent's account is stored and is not the current user, that is, when the
     * ring belongs to another account.
     */
    @Override
    protected boolean isInCall() {
        AccountEntity accountEntity = new AccountListInteractor().findFlow(getAccountId());
        boolean isInCall = accountEntity != null && !accountEntity.isCurrentUser();
        return isInCall;
    }

    /**
     * A ring counts as silenced when its account is stored but logged out. rejectCall uses this to
     * close the screen.
     */
    @Override
    protected boolean isSilencedCall() {
        AccountEntity accountEntity = new AccountListInteractor().findFlow(getAccountId());
        return accountEntity != null && accountEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT;
    }

    /**
     * Only a flagged call with exactly two members can be in progress, and it is when a non-host
     * member's user id has a binder in the sync manager. Example: host A plus member B, with a
     * binder for B, gives true. Three members gives false.
     */
    @Override
    protected boolean isMeetingInProgress() {
        if (meetObject == null) return false;
        boolean isInProgress = false;
        if (meetObject.queryCallFlag()) {
            List<GroupMembership> members = meetObject.getMembers();
            if (members != null && members.size() == 2) {
                for (GroupMembership member : members) {
                    if (!member.isHost()) {
                        UserBinder binder = SessionManager.getInstance().getSyncManager().findBinderByUserId(member.getUserId());
                        if (binder == null) {
                            binder = SessionManager.getInstance().getSyncManager().findBinderByUserId(member.getUserId());
                        }
                        if (binder != null) {
                            isInProgress = true;
                            break;
                        }
                    }
                }
            }
        }
        return isInProgress;
    }

    /**
     * Counts as incoming unless it is a flagged call with two or fewer participants. Example: a
     * flagged call with 3 participants gives true and one with 2 gives false. An unflagged meeting
     * gives true.
     */
    @Override
    protected boolean isIncomingCall() {
        return meetObject != null && (!meetObject.queryCallFlag() || meetObject.getParticipantCount() > 2);
    }

    /**
     * Anything other than a flagged call with direct calls enabled can be joined. Such a call
     * needs exactly two members and a non-host member whose user id has a binder in the sync
     * manager; otherwise the result is false.
     */
    @Override
    protected boolean canJoinMeet() {
        if (meetObject == null) return false;
        boolean canJoinMeet = false;
        if (meetObject.queryCallFlag() && MyProfileInteractorImpl.getInstance().getConfig().isDirectCallEnabled()) {
            List<GroupMembership> members = meetObject.getMembers();
            if (members != null && members.size() == 2) {
                for (GroupMembership member : members) {
                    if (!member.isHost() && SessionManager.getInstance().getSyncManager().findBinderByUserId(member.getUserId()) != null) {
                        canJoinMeet = true;
                        break;
                    }
                }
            }
        } else {
            canJoinMeet = true;
        }
        return canJoinMeet;
    }

    @Override
    protected void performMenuAction(String text, boolean visible) {
        presenter.showStatus(text, visible);
    }

    /**
     * MepClientInternal decides whether an account switch is needed, and the account it reports
     * picks one of the paths below.
     */
    @Override
    protected void acceptCall(View v) {
        if (meetObject == null) {
            Log.w("MultiMeetRingActivity", "onAccept: invalid meet object!");
            return;
        }

        AccountEntity accountEntity = new AccountListInteractor().findFlow(getAccountId());
        MepClientInternal.checkSwitchConditions(this, accountEntity, new MepClientInternal.AccountSwitchListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onAccountSelected(AccountEntity accountEntity) {
                // The call flag and meet key are read when the account is selected, from whatever
                // meetObject holds at that moment.
                final boolean isCall = meetObject.queryCallFlag();
                final String meetId = meetObject.getMeetKey();
                // For the current user, an expired session for its domain leads to the re-login
                // dialog; otherwise the call starts from this screen. Another account is switched
                // to first. A null account only logs a warning, and the screen stays open.
                if (accountEntity != null && accountEntity.isCurrentUser()) {
                    Log.d("MultiMeetRingActivity", "onContinue: current user");
                    boolean isSessionTimeout = AccountManager.isSessionTimedOut(accountEntity.getDomain());
                    if (isSessionTimeout) {
                        Log.d("MultiMeetRingActivity", "onContinue: session timeout");
                        handleSessionExpired(MultiMeetRingActivity.this, accountEntity.getUserId());
                    } else {
                        startOrJoinCall(MultiMeetRingActivity.this, isCall, meetId);
                    }
                } else if (accountEntity != null) {
                    Log.d("MultiMeetRingActivity", "onContinue: switching to another account...");
                    switchAccount(accountEntity);
                } else {
                    Log.w("MultiMeetRingActivity", "onContinue: invalid account!");
                }
            }
        });
    }

    /**
     * Shows a progress snackbar, stored in the field so SwitchAccountCallback can dismiss it, then
     * starts the switch. The callback carries the call flag and meet key needed to join after the
     * switch.
     */
    private void switchAccount(AccountEntity newAccount) {
        if (meetObject == null) {
            Log.w("MultiMeetRingActivity", "switchAccount: invalid meet object!");
            return;
        }

        if (newAccount == null) {
            Log.w("MultiMeetRingActivity", "switchAccount: invalid account object!");
            return;
        }

        final boolean isCall = meetObject.queryCallFlag();
        final String meetId = meetObject.getMeetKey();
        Log.d("MultiMeetRingActivity", "switchAccount: isCall={}, meetId={}", isCall, meetId);

        progressSnackbar = MepClientInternal.makeSnackbar(MultiMeetRingActivity.this);
        progressSnackbar.show();
        AccountManager.getInstance().switchAccount(newAccount, false,
                new SwitchAccountCallback(MultiMeetRingActivity.this, isCall, meetId, newAccount));
    }

    /**
     * The ringing account's session has expired: offers to log in to it again, and leaves the
     * ring screen once the dialog goes away.
     */
    final void handleSessionExpired(final Activity activity, String userId) {
        // With no stored account for this user id, the activity finishes without showing a dialog.
        AccountEntity account = AccountManager.getInstance().getAccountByUserId(userId);
        if (account == null) {
            activity.finish();
            return;
        }
        MepClientInternal.showSessionExpiredActivityDialog(activity, account, null, null, dialog -> activity.finish());
    }

    /**
     * Starts or joins from the given activity, which may be this screen or the one a
     * PendingCallAction runs on. Calls (flag true) retrieve the meet binder and accept it.
     * Meetings set meet flags, accept by account id, then navigate to the meet. Success and
     * failure both go through dismissActivity.
     */
    final void startOrJoinCall(final Activity activity, final boolean isCall, final String meetId) {
        // The snackbar anchors on the dedicated anchor view when the layout has one, and otherwise
        // on the activity's content root.
        View snackView = activity.findViewById(IdRes.snackbar_anchor);
        if (snackView == null) {
            snackView = activity.findViewById(android.R.id.content);
        }

        final Snackbar progressSnackbar = SnackbarUtils.showSnackbar(activity, snackView,
                activity.getString(StringRes.joining_call), 0, true);

        if (isCall) {
            // A system phone call blocks calls but not meetings. An alert is shown and the method
            // returns without joining or dismissing anything.
            if (AndroidUtils.isPhoneInUse(activity)) {
                Log.w("MultiMeetRingActivity", "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.in_phone_call_message), null);
                return;
            }

            progressSnackbar.show();
            MeetManager.getInstance().queryMeetAndRetrieve(meetId, true, new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder data) {
                    Log.d("MultiMeetRingActivity", "retrieveMeetBinder: success");
                    MeetUtil.showBinderPicker(data);
                    // When openUserBinder returns true, acceptCall is skipped and nothing is
                    // dismissed.
                    if(BinderOpener.openUserBinder(data,activity)){
                        return;
                    }
                    MeetManager.acceptCall(activity, data, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            dismissActivity(activity);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            dismissActivity(activity);
                            UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.join_call_failed);
                        }
                    });

                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("MultiMeetRingActivity", "retrieveMeetBinder: errorCode={}, message={}", errorCode, errorMsg);
                    dismissActivity(activity);
                    UiUtils.showShortToastRes(ApplicationDelegate.getContext(),
                            StringRes.join_call_failed);
                }
            });
        } else {
            progressSnackbar.show();
            // Unmute permission is read from the feature config and set on MeetManager before
            // acceptAndJoinMeet is called. getAccountId reads this instance's intent, not the
            // intent of the activity passed in.
            final boolean isUnmuteAllowed = MeetFeatureConfig.isMeetUnmuteAllowed();
            MeetManager.getInstance().setMeetFlagsFrom(true, isUnmuteAllowed);
            MultiMeetRingPresenter.acceptAndJoinMeet(getAccountId(), meetId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    CallScreenActivity.navigateToMeet(activity);
                    dismissActivity(activity);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    dismissActivity(activity);
                    UiUtils.showShortToastRes(ApplicationDelegate.getContext(),
                            StringRes.join_call_failed);
                }
            });
        }
    }

    /**
     * Only a MultiMeetRingActivity is dismissed; any other activity passed to startOrJoinCall
     * stays open.
     */
    private static void dismissActivity(Activity activity) {
        if (activity instanceof MultiMeetRingActivity) {
            MultiMeetRingActivity ma = (MultiMeetRingActivity) activity;
            ma.dismiss();
        }
    }

    /**
     * There are three cases. With no linked client, the ringtone is turned off and the next
     * account is switched to. For a silenced, logged-out account the screen closes. Otherwise the
     * ringtone is turned on and the screen stays.
     */
    @Override
    protected void rejectCall(View v) {
        if (!MepClient.isLinked()) {
            Log.d("MultiMeetRingActivity", "onDecline: current user is logged out");
            if (presenter != null) {
                presenter.setRingtoneEnabled(false);
            }
            switchToNextAccount();
        } else if (isSilencedCall()) {
            Log.d("MultiMeetRingActivity", "onDecline: user logged out");
            dismiss();
        } else {
            if (presenter != null) {
                presenter.setRingtoneEnabled(true);
            }
        }
    }

    /**
     * Looks up the account for the base domain and asks AccountManager to switch past it. Every
     * outcome except deletion hides the progress snackbar and dismisses the screen, and a
     * successful switch also opens the default MEP view. With no account for the domain, the
     * screen closes at once.
     */
    private void switchToNextAccount() {
        Log.d("MultiMeetRingActivity", "switchToNextAccount: ");
        String baseDomain = MepClientInternal.getBaseDomain();
        Log.d("MultiMeetRingActivity", "switchToNextAccount: baseDomain={}", baseDomain);
        AccountEntity accountEntity = AccountManager.getInstance().getAccountByDomain(baseDomain);
        if (accountEntity != null) {
            final Snackbar pending = MepClientInternal.makeSnackbar(this);
            pending.show();
            AccountManager.getInstance().switchToNextAccount(accountEntity,
                    new AccountManager.AccountOperationListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (pending != null && pending.isShown()) {
                                pending.dismiss();
                            }
                            dismiss();
                        }

                        @Override
                        public void onNoAccountLeft(AccountEntity accountEntity) {
                            Log.d("MultiMeetRingActivity", "onLoggedOut: ");
                            if (pending != null && pending.isShown()) {
                                pending.dismiss();
                            }
                            dismiss();
                        }

                        @Override
                        public void onAccountSwitched(AccountEntity oldAccountEntity, AccountEntity newAccountEntity) {
                            Log.d("MultiMeetRingActivity", "onSwitched: show MEP window");
                            if (pending != null && pending.isShown()) {
                                pending.dismiss();
                            }
                            dismiss();
                            MepClientInternal.showMepDefault(MultiMeetRingActivity.this);
                        }

                        @Override
                        public void onAccountDeleted(AccountEntity accountEntity) {
                        }
                    });
        } else {
            Log.d("MultiMeetRingActivity", "onDecline: invalid account");
            dismiss();
        }
    }

    /**
     * The account id comes from the intent's account_id extra. It is null when there is no intent
     * or no such extra.
     */
    private String getAccountId() {
        String accountId = null;
        if (getIntent() != null) {
            accountId = getIntent().getStringExtra("account_id");
        }

        return accountId;
    }

    @Override
    protected String getMeetId() {
        return meetObject != null ? meetObject.getMeetKey() : null;
    }

    @Override
    protected String getDisplayName() {
        return meetObject != null ? meetObject.getTopic() : null;
    }

    @Override
    protected GroupMembership getMeetInfo() {
        return meetObject != null ? meetObject.getOwner() : null;
    }
}
