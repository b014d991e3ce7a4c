/*
 * Drives the ring screen for one incoming meet on one account. It links a CallView to a status
 * poller keyed by the meet key. It closes the view on certain RSVP values, on decline, or after a
 * 30-second timer. The expected call order is: the constructor attaches this listener, attachView
 * stores the view and starts the timer, bindModel starts polling, and detachView and destroy stop
 * the timer and release the poller. The user actions are showMessage (accept and join),
 * setRingtoneEnabled (record an RSVP value) and showStatus (record an RSVP value, then open or
 * message the other member). These asynchronous callbacks re-check callView, because detachView
 * can clear it while a request is still running.
 */
package com.belrazo.mepsdk.account;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.call2.CallPresenter;
import app.call2.CallView;
import app.chat.live.MepClientDelegate;
import app.util6.ContactRequest;
import app.meet3.AccountListInteractor;
import app.meet3.BinderFeedsInteractor;
import app.meet3.BinderInteractorImpl;
import app.meet3.DocumentService;
import app.meet3.EntryStore;
import app.meet3.FileInteractor;
import app.meet3.FlowApi;
import app.meet3.VendorMeetService;
import app.meet3.MeetStatusPoller;
import app.meet3.MeetStatusSubscriber;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.kit.ApplicationDelegate;
import app.ui.listener.ResultCallback;
import app.model.AccountEntity;
import app.model.Board;
import app.model.Call;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.util4.BinderOpener;
import query.BinderQuery;
import session.ServiceLocator;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import app.util5.MeetUtil;

public class MultiMeetRingPresenter implements CallPresenter, MeetStatusSubscriber.MeetStatusListener {
    private static final String TAG = "MultiMeetRingPresenter";

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the presenter. Its only use is the auto-dismiss timer.
     */
    private Handler handler = new Handler();
    /**
     * Keeps the last posted timer so destroy can remove that exact callback.
     */
    private Runnable dismissRunnable = null;
    private final AccountEntity account;
    private final String accountId;
    /**
     * Null before attachView and after detachView. This is why every path that touches it checks
     * for null first.
     */
    private CallView callView;
    private Call meet;
    /**
     * Used only in the constructor to resolve the account for accountId.
     */
    private FlowApi accountManager;
    private MeetStatusSubscriber meetBinder;
    /**
     * Set by onUserJoined and cleared by destroy. While it is true, setRingtoneEnabled records no
     * RSVP value for a meet whose call flag is set.
     */
    private boolean joinedFromAnotherDevice;
    /**
     * The value -1 means no RSVP timestamp has been seen yet. onUserNotJoined compares against
     * this field to detect a changed timestamp.
     */
    private long lastRsvpUpdatedTime = -1;

    /**
     * Attaches to status updates for this meet key straight away, but polling starts only when
     * bindModel calls subscribe. A null meet throws here.
     */
    public MultiMeetRingPresenter(String userId, Call meet) {
        this.accountId = userId;
        this.meet = meet;
        meetBinder = new MeetStatusPoller(userId);
        meetBinder.attach(meet.getMeetKey(), this);
        accountManager = new AccountListInteractor();
        // Every later use of this field checks it for null. When it is null, the caller name is
        // not set, the group read is skipped, and all the boolean checks return false.
        account = accountManager.findFlow(userId);
        Log.d(TAG, "MultiMeetRingPresenterImpl: mSessionKey={}", meet.getMeetKey());
    }

    /**
     * Only the values 10, 20 and 30 close the view; any other status leaves it open. Both
     * onRsvpStatusUpdated and, indirectly, onUserNotJoined end up here.
     */
    private void dismissOnFinalRsvpStatus(int rsvpStatus) {
        if (rsvpStatus == 10 ||
                rsvpStatus == 20 ||
                rsvpStatus == 30) {
            if (callView != null) {
                callView.dismiss();
            }
        }
    }

