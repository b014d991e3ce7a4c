package app.call2;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import session.ServiceLocator;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;

import app.meet3.BinderFeedsInteractor;
import app.meet3.ApiClient;
import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.DocumentService;
import app.meet3.EntryStore;
import app.meet3.MeetStatusSubscriber;
import app.meet3.MeetStatusSubscriberImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.FileInteractor;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;

import app.util5.MeetUtil;
import app.util5.SessionDisplayUtil;

import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;

import query.BinderQuery;

import app.chat.live.MepClientDelegate;

import app.util6.ContactRequest;

import app.ui.listener.ResultCallback;

public class MeetCallPresenter implements CallPresenter, MeetStatusSubscriber.MeetStatusListener, BoardApi.ItemListener {
    private static final String LOG_TAG = "e";
    private CallView view;
    private UserBinder meet;
    private BoardApi meetWatcher;
    private MeetStatusSubscriber statusMonitor;
    private ApiClient resource;
    private Handler handler = new Handler();
    private Runnable timeoutTask = null;

    public MeetCallPresenter() {
    }

    private void dismissOnFinalStatus(int status) {
        if ((status == 10 || status == 20 || status == 30) && this.view != null) {
            this.view.dismiss();
        }

    }

    private void forwardToNewChannel(final UserRelation chat, final String message) {
        FileInteractor interactor = new RelationInteractorImpl();
        interactor.init(ServiceLocator.get(), null);
        interactor.shareTimeSlot(chat, false, new ResultListener<String>() {
            @Override
            public void onSuccess(String channelId) {
                Log.i(MeetCallPresenter.LOG_TAG, "createAcmeChannel: chatID={}", channelId);
                if (!TextUtils.isEmpty(channelId)) {
                    Board channel = new Board();
                    channel.setBoardId(channelId);
                    DocumentService resource = new BinderFeedsInteractor();
                    resource.addDocumentListener(channel, null);
                    resource.setListener(MepClientDelegate.getCustomContentProvider());
                    resource.createFolder(message, null, null, null, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(MeetCallPresenter.LOG_TAG, "forwardTextMessage: success");
                            if (MeetCallPresenter.this.view != null) {
                                MeetCallPresenter.this.view.dismiss();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(MeetCallPresenter.LOG_TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                            if (MeetCallPresenter.this.view != null) {
                                MeetCallPresenter.this.view.dismiss();
                            }
                        }
                    });
                }

            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(MeetCallPresenter.LOG_TAG, "createAcmeChannel: errorCode={}, message={}", errorCode, errorMessage);
                if (MeetCallPresenter.this.view != null) {
                    MeetCallPresenter.this.view.dismiss();
                }

            }
        });
    }

