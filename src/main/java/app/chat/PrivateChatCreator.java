/*
 * Gets a board id for a one-to-one chat with a given user, reusing an existing conversation when
 * one is found and otherwise creating one by one of three routes. execute first looks up a binder
 * with the peer. If none is found, it creates a direct or regular local conversation when
 * DIRECT_CHAT is on, builds a relation and then a channel for restricted peers, or else opens a
 * binder for the two participants. Each route passes an id or an error to the inherited callback.
 * The relation and conversation fields are not cleared between calls, so a second execute on the
 * same instance can reuse a conversation found by the first.
 */
package app.chat;

import android.text.TextUtils;

import app.chat.live.MepClientDelegate;
import app.model.UserBoard;
import app.model.Board;
import app.model.UserProfile;
import app.model.UserRelation;
import app.model.UserBinder;
import app.ui.listener.ResultCallback;
import app.util6.ContactRequest;

import com.belrazo.util.Log;

import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import app.sync.UserRelationManager;

import feature.FeatureToggles;

import java.util.ArrayList;
import java.util.List;

import app.res.FeatureFlags;
import session.ServiceLocator;

import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.BinderInteractorImpl;
import app.meet3.EntryStore;
import app.meet3.FileInteractor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;

import query.BinderQuery;

/**
 * Creates a valid conversation for private chat
 */
public class PrivateChatCreator extends AsyncHandler<UserProfile, ResultCallback<String>> {

    private static final String TAG = "CreatePrivateChat";

    /**
     * Fixed at construction and consulted only when DIRECT_CHAT is enabled, where it picks the
     * direct conversation call over the regular one.
     */
    private final boolean direct;
    private UserRelationManager chatService;
    private FileInteractor relationApi;

    private UserRelation relation;
    /**
     * Non-null after resolveExistingChat means execute reports this conversation's board id and
     * creates nothing.
     */
    private UserBoard conversation;

    public PrivateChatCreator(ResultCallback<String> callback) {
        this(false, callback);
    }

    public PrivateChatCreator(boolean direct, ResultCallback<String> callback) {
        super(callback);
        this.direct = direct;

        // The relation interactor is created and initialised with the app session here, so
        // relationApi is set for the life of the object.
        chatService = SessionManager.getInstance().getConferenceSession();
        relationApi = new RelationInteractorImpl();
        relationApi.init(ServiceLocator.getAppSession(), null);
    }

    /**
     * Looks up an existing binder with the peer according to the owner flags. When exactly one
     * side is an owner, it fetches the relation and then the binder by the peer's user id. When
     * both are owners, it fetches only the binder. When neither is, it leaves conversation as it
     * was.
     */
    private void resolveExistingChat(UserProfile peerUser) {
        UnreadBinderIndex bindersManager = SessionManager.getInstance().getSyncManager();
        UserProfile myProfile = MyProfileInteractorImpl.getInstance().getConfig();

        if (myProfile.isOwner() != peerUser.isOwner()) {
            relation = chatService.getRelation(peerUser.getUserId());
            if (relation != null)
                conversation = bindersManager.findBinderByUserId(peerUser.getUserId());

            if (conversation == null)
                conversation = bindersManager.findBinderByUserId(peerUser.getUserId());
        } else if (myProfile.isOwner()) {
            conversation = bindersManager.findBinderByUserId(peerUser.getUserId());
        }
    }