    /**
     * Makes two chained requests. shareTimeSlot returns a chat id, and then createFolder posts the
     * message text into the board with that id. Either failure dismisses the view, as does a
     * successful post.
     */
    private void createChannelAndForward(UserRelation relation, final String message) {
        FileInteractor relationInteractor = new RelationInteractorImpl();
        relationInteractor.init(ServiceLocator.getInstance(), null);
        relationInteractor.shareTimeSlot(relation, false, new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "createBelrazoChannel: chatID={}", result);
                // If an empty id comes back, nothing is posted and this callback leaves the view
                // open.
                if (!TextUtils.isEmpty(result)) {
                    DocumentService documentService = new BinderFeedsInteractor();
                    Board board = new Board();
                    board.setBoardId(result);
                    // The service is bound to the board and given the content provider before
                    // createFolder. This way the posted text is tied to the new chat.
                    documentService.addDocumentListener(board, null);
                    documentService.setListener(MepClientDelegate.getCustomContentProvider());
                    documentService.createFolder(message, null, null, null, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i(TAG, "forwardTextMessage: success");
                            if (callView != null) {
                                callView.dismiss();
                            }
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errCode, errMsg);
                            if (callView != null) {
                                callView.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errCode, errMsg);
                if (callView != null) {
                    callView.dismiss();
                }
            }
        });
    }

    /**
     * Handles the case where the member has neither a binder nor a relation. If createBelrazoChat
     * is true, a direct conversation is created and shown. Otherwise a binder is looked up or
     * opened for both users, and the message is posted into it.
     */
    private void inviteOrForwardToChat(final String message, boolean createBelrazoChat, UserProfile user) {
        if (createBelrazoChat) {
            ContactRequest.createDirectConversation(user, false, true, new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    // The returned string is used as a board id, wrapped in a UserBinder so the
                    // view can open it.
                    if (callView != null) {
                        UserBinder binder = new UserBinder();
                        binder.setBoardId(result);
                        callView.showMeet(binder);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    if (callView != null) {
                        callView.dismiss();
                    }
                }
            });
        } else {
            BinderQuery binderQuery = new BinderQuery();
            String email = user.getEmail();
            String userId = user.getUserId();
            // The member's user id is preferred over the email. For a member with id "u1", the
            // query gets userIds ["u1"] and emails stays unset. The email is used only when the id
            // is empty.
            if (!TextUtils.isEmpty(userId)) {
                binderQuery.setUserIds(new ArrayList<String>());
                binderQuery.getUserIds().add(userId);
            } else if (!TextUtils.isEmpty(email)) {
                binderQuery.setEmails(new ArrayList<String>());
                binderQuery.getEmails().add(email);
            }
            EntryStore store = MyProfileInteractorImpl.getInstance();
            String myEmail = store.getConfig().getEmail();
            String myUserId = store.getConfig().getUserId();
            boolean match = false;
            List<String> emails = binderQuery.getEmails();
            // Own identity is added in the same form as the member's. If the email list has
            // entries, own email is appended; otherwise own user id is appended to the id list.
            // The match check prevents adding self twice. Example: member "u1", self "me" gives
            // ["u1", "me"], while member "me" stays ["me"].
            if (emails != null && !emails.isEmpty()) {
                for (String pattern : emails) {
                    if (pattern.equals(myEmail)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    emails.add(myEmail);
                }
            } else {
                List<String> userIds = binderQuery.getUserIds();
                for (String pattern : userIds) {
                    if (pattern.equals(myUserId)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    userIds.add(myUserId);
                }
            }
            BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
            // openItem resolves a binder for the participant list. A null or empty message makes
            // the success path do nothing further, so the view is not dismissed there.
            binderInteractor.openItem(binderQuery, false, new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder result) {
                    if (message != null && !TextUtils.isEmpty(message)) {
                        DocumentService documentService = new BinderFeedsInteractor();
                        Board chatSession = new Board();
                        chatSession.setBoardId(result.getBoardId());
                        documentService.addDocumentListener(chatSession, null);
                        documentService.setListener(MepClientDelegate.getCustomContentProvider());
                        documentService.createFolder(message, null, null, null, null, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.i(TAG, "forwardTextMessage: success");
                                if (callView != null) {
                                    callView.dismiss();
                                }
                            }

                            @Override
                            public void onError2(int errCode, String errMsg) {
                                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errCode, errMsg);
                                if (callView != null) {
                                    callView.dismiss();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    if (callView != null) {
                        callView.dismiss();
                    }
                }
            });
        }
    }

    /**
     * A package-level static helper. accountId is only logged. It fetches the meet binder, shows
     * the binder picker, and returns early if BinderOpener.openUserBinder reports true; in that
     * case callback is never called. Otherwise it joins the scheduled meet. onJoined maps to
     * onSuccess and either error path maps to onError.
     */
    static void acceptAndJoinMeet(final String accountId, final String meetId, final ResultCallback<Void> callback) {
        Log.d(TAG, "acceptToJoinMeet: accountId={}, meetKey={}", accountId, meetId);

        MeetManager.getInstance().queryMeetAndRetrieve(meetId, true, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                MeetUtil.showBinderPicker(binder);
                if (BinderOpener.openUserBinder(binder, ApplicationDelegate.getContext())) {
                    return;
                }
                MeetManager.getInstance().joinScheduledMeet2(binder, new MeetManager.JoinListener() {
                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "joinScheduledMeet: errCode={}, errMsg={}", errCode, errMsg);
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                    }

                    @Override
                    public void onJoined(String meetSessionKey) {
                        Log.i(TAG, "joinScheduledMeet: meetId={}", meetSessionKey);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    // Waiting states are ignored, so the callback fires only when the join
                    // finishes with a join or an error.
                    @Override
                    public void onWaiting(MeetManager.JoinState state) {

                    }
                });
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * The body of the timer runnable posted in attachView.
     */
    private void dismissView() {
        if (callView != null) {
            callView.dismiss();
        }
    }

    /**
     * Called when current rsvp status updated, rsvp status such as JOINED, DECLINED, etc.
     *
     * @param newStatus The new status.
     */
    @Override
    public void onRsvpStatusUpdated(int newStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", newStatus);
        dismissOnFinalRsvpStatus(newStatus);
    }

    /**
     * Call view attached; the view is dismissed automatically after 30 seconds.
     *
     * @param view The call view
     */
    @Override
    public void attachView(CallView view) {
        callView = view;
        if (account != null) {
            view.setCallerName(account.getOrgName());
        }
        // 30*1000 gives 30000 ms. Each call posts a new runnable and overwrites the field, so
        // destroy can only remove the latest one. detachView clears every pending message instead.
        handler.postDelayed(dismissRunnable = () -> dismissView(), 30*1000);
    }

    /**
     * Accepts and joins the meet with the given key.
     *
     * @param msg the meet key.
     */
    @Override
    public void showMessage(String msg) {
        Log.d(TAG, "acceptToJoinMeet: ");
        // msg is passed as the meet id. Errors are ignored, so on failure the view stays as it
        // was.
        acceptAndJoinMeet(accountId, msg, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callView != null) {
                    callView.onMeetJoined();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    /**
     * Updates the RSVP status of the meet, then opens a chat with the found member
     * or forwards the message to it.
     *
     * @param msg            the message to forward
     * @param needToOpenMeet whether to open the chat instead of forwarding the message
     */
    @Override
    public void showStatus(String msg, boolean needToOpenMeet) {
        VendorMeetService userMeetsInteractor = new UserMeetsInteractor();
        if (meet != null) {
            // The RSVP value sent is 20 when the meet's call flag is set and 30 otherwise. Only a
            // successful update goes on to choose where the message goes.
            userMeetsInteractor.reorderPages(meet.getId(), meet.queryCallFlag() ? 20 : 30, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    List<GroupMembership> list = meet.getMembers();
                    GroupMembership self = null;
                    // Takes the first member that is not a host and is expired, in list order.
                    for (GroupMembership member : list) {
                        if (!member.isHost() && member.isExpired()) {
                            self = member;
                            break;
                        }
                    }
                    UnreadBinderIndex syncManager = SessionManager.getInstance().getSyncManager();
                    UserBinder binder = null;
                    UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
                    UserRelation relation = null;
                    // When the current profile and that member differ in owner flag, the relation
                    // is looked up and the binder is searched by user id. When both are owners,
                    // only the binder is searched. When neither is an owner, binder and relation
                    // both stay null.
                    if (profile.isOwner() != self.isOwner()) {
                        relation = SessionManager.getInstance().getConferenceSession().getRelation(self.getUserId());
                        if (relation != null) {
                            binder = syncManager.findBinderByUserId(self.getUserId());
                        }
                        if (binder == null) {
                            binder = syncManager.findBinderByUserId(self.getUserId());
                        }
                    } else if (profile.isOwner()) {
                        binder = syncManager.findBinderByUserId(self.getUserId());
                    }
                    // The order of preference is an existing binder, then a relation channel, then
                    // a new or looked-up conversation. In each branch, needToOpenMeet chooses
                    // between showing the target and sending the message.
                    if (binder != null) {
                        if (needToOpenMeet) {
                            if (callView != null) {
                                callView.showMeet(binder);
                            }
                        } else {
                            sendMeetMessage(binder, msg);
                        }
                    } else if (relation != null) {
                        if (needToOpenMeet) {
                            if (callView != null) {
                                callView.showChannel(relation);
                            }
                        } else {
                            createChannelAndForward(relation, msg);
                        }
                    } else {
                        // needToOpenMeet is passed as createBelrazoChat, so "open" sends a contact
                        // request, while "forward" looks up or creates a binder and posts the
                        // message.
                        inviteOrForwardToChat(msg, needToOpenMeet, self);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    // A failed RSVP update closes the screen instead of routing the message.
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errCode, errMsg);
                    if (callView != null) {
                        callView.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Call View detach.
     */
    @Override
    public void detachView() {
        callView = null;
        // Passing null removes every pending callback on this handler, including the auto-dismiss
        // timer.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Checks whether the display ID can be shown.
     *
     * @return True if the account is of personal type; otherwise false.
     */
    @Override
    public boolean isRecording() {
        boolean ret = account != null && account.isPersonalType();
        Log.d(TAG, "canShowDisplayID: ret={}", ret);
        return ret;
    }

    /**
     * Called when call declined
     */
    @Override
    public void onMeetDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        if (callView != null) {
            callView.dismiss();
        }
    }

    /**
     * Subscribes to the meet status and reads the group data of the account.
     */
    @Override
    public void bindModel(UserBinder binder) {
        // Starts the polling that feeds onRsvpStatusUpdated, onUserNotJoined, onUserJoined and
        // onMeetEnded. The binder argument is not read here.
        meetBinder.subscribe();
        if (account != null) {
            Log.d(TAG, "initialize: read group data for account");
            // Reads the account's group data with no result callback.
            account.readOrgByAccount(null);
        }
    }

    /**
     * Do the release
     */
    @Override
    public void destroy() {
        // Restores the initial flag and timestamp, releases the poller and stops the timer. The
        // handler is nulled afterwards, so the null checks here make a second destroy call a
        // no-op.
        joinedFromAnotherDevice = false;
        if (meetBinder != null) {
            meetBinder.release();
            meetBinder = null;
        }
        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
            handler = null;
            dismissRunnable = null;
        }
        lastRsvpUpdatedTime = -1;
    }

    /**
     * Checks whether it is host user
     *
     * @return True if this is a host  user
     */
    @Override
    public boolean isHostUser(UserProfile user) {
        // Any one of three conditions is enough: a personal-type account, a host account, or a
        // host user. A null account gives false for every user.
        return account != null && (account.isPersonalType() || account.getAccountData().isHostAccount() || user.isHost());
    }


    /**
     * Checks whether it is invited user
     *
     * @return True if it is an invited user
     */
    @Override
    public boolean isInvitedUser(UserProfile user) {
        // Any one of three conditions is enough: a business-type account, an owner user, or an
        // invited account. A null account gives false whatever the user is.
        return account != null && (account.isBusinessType() || user.isOwner() || account.getAccountData().isInvitedAccount());
    }

    /**
     * Updates the RSVP status of this meet for the account.
     *
     * @param needToDismiss Whether mCallView is needed to dismiss
     */
    @Override
    public void setRingtoneEnabled(boolean needToDismiss) {
        // There are three outcomes. With the call flag set and no join from another device, value
        // 20 is recorded. Without the call flag, value 30 is recorded. With the call flag set and
        // a join from another device, nothing is recorded.
        final boolean mIsUCMeet = meet.queryCallFlag();
        final FlowApi flowApi = new AccountListInteractor();
        Log.d(TAG, "dismiss: mIsUCMeet={}, closeImmediately={}, mIsJoinedFromAnotherDevice={}", mIsUCMeet, needToDismiss, joinedFromAnotherDevice);
        // The account is resolved again here, not taken from the field. A missing account skips
        // the update in every branch.
        final AccountEntity account = flowApi.findFlow(accountId);
        if (mIsUCMeet && !joinedFromAnotherDevice) {
            // The current account fetches the meet binder and applies moveFlowItem. Any other
            // account fetches a Call through retrieveMeetBinderByAccount and applies addFlowStep.
            if (account != null && account.isCurrentUser()) {
                Log.d(TAG, "dismiss: current account");
                MeetManager.getInstance().queryMeetAndRetrieve(meet.getMeetKey(), true, new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            flowApi.moveFlowItem(accountId, binder, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            } else if (account != null) {
                Log.d(TAG, "dismiss: background account");
                MeetManager.getInstance().retrieveMeetBinderByAccount(account.getUserId(), meet.getMeetKey(), new ResultListener<Call>() {
                    @Override
                    public void onSuccess(Call binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            flowApi.addFlowStep(accountId, binder, 20, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "retrieveMeetBinder: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            }
        } else if (!mIsUCMeet) {
            if (account != null && account.isCurrentUser()) {
                Log.d(TAG, "dismiss: current account");
                MeetManager.getInstance().queryMeetAndRetrieve(meet.getMeetKey(), true, new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            flowApi.moveFlowItem(accountId, binder, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            } else if (account != null) {
                Log.d(TAG, "dismiss: background account");
                MeetManager.getInstance().retrieveMeetBinderByAccount(account.getUserId(), meet.getMeetKey(), new ResultListener<Call>() {
                    @Override
                    public void onSuccess(Call binder) {
                        if (binder != null) {
                            Log.d(TAG, "dismiss: applied to this meet");
                            flowApi.addFlowStep(accountId, binder, 30, null);
                        } else {
                            Log.w(TAG, "dismiss: invalid meet!");
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e(TAG, "dismiss: errCode={}, errMsg={}", errCode, errMsg);
                    }
                });
            }
        }
        // The dismissal runs right away and does not wait for the asynchronous RSVP update to
        // finish.
        if (needToDismiss) {
            if (callView != null) {
                callView.dismiss();
            }
        }
    }

    /**
     * Checks whether privacy mode is on
     *
     * @return True if privacy mode is on
     */
    @Override
    public boolean isPrivacyModeOn() {
        // The result comes from account.isActive(). A null account gives false.
        boolean ret = account != null && account.isActive();
        Log.d(TAG, "isPrivacyPushEnabled: ret={}", ret);
        return ret;
    }

    /**
     * Called when not join.
     *
     * @param rsvpStatus        Rsvp status
     * @param rsvpUpdatedTime   The updated time of rsvp status
     */
    @Override
    public void onUserNotJoined(int rsvpStatus, long rsvpUpdatedTime) {
        Log.i(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", rsvpStatus, lastRsvpUpdatedTime, rsvpUpdatedTime);
        // Status 20 closes the view at once. Any other status reaches onRsvpStatusUpdated only
        // when a previous timestamp exists and differs from this one. Example: (10, 100) on the
        // first report only stores 100. A repeat of (10, 100) does nothing. A later (10, 150) then
        // dismisses the view through status 10.
        if (rsvpStatus == 20) {
            if (callView != null) {
                callView.dismiss();
            }
        } else if (lastRsvpUpdatedTime != -1 && (lastRsvpUpdatedTime != rsvpUpdatedTime)) {
            onRsvpStatusUpdated(rsvpStatus);
        }
        // The timestamp is stored on every report, whichever branch ran.
        lastRsvpUpdatedTime = rsvpUpdatedTime;
    }

    /**
     * Called when current meet ended
     */
    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        if (callView != null) {
            callView.onMeetEnded();
        }
    }

    /**
     * Called when user joined
     */
    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        // Records the join so a later setRingtoneEnabled skips the RSVP update when the meet's
        // call flag is set.
        joinedFromAnotherDevice = true;
        if (callView != null) {
            callView.onUserJoined();
        }
    }

    private void sendMeetMessage(UserBinder binder, String message) {
        // The message is posted into the binder's board. On success the view gets onRejected
        // instead of dismiss; a failure dismisses the view.
        MeetUtil.sendMeetInvitationToWorkspace(binder.getBoardId(), message, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callView != null) {
                    callView.onRejected();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callView != null) {
                    callView.dismiss();
                }
            }
        });
    }
}