    private void forwardToUser(final String message, boolean dryRun, UserProfile userProfile) {
        if (dryRun) {
            ContactRequest.createDirectConversation(userProfile, false, true, new ResultListener<String>() {
                @Override
                public void onSuccess(String chatId) {
                    if (MeetCallPresenter.this.view != null) {
                        UserBinder channel = new UserBinder();
                        channel.setBinderId(chatId);
                        MeetCallPresenter.this.view.showMeet(channel);
                    }

                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (MeetCallPresenter.this.view != null) {
                        MeetCallPresenter.this.view.dismiss();
                    }

                }
            });
        } else {
            BinderQuery userList = new BinderQuery();
            String userEmail = userProfile.getEmail();
            String mxid = userProfile.getUserId();
            boolean found;
            if (!TextUtils.isEmpty(mxid)) {
                userList.setUserIds(new ArrayList());
                userList.getUserIds().add(mxid);
            } else if (!TextUtils.isEmpty(userEmail)) {
                userList.setEmails(new ArrayList());
                userList.getEmails().add(userEmail);
            }

            EntryStore profile = MyProfileInteractorImpl.getInstance();
            String myEmail = profile.getConfig().getEmail();
            String myMxid = profile.getConfig().getUserId();
            List<String> emails = userList.getEmails();
            if (emails != null && !emails.isEmpty()) {
                found = false;

                String email1;
                for(Iterator<String> emailIterator = emails.iterator(); emailIterator.hasNext(); found = email1.equals(myEmail)) {
                    email1 = emailIterator.next();
                    if (found) {
                        break;
                    }
                }

                if (!found) {
                    emails.add(myEmail);
                }
            } else {
                emails = userList.getUserIds();
                found = false;

                String mxid1;
                for(Iterator<String> idIterator = emails.iterator(); idIterator.hasNext(); found = mxid1.equals(myMxid)) {
                    mxid1 = idIterator.next();
                    if (found) {
                        break;
                    }
                }

                if (!found) {
                    emails.add(myMxid);
                }
            }

            final BinderInteractorImpl resource = new BinderInteractorImpl();
            resource.openItem(userList, false, new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (message != null && !TextUtils.isEmpty(message)) {
                        DocumentService feeds = new BinderFeedsInteractor();
                        Board channel = new Board();
                        channel.setBoardId(userBinder.getBoardId());
                        feeds.addDocumentListener(channel, null);
                        feeds.setListener(MepClientDelegate.getCustomContentProvider());
                        feeds.createFolder(message, null, null, null, null, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.i(MeetCallPresenter.LOG_TAG, "forwardTextMessage: success");
                                if (MeetCallPresenter.this.view != null) {
                                    MeetCallPresenter.this.view.dismiss();
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                Log.e(MeetCallPresenter.LOG_TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMessage);
                                if (MeetCallPresenter.this.view != null) {
                                    MeetCallPresenter.this.view.dismiss();
                                }
                            }
                        });
                    }

                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    if (MeetCallPresenter.this.view != null) {
                        MeetCallPresenter.this.view.dismiss();
                    }

                }
            });
        }

    }

    private void joinMeet() {
        MeetManager.getInstance().joinScheduledMeet2(this.meet, new MeetManager.JoinListener() {
            @Override
            public void onJoined(String mid) {
                Log.i(MeetCallPresenter.LOG_TAG, "onMeetJoined: meetId={}", mid);
                if (MeetCallPresenter.this.view != null) {
                    MeetCallPresenter.this.view.onMeetJoined();
                }

            }

            @Override
            public void onWaiting(MeetManager.JoinState state) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(MeetCallPresenter.LOG_TAG, "onMeetJoinFailed: errCode={}, errMsg={}", errCode, errMsg);
            }
        });
    }

    private void rejectMeet(UserBinder channel, final String message) {
        MeetUtil.sendMeetInvitationToWorkspace(channel.getBoardId(), message, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (MeetCallPresenter.this.view != null) {
                    MeetCallPresenter.this.view.onRejected();
                }

            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (MeetCallPresenter.this.view != null) {
                    MeetCallPresenter.this.view.dismiss();
                }

            }
        });
    }

    @Override
    public void onRsvpStatusUpdated(int status) {
        Log.d(LOG_TAG, "onRSVPStatusChanged: newStatus={}", status);
        this.dismissOnFinalStatus(status);
    }

    @Override
    public boolean isRecording() {
        return SessionDisplayUtil.isRecording();
    }

    @Override
    public boolean isHostUser(UserProfile profile) {
        return SessionDisplayUtil.isSessionHost(profile);
    }

    @Override
    public boolean isInvitedUser(UserProfile profile) {
        return SessionDisplayUtil.isInvitedUser(profile);
    }

    @Override
    public boolean isPrivacyModeOn() {
        return SessionManager.getInstance().getMessageCache().getCurrentUser().isPrivacyModeEnabled();
    }

    private void handleNotJoined(final Board item, final String message) {
    }

    @Override
    public void showMessage(String message) {
        if (this.meet != null && this.meet.getBinder().isPersonalRoom()) {
            this.statusMonitor.unsubscribe();
            MyProfileInteractorImpl.getInstance().fetchSession(message, new ResultListener<Board>() {
                @Override
                public void onSuccess(Board session) {
                    if (session != null) {
                        if (session.isLocked()) {
                            if (MeetCallPresenter.this.view != null) {
                                MeetCallPresenter.this.view.showJoinInfo(session);
                            }
                        } else {
                            MeetCallPresenter.this.handleNotJoined(session, message);
                        }
                    }

                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetCallPresenter.LOG_TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        } else {
            this.joinMeet();
        }

    }

    @Override
    public void showStatus(final String message, final boolean dryRun) {
        VendorMeetService resource = new UserMeetsInteractor();
        if (this.meet != null) {
            resource.reorderPages(this.meet.getBoardId(), this.meet.isMxCallFlagOn() ? 20 : 30, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    GroupMembership user = null;
                    Iterator<GroupMembership> iterator = MeetCallPresenter.this.meet.getItems().iterator();

                    while(iterator.hasNext()) {
                        GroupMembership u = iterator.next();
                        if (!u.isHost() && u.isExpired()) {
                            user = u;
                            break;
                        }
                    }

                    UserBinder channel = null;
                    UserRelation chat = null;
                    UnreadBinderIndex indexer = SessionManager.getInstance().getSyncManager();
                    UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();
                    if (profile.isOwner() != user.isOwner()) {
                        chat = SessionManager.getInstance().getConferenceSession().getRelation(user.getUserId());
                        if (chat != null) {
                            channel = indexer.findBinderByUserId(user.getUserId());
                        }

                        if (channel == null) {
                            channel = indexer.findBinderByUserId(user.getUserId());
                        }
                    } else if (profile.isOwner()) {
                        channel = indexer.findBinderByUserId(user.getUserId());
                    }

                    if (channel != null) {
                        if (dryRun) {
                            if (MeetCallPresenter.this.view != null) {
                                MeetCallPresenter.this.view.showMeet(channel);
                            }
                        } else {
                            MeetCallPresenter.this.rejectMeet(channel, message);
                        }
                    } else if (chat != null) {
                        if (dryRun) {
                            if (MeetCallPresenter.this.view != null) {
                                MeetCallPresenter.this.view.showChannel(chat);
                            }
                        } else {
                            MeetCallPresenter.this.forwardToNewChannel(chat, message);
                        }
                    } else {
                        MeetCallPresenter.this.forwardToUser(message, dryRun, user);
                    }

                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetCallPresenter.LOG_TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                    if (MeetCallPresenter.this.view != null) {
                        MeetCallPresenter.this.view.dismiss();
                    }

                }
            });
        }

    }

    @Override
    public void detachView() {
        this.view = null;
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void attachView(CallView view) {
        this.view = view;
        view.setCallerName(SessionManager.getInstance().getMessageCache().getCurrentUser().getName());
        this.handler.postDelayed(this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (MeetCallPresenter.this.view != null) {
                    MeetCallPresenter.this.view.dismiss();
                }

            }
        }, 30000L);
    }

    @Override
    public void onMeetDeclined() {
        Log.d(LOG_TAG, "onUserDeclined: ");
        if (this.view != null) {
            this.view.dismiss();
        }

    }

    @Override
    public void onItemsAdded(List<UserBinder> items) {
    }

    @Override
    public void onItemsUpdated(List<UserBinder> items) {
    }

    @Override
    public void onItemsRemoved(List<UserBinder> items) {
        if (items != null) {
            Iterator<UserBinder> iterator = items.iterator();

            UserBinder binder;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                binder = iterator.next();
                Log.i(LOG_TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, this.meet);
            } while(this.view == null || binder == null || !binder.equals(this.meet));

            this.view.dismiss();
        }
    }

    @Override
    public void bindModel(UserBinder item) {
        this.meet = item;
        this.statusMonitor = new MeetStatusSubscriberImpl();
        this.statusMonitor.attach(item.getMeetSessionKey(), this);
        this.statusMonitor.subscribe();
        this.meetWatcher = new BinderInteractorImpl();
        this.meetWatcher.addListener(this);
        this.meetWatcher.listArchivedItems(false, null);
    }

    @Override
    public void destroy() {
        if (this.statusMonitor != null) {
            this.statusMonitor.unsubscribe();
            this.statusMonitor = null;
        }

        if (this.meetWatcher != null) {
            this.meetWatcher.clearCache();
            this.meetWatcher = null;
        }

        if (this.handler != null) {
            this.handler.removeCallbacks(this.timeoutTask);
            this.handler = null;
            this.timeoutTask = null;
        }

        if (this.resource != null) {
            this.resource.disconnect();
            this.resource = null;
        }

    }

    @Override
    public void setRingtoneEnabled(boolean dismiss) {
        Log.d(LOG_TAG, "dismiss: closeImmediately={}", dismiss);
        VendorMeetService resource = new UserMeetsInteractor();
        if (this.meet != null && this.meet.isMxCallFlagOn()) {
            Log.d(LOG_TAG, "dismiss: 1 on 1 call");
            resource.reorderPages(this.meet.getBoardId(), 20, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(MeetCallPresenter.LOG_TAG, "dismiss: completed");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetCallPresenter.LOG_TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else if (this.meet != null) {
            Log.d(LOG_TAG, "dismiss: normal meet");
            resource.reorderPages(this.meet.getBoardId(), 30, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(MeetCallPresenter.LOG_TAG, "dismiss: completed");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(MeetCallPresenter.LOG_TAG, "dismiss: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        } else {
            Log.w(LOG_TAG, "dismiss: invalid meet!");
        }

        if (this.view != null && dismiss) {
            this.view.dismiss();
        }

    }

    @Override
    public void onUserNotJoined(int status, long duration) {
        Log.d(LOG_TAG, "onUserNotJoin: rsvpStatus={}", status);
        if (status == 20 && this.view != null) {
            this.view.dismiss();
        }

    }

    @Override
    public void onMeetEnded() {
        Log.d(LOG_TAG, "onMeetEnded: ");
        if (this.view != null) {
            this.view.onMeetEnded();
        }

    }

    @Override
    public void onUserJoined() {
        Log.d(LOG_TAG, "onUserJoined: ");
        if (this.view != null) {
            this.view.onUserJoined();
        }

    }
}