    /**
     * Second step of the restricted-peer route: shares the relation through shareTimeSlot and
     * passes the resulting channel id, or the error, to the callback.
     */
    private void createChannel(final UserRelation relation) {
        if (relationApi != null) {
            relationApi.shareTimeSlot(relation, false, new ResultListener<String>() {
                @Override
                public void onSuccess(final String channelId) {
                    Log.i(TAG, "createBelrazoChannel: chatID={}", channelId);
                    if (callback != null) {
                        callback.onSuccess(channelId);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Create private chat
     *
     * @param text optional message to send to the new chat
     */
    private void startPrivateChat(UserProfile peerUser, final String text) {
        BinderQuery binderQuery = new BinderQuery();

        final String email = peerUser.getEmail();
        final String userId = peerUser.getUserId();
        // The user id takes priority: a peer that has both is matched by user id only, and its
        // email is ignored.
        if (!TextUtils.isEmpty(userId)) {
            binderQuery.setUserIds(new ArrayList<String>());
            binderQuery.getUserIds().add(userId);
        } else if (!TextUtils.isEmpty(email)) {
            binderQuery.setEmails(new ArrayList<String>());
            binderQuery.getEmails().add(email);
        }


        //验证范围
        EntryStore accs = MyProfileInteractorImpl.getInstance();
        final String accountEmail = accs.getConfig().getEmail();
        final String accountUserId = accs.getConfig().getUserId();

        // The query holds either emails or user ids, not both, so the same participant check runs
        // on whichever list was filled; for example, peer id u2 and own id u1 give [u2, u1], size
        // 2, which passes.
        List<String> emails = binderQuery.getEmails();
        String emailFlag = emails == null || emails.isEmpty() ? "0" : "1";
        if (emailFlag.equals("1")) {
            boolean contain = false;
            for (String id : emails) {
                if (id.equals(accountEmail)) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                emails.add(accountEmail);
            }

            // A size of one or less means the peer's key equals this account's own key, so nothing
            // was added, and error 500 is reported instead of opening a chat with oneself.
            if (emails.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        } else {
            List<String> userIds = binderQuery.getUserIds();
            boolean contain = false;
            for (String id : userIds) {
                if (id.equals(accountUserId)) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                userIds.add(accountUserId);
            }
            if (userIds.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat user ids is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        }

        // Requests the binder that matches the query; on success its board id goes to the
        // callback, and on failure the error is passed through unchanged.
        BinderInteractorImpl binderApi = new BinderInteractorImpl();
        binderApi.openItem(binderQuery, false, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                //forward the message if needed
                if (text != null && !TextUtils.isEmpty(text.trim())) {
                    DocumentService documentService = new BinderFeedsInteractor();
                    Board board = new Board();
                    board.setBoardId(binder.getBoardId());
                    documentService.addDocumentListener(board, null);
                    documentService.setListener(MepClientDelegate.getCustomContentProvider());
                    documentService.createFolder(text.trim(), null, null, null, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void params) {
                            Log.i(TAG, "forwardTextMessage: success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, errorMsg);
                        }
                    });
                }

                if (callback != null) {
                    callback.onSuccess(binder.getBoardId());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Both branches forward the conversation id or error straight to the callback; they differ
     * only in which ContactRequest call makes the conversation, with the direct call given false
     * and true flags.
     */
    private void createLocalChat(final UserProfile peerUser) {
        if (direct) {
            Log.d(TAG, "createLocalChat: create direct conversation");
            ContactRequest.createDirectConversation(peerUser, false, true, new ResultListener<String>() {
                @Override
                public void onSuccess(String conversationId) {
                    if (callback != null) {
                        callback.onSuccess(conversationId);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });

        } else {
            ContactRequest.createConversation(peerUser, new ResultListener<String>() {
                @Override
                public void onSuccess(String conversationId) {
                    if (callback != null) {
                        callback.onSuccess(conversationId);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    /**
     * First step of the restricted-peer route: builds a relation from the peer's names and email,
     * then hands it to createChannel. A null peer only logs a warning, and the callback is never
     * called.
     */
    private void createRelation(final UserProfile peerUser) {
        if (peerUser == null) {
            Log.w(TAG, "createRelation: no peer user!");
            return;
        }

        if (relationApi != null) {
            relationApi.scheduleTimeSlot(peerUser.getFullName(), peerUser.getFirstName(), peerUser.getLastName(), peerUser.getEmail(), null, null, null, new ResultListener<UserRelation>() {
                @Override
                public void onSuccess(UserRelation relation) {
                    Log.i(TAG, "createRelation: success");
                    createChannel(relation);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createRelation: errorCode={}, message={}", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }


    @Override
    public void execute(final UserProfile peerUser) {
        // The lookup must run first, because it fills conversation, and a found conversation skips
        // all creation.
        resolveExistingChat(peerUser);
        if (conversation != null) {
            if (callback != null)
                callback.onSuccess(conversation.getBoardId());
        } else {
            FeatureToggles toggles = FeatureToggles.getInstance();
            // Route order matters: with DIRECT_CHAT on, even a restricted peer gets a local
            // conversation rather than a relation.
            if (toggles.isEnabled(FeatureFlags.DIRECT_CHAT)) {
                createLocalChat(peerUser);

            } else if (peerUser.isRestricted()) {
                createRelation(peerUser);

            } else {
                // No text is forwarded on this route.
                startPrivateChat(peerUser, null);
            }
        }
    }
}
