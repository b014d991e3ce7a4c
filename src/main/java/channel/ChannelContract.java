/*
 * Presenter that opens a chat channel with a person, reusing a matching one when it can, checks
 * whether an email or phone number belongs to a known member, and supplies the invitation text.
 * Every result goes to the attached ChannelView through onChannelReady, onError, onMemberChecked
 * or onInvitationMessage, and each callback drops its result when no view is attached. bindModel
 * has to run first because it creates both services and registers the session listener; attachView
 * then pushes the invitation text at once. destroy resets the relation service and unregisters the
 * listener, after which requests that go through requestCreateChannel do nothing.
 */
package channel;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.List;

import app.chat.live.MepClientDelegate;
import app.core.TermsManager;
import app.kit.ApplicationDelegate;
import app.ui.base.Presenter;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.res.StringRes;
import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.TeamRepository;
import session.ServiceLocator;
import app.util4.BoardMeetUtil;

public class ChannelContract implements Presenter<ChannelView, Void> {
    private static final String TAG = "ChannelContract";
    /**
     * Profile tag key whose value, when non-empty, replaces the default invitation text.
     */
    private static final String KEY_INVITATION_MESSAGE = "invitation_message";

    /**
     * Created in bindModel and set to null in destroy. requestCreateChannel skips work when it is
     * null, but the socialType 0 paths call it directly, so those need bindModel to have run.
     */
    private RelationInteractorImpl channelService;
    /**
     * Set only in bindModel; both registration checks use it without a null check.
     */
    private BizGroupInteractor memberService;
    private ChannelView view;

    /**
     * Added to the message manager in bindModel and removed in destroy; it forwards each change to
     * the view only while one is attached.
     */
    MeetFeatures.Listener sessionListener = new MeetFeatures.Listener() {
        @Override
        public void onChanged() {
            if (view != null) {
                view.onSessionChanged();
            }
        }
    };

    public ChannelContract() {

    }

    /**
     * Scans every binder known to the sync manager and returns the first active one that is a meet
     * channel with a valid item, has the requested social type and whose peer member has the
     * relation's user id. It returns null when none match, including when there are no binders.
     */
    private UserBinder findExistingChannel(UserRelation userRelation, int socialType) {
        for (UserBinder binder : SessionManager.getInstance().getSyncManager().getBinders()) {
            if (binder.isInactive()) {
                continue;
            }
            UserProfile partner = BoardMeetUtil.getPeerMemberOfMeet(binder);
            if (partner != null && BoardMeetUtil.isMeetChannelType(binder) && binder.getItem().isValid()
                    && binder.getSocialType() == socialType && TextUtils.equals(partner.getUserId(), userRelation.getUserId())) {
                return binder;
            }
        }

        return null;
    }

    /**
     * Asks the relation service to create a social connection; the callback receives a board id.
     * When the service is null, before bindModel or after destroy, nothing happens and the
     * callback never fires.
     */
    private void requestCreateChannel(String email,
                                      String displayName,
                                      String firstName,
                                      String lastName,
                                      String phoneNumber,
                                      String userId,
                                      int socialType,
                                      ResultListener<String> callback) {
        if (channelService != null) {
            channelService.createSocialConnection(email, displayName, firstName, lastName, phoneNumber, userId, socialType, callback);
        }
    }

    /**
     * Looks up a member by email. A hit is passed to onMemberChecked; any error is turned into
     * onMemberChecked(null), so the view sees "not found" and failure the same way.
     */
    public void checkEmailRegistered2(String email) {
        Log.d(TAG, "checkEmailRegistered(), email={}", email);

        memberService.retrieveMember(email, new ResultListener<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember entry) {
                Log.i(TAG, "checkEmailRegistered() onCompleted, bizGroupMember={}", entry);
                if (null != view) {
                    view.onMemberChecked(entry);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d(TAG, "checkEmailRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (null != view) {
                    view.onMemberChecked(null);
                }
            }
        });
    }

    /**
     * Same flow as the email check, but uses queryMember with the phone number.
     */
    public void checkPhoneNumberRegistered2(String phoneNumber) {
        Log.d(TAG, "checkPhoneNumberRegistered(), phoneNumber={}", phoneNumber);

        memberService.queryMember(phoneNumber, new ResultListener<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember entry) {
                Log.i(TAG, "checkPhoneNumberRegistered() onCompleted, bizGroupMember={}", entry);
                if (null != view) {
                    view.onMemberChecked(entry);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d(TAG, "checkPhoneNumberRegistered() onError, errorCode={}, message={}", errorCode, message);
                if (null != view) {
                    view.onMemberChecked(null);
                }
            }
        });
    }

    /**
     * Starts a channel from typed-in details rather than a stored contact. Social type 0 goes
     * through scheduleTimeSlot, then shareTimeSlot, while any other type creates a social
     * connection directly; either path ends in openBinderById with the new board id.
     */
    public void createChannel2(String displayName,
                               String firstName,
                               String lastName,
                               String email,
                               String phoneNumber,
                               int socialType,
                               String invitationMsg) {
        Log.d(TAG, "createChannel(). firstName={}, lastName={}, email={}, phoneNum={}, type={}, msg={}",
                firstName, lastName, email, phoneNumber, socialType, invitationMsg);
        if (socialType == 0) {

            // Returns without any view callback when bindModel has not run or destroy has cleared
            // the service.
            if (this.channelService == null) return;
            this.channelService.scheduleTimeSlot(displayName, firstName, lastName, email, "", phoneNumber, null, new ResultListener<UserRelation>() {
                @Override
                public void onSuccess(UserRelation userRelation) {
                    // A null relation ends the flow with no view callback at all.
                    if (userRelation == null) return;
                    channelService.shareTimeSlot(userRelation, false, new ResultListener<String>() {

                        @Override
                        public void onSuccess(String boardId) {
                            // The invitation text is posted to the new board only when the message
                            // cache's group is enabled and the text is non-empty; the result is
                            // only logged, so a failed post never reaches the view.
                            if (SessionManager.getInstance().getMessageCache().getGroup().isEnabled()) {
                                DocumentService binderFeedsService = new BinderFeedsInteractor();
                                Board binder = new Board();
                                binder.setId(boardId);
                                binderFeedsService.addDocumentListener(binder, null);
                                binderFeedsService.setListener(MepClientDelegate.getCustomContentProvider());
                                if (!TextUtils.isEmpty(invitationMsg)) {
                                    binderFeedsService.createFolder(invitationMsg, null, null, null, null, new ResultListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.i(TAG, "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError2(int errorCode, String message) {
                                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                                }
                            }
                            // Runs right after the message request is issued, without waiting for
                            // it, so the channel opens whether or not the text was posted.
                            openBinderById(boardId);

                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            if (null != view) {
                                view.onError(errorCode, message);
                            }

                        }
                    });
                }


                @Override
                public void onError2(int errorCode, String message) {
                    if (null != view) {
                        view.onError(errorCode, message);
                    }
                }
            });

        } else {
            // The user id is passed as null because only typed-in details exist here.
            requestCreateChannel(email, displayName, firstName, lastName, phoneNumber, null, socialType, new ResultListener<String>() {


                @Override
                public void onSuccess(String boardId) {
                    openBinderById(boardId);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (null != view) {
                        view.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Opens a channel for a stored contact; userObject must not be null, since its user id is read
     * first. With no known relation, a connection is created from the profile's own fields. With a
     * relation, type 0 reuses the binder found by user id or shares a new one, and other types
     * reuse the first binder matching findExistingChannel or create one.
     */
    public void createChannelForContact(UserProfile userObject, int socialType, String invitationMsg) {
        Log.d(TAG, "createChannel(), userObject={}, type={}", userObject, socialType);
        UserRelation userRelation = SessionManager.getInstance().getConferenceSession().getRelation(userObject.getUserId());
        Log.d(TAG, "createChannel(),userRelation={}", userObject);
        if (userRelation != null) {
            if (socialType == 0) {

                // Type 0 reuses any binder found for this user id, with no check of social type or
                // activity.
                UserBinder userBinder = SessionManager.getInstance().getSyncManager().findBinderByUserId(userRelation.getUserId());
                if (userBinder == null) {
                    // Called without a null check, so bindModel must have run before this path.
                    channelService.shareTimeSlot(userRelation, false, new ResultListener<String>() {
                        @Override
                        public void onSuccess(String boardId) {
                            if (SessionManager.getInstance().getMessageCache().getGroup().isEnabled()) {
                                DocumentService binderFeedsService = new BinderFeedsInteractor();

                                Board binder = new Board();
                                binder.setId(boardId);
                                binderFeedsService.addDocumentListener(binder, null);
                                binderFeedsService.setListener(MepClientDelegate.getCustomContentProvider());
                                if (!TextUtils.isEmpty(invitationMsg)) {
                                    binderFeedsService.createFolder(invitationMsg, null, null, null, null, new ResultListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.i(TAG, "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError2(int errorCode, String message) {
                                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                                }
                            }
                            openBinderById(boardId);

                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            if (null != view){
                                view.onError(errorCode,message);
                            }

                        }
                    });
                } else {
                    //如果已经有一个channel //创建message
                    if (SessionManager.getInstance().getMessageCache().getGroup().isEnabled()) {
                        DocumentService binderFeedsService = new BinderFeedsInteractor();

                        Board binder = new Board();
                        binder.setId(userBinder.getBoardId());
                        binderFeedsService.addDocumentListener(binder, null);
                        binderFeedsService.setListener(MepClientDelegate.getCustomContentProvider());
                        if (!TextUtils.isEmpty(invitationMsg)) {
                            binderFeedsService.createFolder(invitationMsg, null, null, null, null, new ResultListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.i(TAG, "forwardTextMessage: success");
                                }

                                @Override
                                public void onError2(int errorCode, String message) {
                                    Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                }
                            });
                        }
                    }
                    // An existing binder is reported at once, without openBinderById, and possibly
                    // before the invitation text has been posted.
                    if (null != view) {
                        view.onChannelReady(userBinder);
                    }

                }
            } else {
                //if social channel exists dont create new one
                final UserBinder binder = findExistingChannel(userRelation, socialType);
                Log.d(TAG, "createChannel(), userBinder={}", binder);

                // Only when no active channel of this social type exists with the same person is a
                // new one requested; the relation's fields and user id are sent.
                if (binder == null) {
                    requestCreateChannel(userRelation.getEmail(),
                            userRelation.getFullName(),
                            userRelation.getFirstName(),
                            userRelation.getLastName(),
                            userRelation.getPhoneNumber(),
                            userRelation.getUserId(),
                            socialType, new ResultListener<String>() {
                                @Override
                                public void onSuccess(String boardId) {
                                    openBinderById(boardId);
                                }

                                @Override
                                public void onError2(int errorCode, String message) {
                                    if (null != view) {
                                        view.onError(errorCode, message);
                                       
                                    }
                                }
                            });
                } else {
                    if (null != view) {
                        view.onChannelReady(binder);
                    }
                }
            }
        } else {
            // With no stored relation, the profile itself supplies the email, names, phone and
            // user id.
            requestCreateChannel(userObject.getEmail(),
                    userObject.getFullName(),
                    userObject.getFirstName(),
                    userObject.getLastName(),
                    userObject.getPhoneNumber(),
                    userObject.getUserId(),
                    socialType, new ResultListener<String>() {
                        @Override
                        public void onSuccess(String boardId) {
                            openBinderById(boardId);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            if (null != view) {
                                view.onError(errorCode, message);
                            }
                        }
                    });
        }
    }

   
    /**
     * Creates both services and registers sessionListener; this has to come before any request
     * method, and pairing it with destroy keeps the listener from staying registered.
     */
    public void bindModel(Void aVoid) {
        channelService = new RelationInteractorImpl();
        memberService = new TeamRepository();

        channelService.init(ServiceLocator.getApplicationContext(), null);
        SessionManager.getInstance().getMessageManager().addListener(this.sessionListener);

    }

    /**
     * Stores the view and immediately delivers the invitation text to it.
     */
    public void attachView(ChannelView view) {
        this.view = view;
        loadInvitationMessage();

    }

    /**
     * Clearing the view makes every later async result be dropped, though the requests themselves
     * still run.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Uses the first profile tag keyed invitation_message. A null tag list, a missing tag or an
     * empty value all fall back to the default string resource, so a tag holding "" still yields
     * the default text.
     */
    void loadInvitationMessage() {
        String invitationMessage = null;

        List<MxTag> tagList = MyProfileInteractorImpl.getInstance().getAllEntries();
        if (tagList != null) {
            for (MxTag mxTag : tagList) {
                if (KEY_INVITATION_MESSAGE.equals(mxTag.getKey())) {
                    invitationMessage = mxTag.getValue();
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(invitationMessage)) {
            invitationMessage = ApplicationDelegate.getStringResource(StringRes.defaultInvitationMessage);
        }

        if (null != view) {
            view.onInvitationMessage(invitationMessage);
        }

    }

    /**
     * Resets and drops the relation service, so requestCreateChannel turns into a no-op, and
     * unregisters the session listener added in bindModel.
     */
    @Override
    public void destroy() {
        if (this.channelService != null) {
            this.channelService.reset();
            this.channelService = null;
        }
        SessionManager.getInstance().getMessageManager().removeListener(this.sessionListener);

    }

    /**
     * Loads the full binder for a board id and hands it to onChannelReady, or reports the error,
     * in both cases only if a view is still attached.
     */
    private void openBinderById(String binderId) {
        TermsManager.getInstance().newFileService().getBinder(binderId, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (null != view) {
                    view.onChannelReady(binder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (null != view) {
                    view.onError(errorCode, message);
                }
            }
        });

    }
}
