/*
 * Presents one chat binder: it binds a UserBinder to feed, API, file, action and pin services,
 * keeps a window of loaded feeds with its paging state, and pushes results to ChatView. bindModel
 * must run first to create the board and services, attachView then registers on the EventBus and
 * starts the binder load, and onOnlineChanged, called when that load finishes, starts history,
 * key-value entries, settings, members, tags and actions and replays a pending sync.
 * baseFeedSequence, baseFeedKey and baseFeedOffset choose where history opens, feeds caches the
 * loaded window and reachedEnd marks that the newest feeds are in it. Sticky bus events finish
 * copy, move, forward and email flows staged earlier in the pending fields, and cleanup releases
 * every service, the timer and the bus registration.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;

import com.google.gson.Gson;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.action.ActionEntity;
import app.action.ActionsInteractor;
import app.action.BinderActionsInteractorImpl;

import app.kit.ApplicationDelegate;

import app.ui.base.ActionSpan;
import app.ui.base.BasePresenter;

import app.util6.ContactRequest;

import app.chat3.Chat;
import app.chat3.ChatController;

import session.ServiceLocator;

import app.meetings.model.BusEvent;
import app.meetings.model.MeetingEvent;

import feature.FeatureToggles;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderService;
import app.meet3.RelationInteractorImpl;
import app.meet3.BoardFlowManager;
import app.meet3.BoardFlowService;
import app.meet3.DocumentService;
import app.meet3.BinderFeedsInteractor;
import interactor.DueDateInteractor;
import app.meet3.EventNotifier;
import interactor.FeedActionInteractor;
import app.meet3.FileManager;
import app.meet3.MyProfileInteractorImpl;
import interactor.PageInteractor;
import interactor.PageInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TodoInteractor;
import app.meet3.TodoDetailInteractor;
import app.meet3.TodoProfileInteractor;
import app.meet3.MeetingService;
import app.meet3.FileUploadManager;

import app.chat.item.ContactInfo;
import app.chat.item.DecoratedFeed;

import app.binder.file.Lifecycle;

import app.sync.PagedChangeListener;
import app.sync.PinCache;
import app.sync.SessionManager;
import app.sync.UserRelationManager;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Board;
import app.model.Board;
import app.model.Comment;
import app.model.Feed;
import app.model.Folder;
import app.model.Bot;
import app.model.GroupMembership;
import app.model.KeyValueEntry;
import app.model.Page;
import app.model.PageElement;
import app.model.Element;
import app.model.Resource;
import app.model.Task;
import app.model.SignatureFile;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.model.WorkflowStep;
import app.model.WorkflowTask;

import notify.NotificationCleaner;

import org.parceler.Parcels;

import payload.TextPayload;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.MepClientInternal;
import app.res.PluralRes;
import app.res.StringRes;

import app.richtext.BbcodeUtils;

import route.ChatRouter;
import route.ErrorHandler;
import app.meet.config.MeetFeatureConfig;

import app.core.KeyValueCache;
import app.chat3.ChatMember;
import app.core.TermsManager;

import task.TaskRunner;

import util.StringUtils;

import theme.ThemeUtils;

import app.invite.ui.PageEventBridge;

import app.util4.ActorNameUtils;
import util.BinderUtils;
import app.util4.ChatPermissions;
import app.util4.PostActivityUtil;
import app.util4.DateTimeUtils;
import util.DueDateUtils;
import util.FeedUtils;
import app.meet3.TransactionFeedInteractor;
import app.model.BinderTransaction;
import app.util4.ChatFileUtils;
import app.util4.ItemLookup;
import app.util4.StatusMessages;
import app.util4.LinkPreviewUtil;
import app.link.LinkUtils;
import app.util4.PageDrawUtils;
import app.model.MessageEntity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import app.transactions.BinderTransactionFragment;
import app.call3.CallManager;
import app.core.UserItem;
import app.repository.Fetcher;
import app.ui.listener.ResultCallback;
import call.CallSession;

/**
 * The same object is handed to the services as API client listener, document listener, load
 * listener and actions callback, so many of the empty methods near the end only satisfy those
 * interfaces.
 */
public class ChatPresenterImpl extends BasePresenter<ChatView, UserBinder> implements ChatPresenter, ChatItemFormatter,
        ApiClient.EventListener2, Lifecycle, DocumentService.DocumentListener, ApiClient.LoadListener,
        ActionsInteractor.ActionsCallback, DocumentService.Marker {
    /**
     * Set as soon as syncLocalBoard sends its request; refreshMembers and cleanup reset it, and
     * while it is set syncLocalBoard does nothing.
     */
    private boolean boardSynced;
    /**
     * Created in bindModel for relation actions such as time-slot sharing and social connections;
     * null after cleanup, which every caller checks.
     */
    private RelationInteractorImpl boardActionInteractor;
    /**
     * Set from the API_BELRAZO_SOCIAL_SUSPENDED entry and read by the send state, isSendEnabled
     * and the permission flags.
     */
    private boolean socialSuspended;
    private PinCache pinManager;
    /**
     * The action list of the latest onActionsLoaded; the daily timer task reads it on the timer
     * thread.
     */
    private List<ActionEntity> feedItems;
    /**
     * Daemon timer for the daily due-date refresh; replaced on each actions load and cancelled in
     * cleanup.
     */
    private Timer refreshTimer;
    /**
     * Set by onCallbackResult on an SR board; onOnlineChanged passes it to onCallbackResult once
     * more and then clears it.
     */
    private ResultListener<Void> pendingSyncCallback;
    private DocumentService feedService;
    private ApiClient chatService;
    private BinderService fileService;
    private ActionsInteractor subscriptionService;
    private UserRelationManager binderBridge;
    /**
     * The relation that relationListener is subscribed to in onOnlineChanged and unsubscribed from
     * in cleanup; null before that, which also keeps showPopup from sharing a time slot.
     */
    private UserRelation listenerToken;
    private UserBinder binder;
    /**
     * Created in bindModel holding only the binder's board id and registered with the feed
     * service; every board check in this class reads it.
     */
    private Board board;
    /**
     * Looked up in attachView and possibly null, so each use checks both it and the getter it
     * needs.
     */
    private ChatController chatController;
    /**
     * From the settings map key has_board_owner_delegate; false until that map arrives, and
     * returned by isSelf2.
     */
    private boolean boardOwnerDelegate;
    /**
     * The settings map's "tags" entry; null until loaded, then read by isMuted and
     * isAddFileAllowed.
     */
    private Map<String, String> binderTags;
    /**
     * Staged items, each consumed by one sticky bus event: pendingTodo by 115, pendingFeed by 119,
     * pendingFileItem and pendingFileLink by 112, pendingFiles by 124. Each is cleared when its
     * request finishes or its target is missing, and all are cleared by cleanup.
     */
    private WorkflowTask pendingTodo = null;
    private Feed pendingFeed = null;
    private Resource pendingFileItem = null;
    private BinderFile pendingFileLink = null;
    private List<BinderFile> pendingFiles = null;
    /**
     * Holds the result of the last subscribeElements callback; subscribeElements returns this
     * value, so its answer lags one call behind.
     */
    private AtomicReference<List<Element>> elementsRef = new AtomicReference<>();
    /**
     * Where the first history page is loaded: either a feed sequence, or a search key with an
     * offset. setSearchQuery sets one form and clears the other, and reloadHistory resolves the
     * key form into a sequence.
     */
    private Long baseFeedSequence = null;
    private String baseFeedKey = null;
    private Long baseFeedOffset = null;
    /**
     * The loaded feed window. Backward pages are inserted at the front and forward pages appended
     * at the back, so its first and last entries are the anchors for paging.
     */
    private final LinkedList<Feed> feeds = new LinkedList<>();
    /**
     * True once the newest feeds are in the window: set by an empty forward page or by loading the
     * latest page, and cleared when history is loaded around a sequence.
     */
    private boolean reachedEnd = false;
    /**
     * Null before the first load result, then the online flag from onOnlineChanged or TRUE from
     * onComplete; isChannel uses the null state to choose its source.
     */
    private Boolean upToDate = null;
    /**
     * Whether the chat screen is shown; markBinderSeen syncs the notification state only while
     * this is true.
     */
    private boolean chatVisible = true;
    /**
     * The last first-unread timestamp seen, compared by notifyUnreadChanged to suppress repeats.
     */
    private long lastUnreadSequence = 0L;
    /**
     * Members last loaded by dismissDialog, passed with the recipient lists to setRecipients.
     */
    private List<GroupMembership> members = new ArrayList<>();
    /**
     * Entity id to due date, or 0 for entities that are neither steps nor tasks, as of the
     * previous actions load.
     */
    private HashMap<String, Long> feedVersions = new HashMap<>();
    /**
     * Set by bus event 219; while true, board type 100 binders still apply notification changes
     * and isAvailable returns false.
     */
    private boolean contentHidden = false;

    // Refreshes the due-date markers of the listed items when the daily timer fires.
    private Handler dueDateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Handler() without a Looper binds to the looper of the thread that builds the
            // presenter, so messages sent from the timer thread are handled there, where the view
            // may be touched.
            if (ChatPresenterImpl.this.view != null) {
                // message.obj is the id list copied in the timer task, and true is passed in the
                // place of dueChanged from onActionsLoaded.
                ChatPresenterImpl.this.view.onActionItemsChanged((List) message.obj, true);
            }
        }
    };

    private final UserRelationManager.RelationListener relationListener = new UserRelationManager.RelationListener() {
        @Override
        public void onRelationDeleted(UserRelation rel) {
            // Any change to the watched relation recomputes the send state and the permission
            // flags.
            ChatPresenterImpl.this.updateEditState();
            ChatPresenterImpl.this.scrollToBottom();
        }

        @Override
        public void onRelationUpdated(UserRelation rel) {
            ChatPresenterImpl.this.updateEditState();
            ChatPresenterImpl.this.scrollToBottom();
        }
    };

    /**
     * Registered with the binder manager in bindModel and removed in cleanup. Only the first item
     * carrying this binder's board id is used, and board type 100 binders change nothing.
     */
    private PagedChangeListener<UserBinder> binderEventListener = new PagedChangeListener<UserBinder>() {
        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            if (ChatPresenterImpl.this.binder == null) {
                return;
            }
            for (UserBinder b : items) {
                if (!b.getBoardId().equals(ChatPresenterImpl.this.binder.getBoardId())) {
                    continue;
                }
                if (!b.isBoardType100()) {
                    // The archive and auto-archive flags of the updated binder decide the buttons.
                    ChatPresenterImpl.this.view.setButtonsEnabled(b.isArchive(), b.isAutoArchive());
                }
                break;
            }
        }

        @Override
        public void onItemsAdded(Collection<UserBinder> items) {
            // Added binders are handled exactly as updated ones.
            if (ChatPresenterImpl.this.binder == null) {
                return;
            }
            for (UserBinder b : items) {
                if (!b.getBoardId().equals(ChatPresenterImpl.this.binder.getBoardId())) {
                    continue;
                }
                if (!b.isBoardType100()) {
                    ChatPresenterImpl.this.view.setButtonsEnabled(b.isArchive(), b.isAutoArchive());
                }
                break;
            }
        }

        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {
        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> items) {
        }
    };

    /**
     * Board type 100 binders change notification state only while content is hidden. All other
     * binders always follow the given value.
     */
    private void syncBinderState(boolean synced) {
        if (this.binder != null) {
            if (this.binder.isBoardType100()) {
                // With content not hidden, a type 100 binder ignores the call; bus event 219 with
                // TRUE sets the flag first and then calls this with false, so its notifications
                // are turned off.
                if (this.contentHidden) {
                    this.binder.setNotificationsEnabled(synced, null);
                }
            } else {
                this.binder.setNotificationsEnabled(synced, null);
            }
        }
    }

    private void maybeTriggerRefresh(List<Feed> feeds) {
        // Sends status 10 at most once per batch, for the first server feed whose type is not 104,
        // 250 or 500. This happens only on a local, non-SR board with access type 0, 40 or 50.
        if (this.board != null && !this.board.isSr() && this.board.isLocal()
                && (this.board.getAccessType() == 40L || this.board.getAccessType() == 0L || this.board.getAccessType() == 50L)
                && feeds != null && !feeds.isEmpty()) {
            // The loop returns on the first match, so a batch of many feeds still sends a single
            // status update.
            for (Feed feed : feeds) {
                if (feed.isServerFeed() && feed.getType() != 104 && feed.getType() != 250 && feed.getType() != 500) {
                    updateChatStatus(10L);
                    return;
                }
            }
        }
    }

    /**
     * Inbox only. A stored per-org flag wins: "0" shows the divider and any other value hides it.
     * Without the flag, the divider is hidden only when the inbox is enabled and the user can
     * neither search nor print. A null entry list leaves the divider as it is.
     */
    private void updateInboxTip(List<KeyValueEntry> entries) {
        if (!this.board.isInbox()) {
            return;
        }
        if (entries != null) {
            for (KeyValueEntry entry : entries) {
                // The key includes the current org id, so a flag stored for another org is
                // ignored, and the first matching entry wins.
                if (entry.getKey().equals("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getConfig().getOrgId())) {
                    if (this.view != null) {
                        this.view.setDividerVisible("0".equals(entry.getValue()));
                    }
                    return;
                }
            }
            // Reached only when the list holds no flag for this org, including an empty list.
            // Example: inbox enabled and a user who can search but not print keeps isShown true.
            boolean inboxEnabled = MyProfileInteractorImpl.getInstance().getConfig().isInboxEnabled();
            boolean isShown = true;
            if (inboxEnabled) {
                // isSelf2 is the owner-delegate flag from the settings map, so the answer can
                // change once that map arrives.
                ChatPermissions chatPermissions = new ChatPermissions(this.board, isSelf2());
                if (!chatPermissions.canSearch() && !chatPermissions.canPrint()) {
                    isShown = false;
                }
            }
            if (this.view != null) {
                this.view.setDividerVisible(isShown);
            }
        }
    }

    /**
     * Called with every key-value list this presenter receives: the subscription list in
     * onOnlineChanged, and the lists of onLoaded, onSaved and onDeleted.
     */
    private void updateSocialSuspended(List<KeyValueEntry> entries) {
        if (entries != null) {
            for (KeyValueEntry entry : entries) {
                // A value of "1" means suspended. Other values, and a key that is not present,
                // leave the send state unchanged.
                if (entry.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    this.socialSuspended = "1".equals(entry.getValue());
                    if (this.view != null) {
                        // setLoadingMore receives the suspended flag itself.
                        this.view.setLoadingMore(this.socialSuspended);
                    }
                    // Both calls read socialSuspended, so they must run after it is set.
                    updateEditState();
                    scrollToBottom();
                    return;
                }
            }
        }
    }

    /**
     * A board is restricted only when its feed item is an attachment and either its access type is
     * 40 or 60 or it is an SR board.
     */
    static boolean isRestrictedBinder(Board binder) {
        // Looks up the item the board's feed points to; when none is found the board is not
        // restricted, whatever its access type.
        Board room = ItemLookup.findItemById(binder.getFeed());
        if (room == null) {
            return false;
        }
        long accessType = binder.getAccessType();
        // Example: an attachment item with access type 40 is restricted; with access type 50 it is
        // restricted only on an SR board.
        return room.isAttachment() && (accessType == 40 || accessType == 60 || binder.isSr());
    }

    private void checkNoPinnedItems() {
        // Called from onItemsRemoved, so it reads the session's member list as it stands after the
        // removal.
        if (this.chatService == null) {
            return;
        }
        boolean isHost = false;
        // When no member of the session is the host, any pending delete action is cancelled.
        for (GroupMembership member : this.chatService.getSession().getMembers()) {
            if (member.isHost()) {
                isHost = true;
                break;
            }
        }
        if (!isHost) {
            cancelPendingAction();
        }
    }

    private void syncLocalBoard(final ResultListener<UserBinder> callback) {
        if (!this.boardSynced) {
            // Two steps: ContactRequest syncs the board and returns a string, which queryBinder
            // resolves into a UserBinder; only then is FEED_CREATED posted and the callback told.
            ContactRequest.syncLocalBoard(this.board.getId(), new ResultListener<String>() {
                @Override
                public void onSuccess(String input) {
                    Log.i("ChatPresenterImpl", "syncLocalBoard: response={}", input);
                    TermsManager.getInstance().newFileService().queryBinder(input, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder result) {
                            Log.i("ChatPresenterImpl", "queryBinder: success");
                            // The event carries this board's id and the resolved binder.
                            MeetingEvent feedEvent = new MeetingEvent(MeetingEvent.MeetingEventType.FEED_CREATED, ChatPresenterImpl.this.board.getId(), result);
                            EventBus.getDefault().post(feedEvent);
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            Log.e("ChatPresenterImpl", "queryBinder: errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                            if (callback != null) {
                                callback.onError2(errorCode, errorMsg);
                            }
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    // A failure of the first step logs and hands the error code to
                    // setProgressValue; the callback given to syncLocalBoard is not called on this
                    // path.
                    Log.e("ChatPresenterImpl", "syncLocalBoard: errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setProgressValue(errorCode);
                    }
                }
            });
            // The flag is set when the request is made, not when it completes, so a failed sync is
            // not retried until refreshMembers resets the flag.
            this.boardSynced = true;
        }
    }

    private void refreshBinderView() {
        if (this.view != null) {
            // false is passed here, while updateChatStatus passes true after a failed status 10 or
            // 12 update.
            this.view.updateHeader(this.board, false);
        }
    }

    private void notifyUnreadChanged(GroupMembership selfBoardUser) {
        if (selfBoardUser != null) {
            long timestamp = selfBoardUser.getFirstUnreadFeedTimestamp();
            // The view is told only when the unread timestamp is nonzero and differs from the last
            // one. The stored value is updated in every case.
            if (!(timestamp == this.lastUnreadSequence || timestamp == 0 || this.view == null)) {
                // Example: with 500 stored, a new 500 tells nothing; a new 0 tells nothing and
                // stores 0; a following 500 is then told again.
                this.view.setRemainingTime(timestamp);
            }
            this.lastUnreadSequence = timestamp;
        }
    }

    private void refreshUnreadCount() {
        if (this.board != null) {
            GroupMembership selfMember = this.board.getSelfBoardUser();
            if (this.view != null) {
                // The pending-action count is shown for an owner delegate with delegate
                // permission, for a team member while isSelf2 is true, or on any relation board;
                // every other case, including no self member, shows 0.
                if (selfMember != null && ((selfMember.isOwnerDelegate() && MyProfileInteractorImpl.getInstance().hasDelegatePermission()) || ((selfMember.isFromTeam() && isSelf2()) || this.board.isRelation()))) {
                    this.view.setCount(this.board.getPendingActionCount());
                    return;
                }
                this.view.setCount(0);
            }
        }
    }

    private void updateEditState() {
        // Only user-type boards are touched; on other boards the view keeps the send state it has.
        if (this.view != null && this.board != null && this.board.isUserType()) {
            int channelStatus = BinderUtils.getChannelStatus(this.board);
            // The view is told whether the relation is pending: channel status 10 or 20, or social
            // features suspended without owner delegation. It never is for SR boards.
            this.view.setSendEnabled((this.board.isSr() || !(channelStatus == 10 || channelStatus == 20 || (this.socialSuspended && !this.board.isOwnerDelegateEnabled()))) ? false : true);
        }
    }

    private void markBinderSeen(boolean seen) {
        // The notification state is synced only while the chat is visible, but the binder's posted
        // notifications are cancelled in every case.
        if (this.chatVisible) {
            syncBinderState(seen);
        }
        if (this.binder != null) {
            NotificationCleaner.getInstance().cancelBinderNotifications(this.binder.getBoardId());
        }
    }

    private void cancelPendingAction() {
        // The controller's delete action is called with null, so no item is attached to it.
        if (this.view != null && this.chatController != null && this.chatController.getOnDelete() != null) {
            this.chatController.getOnDelete().onAction(null);
        }
    }

    private void deleteSelectedFiles(SignatureFile signatureFile) {
        // Read-only signature files are left alone. Pages contribute their parent file, and other
        // entity kinds are skipped. The temporary manager is cleaned up after either result.
        if (signatureFile != null && !signatureFile.isReadonly()) {
            // Entries that are neither files nor pages are left out, as are pages without a file;
            // an empty list is still sent.
            List<BinderEntity> entities = signatureFile.getFiles();
            List<BinderItem> binderFiles = new ArrayList<>();
            for (BinderEntity entity : entities) {
                if (entity instanceof BinderFile) {
                    binderFiles.add((BinderFile) entity);
                    continue;
                }
                if (entity instanceof Page) {
                    BinderFile file = ((Page) entity).getFile();
                    if (file != null) {
                        binderFiles.add(file);
                    }
                }
            }
            // Each call makes its own FileManager on the chat session and releases it in the
            // callback. It needs chatService, so it works only between bindModel and cleanup.
            final BinderService fileManager = new FileManager();
            fileManager.initWithListeners(this.chatService.getSession(), null, null);
            fileManager.deleteFiles(binderFiles, new ResultListener<Void>() {
                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "deleteFiles(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    fileManager.release();
                }

                @Override
                public void onSuccess(Void aVoid) {
                    fileManager.release();
                }
            });
        }
    }

    private UserProfile getBinderItem() {
        // Null before bindModel and after cleanup, when boardActionInteractor is null.
        if (this.boardActionInteractor != null && this.binder != null) {
            // Board type 0 looks up the relation, and any other type looks up the self member.
            if (this.binder.getBoardType() == 0) {
                return SessionManager.getInstance().getConferenceSession().getRelationOf(this.binder);
            }
            return UserRelationManager.findSelfMember2(this.binder);
        }
        return null;
    }

    private void moveFiles(BusEvent event) {
        // Handles bus event 126. Only module 2 with a BinderFileVO entity goes on; the file is
        // rebuilt from just its item id and object id, the target binder comes from the event data
        // and the folder from the optional BinderFolderVO.
        Bundle arg = event.getBundle();
        if (arg == null) {
            return;
        }
        if (arg.getInt("action_module") != 2) {
            return;
        }
        Object obj = Parcels.unwrap(arg.getParcelable("entity"));
        if (!(obj instanceof BinderFileVO)) {
            return;
        }
        BinderFile file = new BinderFile();
        BinderFileVO vo = (BinderFileVO) obj;
        file.setId(vo.getItemId());
        file.setObjectId(vo.getObjectId());
        List<BinderItem> files = new ArrayList<>();
        files.add(file);
        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
        Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
        final UserBinder target = (UserBinder) event.getData();
        final BinderService fileManager = new FileManager();
        fileManager.initWithListeners(this.chatService.getSession(), null, null);
        // The names come from ChatFileUtils.makeUniqueNames over the file and the bundle's
        // arg_file_list; the temporary manager is released on either result.
        fileManager.moveFiles(files, target, folder, ChatFileUtils.makeUniqueNames(files, arg.getStringArrayList("arg_file_list")), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (ChatPresenterImpl.this.view != null) {
                    // On success the view is told the target binder; on failure it hides its
                    // refresh indicator.
                    ChatPresenterImpl.this.view.setMessageState(target);
                }
                fileManager.release();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (ChatPresenterImpl.this.view != null) {
                    ChatPresenterImpl.this.view.hideRefreshIndicator();
                }
                Log.e("ChatPresenterImpl", "Error when moveFiles: errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                fileManager.release();
            }
        });
    }

    private void subscribePendingInvites2() {
        // The field is read once into a local, so a cleanup during the call does not change which
        // service is used.
        DocumentService service = this.feedService;
        if (service != null) {
            service.listRecentDocuments(new ResultListener<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> items) {
                    Log.i("ChatPresenterImpl", "subscribePendingInvites(), completed");
                    // Only the unread count is refreshed; the listed feeds themselves are not
                    // used.
                    ChatPresenterImpl.this.refreshUnreadCount();
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "subscribePendingInvites(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    private boolean isSameBinder(UserBinder b) {
        // null never matches, and the very same object matches without a board comparison.
        if (b == null) {
            return false;
        }
        if (b == this.binder) {
            return true;
        }
        return BinderUtils.isSameBoard(this.binder, b);
    }

    static boolean isOfficeClosed(Board board) {
        // Open-access boards and boards that are not local are never closed. Otherwise the board
        // is closed only when the office status is 60.
        if (board == null || !board.isLocal() || MepClientInternal.ignoreOfficeStatus(board.getAccessType())) {
            return false;
        }
        // The unboxing throws if the office status holds no value.
        int status = ApplicationDelegate.getInstance().getStatusObservable().get();
        Log.d("ChatPresenterImpl", "isOfficeClosed: office status={}", Integer.valueOf(status));
        return status == 60;
    }

    private boolean isActionRequired() {
        // On a channel whose effective owner is not the host, the first invited membership decides
        // the result. The first invited entry among the members returns its accepted state, which
        // can be false. Otherwise the result is true only for a channel in status 10 or 20.
        boolean ch = BinderUtils.isChannel(this.board);
        if (ch && !this.board.getOwner().isHost()) {
            // Invited members are checked first, and any pending one returns true at once, before
            // the member list is looked at.
            for (GroupMembership gm : this.board.getInvitedMembers()) {
                if (gm.isPending()) {
                    return true;
                }
            }
            for (GroupMembership gm2 : this.board.getMembers()) {
                if (gm2.isPending()) {
                    return gm2.isInviteAccepted();
                }
            }
        }
        return BinderUtils.isChannel(this.board)
                && (BinderUtils.getChannelStatus(this.board) == 20 || BinderUtils.getChannelStatus(this.board) == 10);
    }

    @Override
    public void setNotificationsEnabled(boolean synced) {
        // Unlike markBinderSeen, this applies the value without checking that the chat is visible.
        syncBinderState(synced);
        if (this.binder != null) {
            NotificationCleaner.getInstance().cancelBinderNotifications(this.binder.getBoardId());
        }
    }

    @Override
    public boolean canEditMessages() {
        // Opens the board settings screen when the controller offers settings and returns true;
        // otherwise nothing opens and false comes back.
        if (this.binder != null && this.chatController != null && this.chatController.getSettings() != null) {
            ChatRouter.openBoardSettings(this.board, null);
            return true;
        }
        return false;
    }

    /**
     * Registers for sticky bus events before loading, so pending copy, move and scroll events are
     * delivered to this presenter.
     */
    @Override
    public void attachView(ChatView view) {
        super.attachView(view);
        // With a main-thread sticky subscription, the last sticky events can be delivered during
        // register itself, before chatController and the listeners below are set.
        EventBus.getDefault().register(this);
        showProgress();
        // The controller comes from a shared cache keyed by the board id; it is null when nothing
        // was stored, which every use checks.
        this.chatController = (ChatController) KeyValueCache.getInstance().get(this.binder.getBoardId(), "ChatController");
        // The presenter takes both listener roles of the API client.
        this.chatService.setListeners(this, this);
        // The file service works on the board created in bindModel.
        this.fileService.initWithListeners(this.board, null, null);
        // Starts loading the binder through the API client; the load callbacks of this presenter
        // follow from here.
        this.chatService.fetchProfile(this.binder, null);
    }

    @Override
    public void refreshMembers() {
        // Only SR boards sync again: the flag is cleared so syncLocalBoard sends a new request.
        if (this.board != null && this.board.isSr()) {
            this.boardSynced = false;
            syncLocalBoard(null);
        }
    }

    @Override
    public void dismissDialog() {
        if (this.chatService != null) {
            this.chatService.listItems(false, new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(final List<GroupMembership> items) {
                    if (MyProfileInteractorImpl.getInstance().getConfig().isOrgAdmin()) {
                        ChatPresenterImpl.this.chatService.listDrafts(new ResultListener<List<GroupMembership>>() {
                            @Override
                            public void onSuccess(List<GroupMembership> drafts) {
                                // The drafts are appended to the same list the first request
                                // returned; if listing drafts fails, members keeps its old value
                                // and the view is not updated.
                                items.addAll(drafts);
                                ChatPresenterImpl.this.members = items;
                                if (ChatPresenterImpl.this.view != null) {
                                    ChatPresenterImpl.this.view.setUsers(items);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                            }
                        });
                    } else {
                        ChatPresenterImpl.this.members = items;
                        if (ChatPresenterImpl.this.view != null) {
                            ChatPresenterImpl.this.view.setUsers(items);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void onItemsLoaded(List<GroupMembership> members2) {
        if (members2 != null) {
            // Only the first host member is used: it is posted as bus event 153, and the
            // permission flags, unread count and unread timestamp are then updated.
            for (GroupMembership item : members2) {
                if (!item.isHost()) {
                    continue;
                }
                BusEvent eventx = new BusEvent(153);
                eventx.setData(item);
                EventBus.getDefault().post(eventx);
                scrollToBottom();
                refreshUnreadCount();
                notifyUnreadChanged(item);
                break;
            }
            // Runs for any non-null list, with or without a host.
            if (this.view != null) {
                this.view.showEmptyView();
                updateEditState();
            }
        }
        // The member list is reloaded even when members2 is null.
        dismissDialog();
    }

    @Override
    public void deleteTodoReply(Feed feed) {
        if (feed == null) {
            return;
        }
        WorkflowTask task = feed.getTodo();
        if (task != null && !task.isDeleted()) {
            final TodoDetailInteractor todoInteractor = new TodoProfileInteractor();
            todoInteractor.bindSessionListener(task, null);
            todoInteractor.updateSession(feed.getTodoComment(), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("ChatPresenterImpl", "Todo deleteComment(), completed.");
                    if (todoInteractor != null) {
                        todoInteractor.release();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "Todo deleteComment(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (todoInteractor != null) {
                        todoInteractor.release();
                    }
                }
            });
        }
    }

    @Override
    public void onConnected() {
        // Runs only with an attached view, since both steps only update the view.
        if (this.view != null) {
            updateEditState();
            scrollToBottom();
        }
    }

    @Override
    public void onLoaded(List<KeyValueEntry> params) {
        updateSocialSuspended(params);
        updateInboxTip(params);
    }

    @Override
    public void onComplete() {
        Log.d("ChatPresenterImpl", "onBinderUpToDate");
        // Set before the view refresh, so isUpToDate and isChannel already read the loaded state.
        this.upToDate = Boolean.TRUE;
        if (this.view != null) {
            this.view.refreshContent();
            this.view.scrollToTop();
            this.view.closeScreen();
        }
        // Turns notifications off through setNotificationsEnabled, which also cancels the binder's
        // posted notifications.
        setNotificationsEnabled(false);
    }

    @Override
    public void clearSelection() {
        // At the newest page the view clears its messages; otherwise history is reloaded from the
        // base position.
        if (this.reachedEnd) {
            if (this.view != null) {
                this.view.clearMessages();
            }
        } else {
            reloadHistory();
        }
    }

    @Override
    public String getInviteTitle(Feed feed) {
        String myName;
        if (this.board.getOwner() != null) {
            myName = ActorNameUtils.getUserDisplayNameSimple(this.board.getOwner());
        } else {
            myName = null;
        }
        // Flags 20 are FORMAT_SHOW_DATE (16) plus FORMAT_SHOW_YEAR (4), so the date is shown with
        // its year and without a time.
        String creatDate = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getContext(), feed.getTimestamp(), 20);
        // An owner without a display name gives an empty name rather than null.
        return ApplicationDelegate.formatString(StringRes.invite_title, TextUtils.isEmpty(myName) ? "" : myName, creatDate);
    }

    @Override
    public void reloadHistory() {
        Log.i("ChatPresenterImpl", "reloadFeeds, mBaseFeedSequence = {}", this.baseFeedSequence);
        // With a sequence, 30 feeds before and 30 after it are loaded and reachedEnd is cleared,
        // since the window lies inside history.
        if (this.baseFeedSequence != null) {
            this.reachedEnd = false;
            loadFeedsBy(this.baseFeedSequence, 30, 30);
        } else if (this.baseFeedOffset == null || this.baseFeedKey == null) {
            this.reachedEnd = true;
            loadFeedsBy(null, 30, null);
        } else if (this.chatService != null) {
            // A key with an offset is first resolved on the server into an entity, whose feed
            // supplies the sequence.
            this.chatService.fetchQuota(this.baseFeedKey, this.baseFeedOffset, new ResultListener<BinderEntity>() {
                @Override
                public void onSuccess(BinderEntity data) {
                    if (data == null) {
                        return;
                    }
                    Feed feed;
                    if (data instanceof Feed) {
                        feed = (Feed) data;
                    } else if (data instanceof WorkflowTask) {
                        feed = ((WorkflowTask) data).getBaseObjectFeed();
                    } else {
                        feed = null;
                    }
                    if (feed != null) {
                        ChatPresenterImpl.this.baseFeedSequence = feed.getFeedSequence();
                    }
                    if (ChatPresenterImpl.this.view != null) {
                        // removeItemView is passed the resolved feed, which can be null.
                        ChatPresenterImpl.this.view.removeItemView(feed);
                    }
                    // Key and offset are cleared before the recursive call, so the next pass takes
                    // one of the other two branches and cannot loop. If the resolved entity gives
                    // no feed, baseFeedSequence keeps its earlier value, and when that is null the
                    // latest page is loaded.
                    ChatPresenterImpl.this.baseFeedKey = null;
                    ChatPresenterImpl.this.baseFeedOffset = null;
                    ChatPresenterImpl.this.reloadHistory();
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        }
    }

    @Override
    public void onItemsRemoved(List<GroupMembership> items) {
        // A removed member can leave the session without a host, which checkNoPinnedItems handles;
        // the members are then reloaded.
        checkNoPinnedItems();
        dismissDialog();
    }

    @Override
    public List<Element> subscribeElements(Page page) {
        // A new interactor per call, cleaned up after either result.
        final PageInteractor interactor = new PageInteractorImpl();
        interactor.init(page, null);
        interactor.subscribeElements(new ResultListener<List<Element>>() {
            @Override
            public void onSuccess(List<Element> items) {
                ChatPresenterImpl.this.elementsRef.set(items);
                interactor.cleanup();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("ChatPresenterImpl", "subscribeElements(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                interactor.cleanup();
            }
        });
        // The subscription is asynchronous, so this returns the elements from the previous
        // callback, which is null on the first call.
        return this.elementsRef.get();
    }

    @Override
    public void onTooManyFeeds() {
        Log.d("ChatPresenterImpl", "onBinderTooManyFeeds()");
        // isLoadingMore returns reachedEnd, so history is reloaded only while the window holds the
        // newest feeds.
        if (isLoadingMore()) {
            reloadHistory();
        }
    }

    @Override
    public void onCallbackResult(final ResultListener<Void> callback) {
        if (this.board != null && this.board.isSr()) {
            // Kept so that onOnlineChanged can run this sync once more after loading.
            this.pendingSyncCallback = callback;
            // syncLocalBoard does nothing once boardSynced is set, so this inner listener, and
            // with it the callback, is reached only on the call that sends the request; later
            // calls wait for refreshMembers to clear the flag.
            syncLocalBoard(new ResultListener<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    // A separate client fetches the synced binder by its board id and syncs it,
                    // then disconnects after either result.
                    final ApiClient apiService = new BinderActionsFactory();
                    apiService.setEventListener(null);
                    apiService.fetchDetails(userBinder.getBoardId(), null);
                    apiService.syncBinder(new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (callback != null) {
                                callback.onSuccess(aVoid);
                            }
                            apiService.disconnect();
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            if (callback != null) {
                                callback.onError2(errorCode, errorMsg);
                            }
                            apiService.disconnect();
                        }
                    });
                }

                // A failed local sync is not passed on to callback.
                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        } else if (this.chatService != null) {
            // Other boards sync through the presenter's own client.
            this.chatService.syncBinder(callback);
        }
    }

    @Override
    public void showMessage(String itemId) {
        if (this.feedService != null) {
            // The feed may not be found; the view is given the lookup result either way.
            Feed feed = this.feedService.findDocumentById(itemId);
            if (this.view != null) {
                this.view.showItemDetail(feed);
            }
        }
    }

    @Override
    public void onItemUpdated(Feed feed, UserBinder b, long oldSeq) {
        // The task loads the target binder first; the share lookup runs from its load callbacks,
        // using oldSeq as the resource sequence.
        new FeedShareTask(feed, oldSeq).copyToBinder(b);
    }

    @Override
    public void setReadOnly(boolean muted) {
        // true loads an older page every time; false loads a newer page only while the newest is
        // not yet reached, so with reachedEnd true setReadOnly(false) does nothing.
        if (!muted && this.reachedEnd) {
            return;
        }
        loadMoreFeeds(muted, null, false);
    }

    @Override
    public void setItemStarred(Feed itemData, boolean loadingMore) {
        if (this.feedService != null) {
            // The progress shown here is hidden on either result.
            showProgress();
            this.feedService.setFavorite(itemData, loadingMore, new ResultListener<Void>() {
                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "setFavorite errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                    ChatPresenterImpl.this.hideProgress();
                }

                @Override
                public void onSuccess(Void items) {
                    ChatPresenterImpl.this.hideProgress();
                }
            });
        }
    }

    @Override
    public void showAnchorMenu(View v) {
        // Only channel binders are reactivated; the result goes to setMessageRead, and a failure
        // also reports its error code through setItemStatus with false.
        if (this.boardActionInteractor != null && BinderUtils.isChannelBinder(this.binder)) {
            this.boardActionInteractor.reactivateSocialConnection(this.binder.getBoardId(), this.binder.getBoardType(), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setMessageRead(ChatPresenterImpl.this.binder, true);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setMessageRead(ChatPresenterImpl.this.binder, false);
                        ChatPresenterImpl.this.view.setItemStatus(errorCode, ChatPresenterImpl.this.binder, false);
                    }
                }
            });
        }
    }

    @Override
    public void setRefreshing(boolean consumed) {
        Map<String, String> extra = new HashMap<>();
        // Writes the per-org flag that updateInboxTip reads. A consumed tip is stored as "0",
        // which that method reads as divider visible.
        extra.put("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getConfig().getOrgId(), consumed ? "0" : "1");
        if (this.chatService != null) {
            this.chatService.saveMap(extra, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void onSaved(List<KeyValueEntry> params) {
        updateSocialSuspended(params);
        updateInboxTip(params);
    }

    @Override
    public boolean isEditing() {
        // Needs both a controller filter and a profile; the filter is tested against this binder
        // wrapped in a Chat.
        if (this.chatController != null && this.chatController.getFilter() != null) {
            UserProfile profile = getBinderItem();
            if (profile == null) {
                return false;
            }
            return this.chatController.getFilter().test(new Chat(this.binder), profile);
        }
        return false;
    }

    @Override
    public void onFileReceived(final String url, final Resource file) {
        Log.d("ChatPresenterImpl", "requestDownloadUrl(), url={}", url);
        if (file == null) {
            return;
        }
        final String fileName = file.getName();
        if (this.chatService != null) {
            showProgress();
            this.chatService.submitEntry(file, new EventNotifier() {
                @Override
                public void notifyEvent(String viewurl, String webUrl, String downloadUrl) {
                    Log.d("ChatPresenterImpl", "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewurl, webUrl, downloadUrl);
                    // The share link is rebuilt from the server URL, the board id and the caller's
                    // path. Only the "&t=..." tail of the returned download URL is reused. If
                    // downloadUrl has no "&t=", lastIndexOf returns -1 and substring throws.
                    String downloadUrl2 = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + ChatPresenterImpl.this.binder.getBoardId() + url;
                    String downloadUrl3 = downloadUrl2 + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.openUrl(downloadUrl3, fileName, file.getResourceFile());
                    }
                    ChatPresenterImpl.this.hideProgress();
                }

                @Override
                public void notifyError(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "fetchPublicViewUrlForShare errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.showWarning(errorCode, errorMsg);
                    }
                    ChatPresenterImpl.this.hideProgress();
                }
            });
        }
    }

    @Override
    public void showAttachments(final BinderFile file, final List<Page> pageFiles) {
        if (file == null) {
            return;
        }
        if (this.view != null) {
            this.view.showProgress();
        }
        // Stored for bus event 112 with link type 1, which emails this file's public link and then
        // clears it.
        this.pendingFileLink = file;
        final BinderService fileManager = new FileManager();
        fileManager.initWithListeners(this.chatService.getSession(), null, null);
        // The public URLs of the file and the given pages come back together and open the share
        // dialog; the manager is released on either result.
        fileManager.requestFilesAndPagesPublicUrl(Arrays.asList(file), pageFiles, new EventNotifier() {
            @Override
            public void notifyEvent(String viewURL, String webURL, String downloadURL) {
                if (ChatPresenterImpl.this.view != null) {
                    ChatPresenterImpl.this.view.hideProgress();
                    ChatPresenterImpl.this.view.showShareDialog(file, pageFiles, viewURL, webURL, downloadURL);
                }
                fileManager.release();
            }

            @Override
            public void notifyError(int errorCode, String errorMsg) {
                Log.e("ChatPresenterImpl", "requestPublicViewUrl(), code={}, message={}", Integer.valueOf(errorCode), errorMsg);
                if (ChatPresenterImpl.this.view != null) {
                    ChatPresenterImpl.this.view.hideProgress();
                    ChatPresenterImpl.this.view.showTitleMessage(errorCode, errorMsg);
                }
                fileManager.release();
            }
        });
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // Runs when the binder load finishes, with online true when the binder is up to date, and
        // starts every follow-up load: history, key-value entries, pending invites, settings,
        // members, tags and actions.
        Log.i("ChatPresenterImpl", "onBinderLoadSuccess, upToData={}", Boolean.valueOf(online));
        hideProgress();
        // From here on upToDate is never null again, so isChannel switches to the loaded board.
        this.upToDate = online;
        if (this.view != null && isAttachmentAllowed()) {
            this.view.setHeaderInfo(this.board);
        }
        if (!online && this.view != null) {
            // An offline result shows a spinner instead of closing the screen.
            this.view.showSpinner();
        }
        if (this.feedService != null) {
            // The documents are listed first, then reloadHistory loads the first page around the
            // base position.
            this.feedService.listDocuments(null);
            reloadHistory();
        }
        if (this.chatService != null) {
            this.chatService.listSubscriptions(new ResultListener<List<KeyValueEntry>>() {
                @Override
                public void onSuccess(List<KeyValueEntry> params) {
                    ChatPresenterImpl.this.updateSocialSuspended(params);
                    ChatPresenterImpl.this.updateInboxTip(params);
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        }
        subscribePendingInvites2();
        if (this.chatService != null) {
            this.chatService.getSettingsMap(new ResultListener<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> map) {
                    // Keys missing from the map keep the earlier values, so boardOwnerDelegate can
                    // stay false and binderTags null.
                    if (map.containsKey("has_board_owner_delegate")) {
                        ChatPresenterImpl.this.boardOwnerDelegate = (Boolean) map.get("has_board_owner_delegate");
                    }
                    if (map.containsKey("tags")) {
                        ChatPresenterImpl.this.binderTags = (Map) map.get("tags");
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                }
            });
            // Loads members as dismissDialog does, but only shows them; the members field is not
            // updated here.
            this.chatService.listItems(false, new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(final List<GroupMembership> items) {
                    if (MyProfileInteractorImpl.getInstance().getConfig().isOrgAdmin()) {
                        ChatPresenterImpl.this.chatService.listDrafts(new ResultListener<List<GroupMembership>>() {
                            @Override
                            public void onSuccess(List<GroupMembership> drafts) {
                                items.addAll(drafts);
                                if (ChatPresenterImpl.this.view != null) {
                                    ChatPresenterImpl.this.view.setUsers(items);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                            }
                        });
                    } else if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setUsers(items);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
            // The listed bots are shown through setGroups.
            this.chatService.listTags(new ResultListener<List<Bot>>() {
                @Override
                public void onSuccess(List<Bot> items) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setGroups(items);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
            scrollToBottom();
        }
        if (this.subscriptionService != null) {
            // subscriptionService is null for type 100 binders and for guests, so no actions load
            // for them.
            this.subscriptionService.loadActions();
        }
        // The relation is looked up only here; showPopup's time-slot path stays closed until then.
        this.listenerToken = this.binderBridge.getRelationOf(this.binder);
        if (this.listenerToken != null) {
            this.binderBridge.subscribeRelation(this.listenerToken, this.relationListener);
        }
        // A sync requested before loading finished is replayed here exactly once.
        if (this.pendingSyncCallback != null) {
            onCallbackResult(this.pendingSyncCallback);
            this.pendingSyncCallback = null;
        }
        // Send state and header are refreshed after all requests have started, so they reflect the
        // state before those requests answer.
        updateEditState();
        refreshBinderView();
        // An online result closes the screen when the view is attached.
        if (online) {
            if (this.view != null) {
                this.view.closeScreen();
            }
            setNotificationsEnabled(false);
        }
    }

    public void uploadLocalFiles(List<String> filePaths) {
        if (filePaths != null && filePaths.size() > 0) {
            // Bus event 123 with REQUEST_FROM "CHAT"; a later event 120 from the same origin hides
            // the view's loading state.
            BusEvent eventx = new BusEvent(null, 123);
            Bundle arg = new Bundle();
            arg.putString("REQUEST_FROM", "CHAT");
            eventx.setBundle(arg);
            eventx.setData(filePaths);
            // Without a PageEventBridge instance the paths are dropped.
            if (PageEventBridge.getInstance() != null) {
                PageEventBridge.getInstance().onSubscribeEvent(eventx);
            }
        }
    }

    @Override
    public void createPost(String text, String html, long interval, String objectId, List<String> files, final String url_preview) {
        if (this.feedService != null) {
            // The strip patterns are regexes applied in order. If none changed the text, no rich
            // text is sent; if any did, the stripped text becomes the message and the original
            // goes as rich text.
            String htmlMessage = text;
            for (Map.Entry<String, String> pattern : BbcodeUtils.getTagStripPatterns().entrySet()) {
                htmlMessage = htmlMessage.replaceAll(pattern.getKey().toString(), pattern.getValue().toString());
            }
            String richText = htmlMessage.equals(text) ? null : text;
            this.feedService.createDocument(htmlMessage, richText, files, url_preview, new ResultListener<Feed>() {
                @Override
                public void onSuccess(final Feed feed) {
                    // After the post is created, a preview with neither title nor subtitle is
                    // fetched from its URL and written back as JSON through renameDocument; parse
                    // errors are logged and ignored.
                    if (!StringUtils.isEmpty(url_preview)) {
                        try {
                            LinkPreviewUtil.Preview preview = new Gson().fromJson(url_preview, LinkPreviewUtil.Preview.class);
                            if (preview != null && TextUtils.isEmpty(preview.getTitle()) && TextUtils.isEmpty(preview.getSubtitle())) {
                                LinkPreviewUtil.fetchPreview(preview.getUrl(), new LinkPreviewUtil.Callback() {
                                    @Override
                                    public void onLoaded(LinkPreviewUtil.Preview data) {
                                        try {
                                            ChatPresenterImpl.this.feedService.renameDocument(feed, new Gson().toJson(data), null, null);
                                        } catch (Exception e) {
                                            Log.e("ChatPresenterImpl", "parse url preview error");
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "sendTextMessage errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
            if (this.view != null) {
                // The recipients are set as soon as the request is sent, without waiting for its
                // result.
                this.view.setRecipients(files, this.members);
            }
        }
    }

    @Override
    public void onDocumentsAdded(List<Feed> feeds2) {
        Log.i("ChatPresenterImpl", "onBinderFeedsCreated() feeds.size() {}", Integer.valueOf(feeds2.size()));
        if (this.board != null && this.board.isSr()) {
            // SR boards sync the local board instead, once per boardSynced; other boards may send
            // status 10.
            syncLocalBoard(null);
        } else {
            maybeTriggerRefresh(feeds2);
        }
        if (this.view != null) {
            // While not at the newest page and not scrolling, the view shows how many new feeds
            // arrived.
            if (!this.reachedEnd && !this.view.isScrolling()) {
                this.view.setTabVisible(true, feeds2.size());
            }
            // updateItems receives reachedEnd, so the view knows whether the new feeds continue
            // its list.
            this.view.updateItems(feeds2, this.reachedEnd);
            // New feeds are appended to the cache only once the newest page has been reached.
            // Otherwise the cache is a window in history and appending would leave a gap.
            if (this.reachedEnd) {
                this.feeds.addAll(feeds2);
            }
            refreshUnreadCount();
        }
        if (ApplicationDelegate.getInstance().isUnreadSyncEnabled() && !feeds2.isEmpty()) {
            for (Feed feed : feeds2) {
                if (feed.isUnreadSyncable()) {
                    // The first unread-syncable feed marks the binder seen, with the seen flag
                    // being whether the binder's status is above 0.
                    markBinderSeen(this.binder.getStatus() > 0L);
                    break;
                }
            }
        }
        // Bus event 218 with the new feeds is posted every time, even without a view.
        EventBus.getDefault().post(new BusEvent(feeds2, 218));
    }

    public void uploadUriFiles(List<Uri> uriList) {
        // Needs a non-empty list and a PageEventBridge instance; otherwise the URIs are dropped.
        if (uriList != null && uriList.size() > 0 && PageEventBridge.getInstance() != null) {
            PageEventBridge.getInstance().uploadUris(uriList, null);
        }
    }

    @Override
    public void onItemOpened(Feed feed) {
        // Marking a feed unread is skipped when it is newer than the first unread time, unless
        // that time is 0.
        if (feed.getCreatedTime() > this.binder.getStatus() && this.binder.getStatus() != 0L) {
            // Example: with a first unread time of 1000, a feed created at 1200 lands here, one
            // created at 900 is sent, and with 0 every feed is sent.
            Log.d("ChatPresenterImpl", "setFeedUnread: the feed create time is > first unread time, skip");
            return;
        }
        if (this.chatService != null) {
            Log.d("ChatPresenterImpl", "setFeedUnread feed = {}", feed);
            // The request is sent through fetchRecord; its result is only logged.
            this.chatService.fetchRecord(feed, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d("ChatPresenterImpl", "setFeedUnread onCompleted");
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e("ChatPresenterImpl", "errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        }
    }

    @Override
    public void scrollToBottom() {
        // Recomputes the view's permission flags and refreshes its empty state; it needs both a
        // view and a board.
        if (this.view != null && this.board != null) {
            boolean connected = isConnected();
            // The arguments are: can send, read only, blocked (true when any of the listed
            // conditions holds), and whether the board is local.
            this.view.setPermissions(connected, isBinderReadOnly(), isActionRequired() || this.socialSuspended || isOfficeClosed(this.board) || BinderUtils.isReadOnlyChannel(this.board) || isRestrictedBinder(this.board), this.board.isLocal());
            this.view.showEmptyView();
        }
    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord record) {
        if (this.view != null) {
            this.view.updateParticipantRow(record);
        }
    }

    @Override
    public void deleteTodoAttachment(Feed feed) {
        if (feed == null) {
            return;
        }
        WorkflowTask task = feed.getTodo();
        if (task != null && !task.isDeleted()) {
            deleteSelectedFiles(feed.getAttachmentFile());
        }
    }

    @Override
    public void sendReply(Feed feed, String title, String url, String path, String extra) {
        showProgress();
        // Progress is shown here, and the task receives the view.
        new BotPostBackTask(feed, title, url, path, extra, this.view).execute();
    }

    @Override
    public void onStateChanged(Task todo, boolean bookmarked) {
        if (todo == null) {
            return;
        }
        // A new flow manager per call, subscribed to the task and released on either result.
        final BoardFlowService interactor = new BoardFlowManager();
        interactor.subscribe(todo, null, null);
        interactor.setEnabled(bookmarked, new ResultListener<Void>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("ChatPresenterImpl", "setBookmark errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                interactor.release();
            }

            @Override
            public void onSuccess(Void aVoid) {
                interactor.release();
            }
        });
    }

    @Override
    public void showPopup(View anchor) {
        if (this.boardActionInteractor == null || this.binder == null) {
            return;
        }
        // Type 0 boards share a time slot through the relation; any other type creates a social
        // connection for the self member.
        if (this.binder.getBoardType() == 0) {
            // listenerToken is set in onOnlineChanged, and is null until then.
            if (!isInviteDisabled() && this.listenerToken != null && !TextUtils.isEmpty(this.listenerToken.getEmail())) {
                this.boardActionInteractor.shareTimeSlot(SessionManager.getInstance().getConferenceSession().getRelationOf(this.binder), true, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (ChatPresenterImpl.this.view != null) {
                            ChatPresenterImpl.this.view.setMessageRead(ChatPresenterImpl.this.binder, true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        if (ChatPresenterImpl.this.view != null) {
                            ChatPresenterImpl.this.view.setMessageRead(ChatPresenterImpl.this.binder, false);
                            ChatPresenterImpl.this.view.setItemStatus(errorCode, ChatPresenterImpl.this.binder, true);
                        }
                    }
                });
            } else if (this.view != null) {
                // With invites disabled, no relation yet, or a relation without an email, the view
                // is given the anchor instead of a request.
                this.view.attachView(anchor);
            }
        } else {
            UserProfile self = UserRelationManager.findSelfMember2(this.binder);
            // Without a self member nothing is requested and the view is told the action failed.
            if (self == null) {
                if (this.view != null) {
                    this.view.setMessageRead(this.binder, false);
                }
                return;
            }
            this.boardActionInteractor.createSocialConnectionWithEmail(self.getUserId(), self.getEmail(), self.getPhoneNumber(), this.binder.getBoardType(), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setMessageRead(ChatPresenterImpl.this.binder, true);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.setMessageRead(ChatPresenterImpl.this.binder, false);
                        ChatPresenterImpl.this.view.setItemStatus(errorCode, ChatPresenterImpl.this.binder, true);
                    }
                }
            });
        }
    }

    @Override
    public void loadMoreFeeds(final boolean backward, Integer count, final boolean keepPosition) {
        Log.d("ChatPresenterImpl", "loadMoreFeeds, isBackward={}", Boolean.valueOf(backward));
        Feed anchor;
        if (!this.feeds.isEmpty()) {
            // A backward load anchors on the oldest cached feed and a forward load anchors on the
            // newest. When the cache is empty the anchor is null and the base sequence is null.
            anchor = backward ? this.feeds.get(0) : this.feeds.get(this.feeds.size() - 1);
        } else {
            anchor = null;
        }
        // This is the backward page size. With no count it is 30. A count below 30 is raised to
        // 30, and a count of 30 or more gets 30 added, so a count of 45 asks for 75 feeds.
        Integer before = count == null ? Integer.valueOf(30)
                : count.intValue() < 30 ? Integer.valueOf(30) : Integer.valueOf(count.intValue() + 30);
        // A backward load asks for the before count and none after; a forward load asks for none
        // before and 30 after, both around the anchor's sequence.
        this.feedService.loadFeeds(anchor == null ? null : Long.valueOf(anchor.getFeedSequence()), backward ? before : null,
                backward ? null : Integer.valueOf(30), new ResultListener<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> collection) {
                if (collection == null) {
                    return;
                }
                Log.d("ChatPresenterImpl", "loadMoreFeeds, isBackward={}, count={}", new Object[]{backward, collection.size()});
                int index = 0;
                // Backward results are inserted from index 0 in their received order, which keeps
                // them ahead of the existing feeds while preserving their order. Forward results
                // are appended at the end.
                for (Feed feed : collection) {
                    if (backward) {
                        ChatPresenterImpl.this.feeds.add(index, feed);
                        index++;
                        continue;
                    }
                    ChatPresenterImpl.this.feeds.addLast(feed);
                }
                // Only an empty forward page marks the end. An empty backward page leaves
                // reachedEnd unchanged.
                if (!backward && collection.isEmpty()) {
                    ChatPresenterImpl.this.reachedEnd = true;
                }
                if (ChatPresenterImpl.this.view != null) {
                    // The view gets only this page, in received order, with keepPosition passed
                    // through.
                    ChatPresenterImpl.this.view.setMessages(new ArrayList<>(collection), backward, keepPosition);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.d("ChatPresenterImpl", "loadMoreFeeds, isBackward={}, error={}, message={}", Boolean.valueOf(backward),
                        Integer.valueOf(errorCode), errorMsg);
            }
        });
    }

    public void createUrlFile(String url, Folder folder, String name) {
        // A new upload manager per call, bound to this board; a failure is only logged.
        MeetingService interactor = new FileUploadManager();
        interactor.setBinder(this.board);
        interactor.setExecutors(null, TaskRunner.getDefault());
        interactor.createUrlFile3(null, folder, url, name, false, null, new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem file) {
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("ChatPresenterImpl", "createUrlFile errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
            }
        });
    }

    @Override
    public void setTypingIndicator(boolean state) {
        // Bus event 162 carries the typing state.
        BusEvent eventx = new BusEvent(Boolean.valueOf(state), 162);
        EventBus.getDefault().post(eventx);
    }

    @Override
    public void markAsRead(Feed feed) {
        if (feed == null) {
            return;
        }
        // The feed's signature file goes through deleteSelectedFiles, so its files are deleted
        // unless it is read-only.
        deleteSelectedFiles(feed.getFeedSignatureFile());
    }

    @Override
    public boolean handleError(int errorCode, String message) {
        // Returns true when a router error handler exists and took the error.
        ErrorHandler handler = ChatRouter.getErrorHandler();
        if (handler != null) {
            handler.handle(errorCode, message);
            return true;
        }
        return false;
    }

    @Override
    public void deletePureTodo(Feed feed) {
        if (feed == null) {
            return;
        }
        // Only feeds that carry a flow task are deleted.
        Task todo = feed.getFlow();
        if (todo == null) {
            return;
        }
        if (this.chatService != null) {
            this.chatService.deleteTodo(todo, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "deletePureTodo errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    @Override
    public void cancelUploading(Feed feed) {
        if (this.feedService != null) {
            // archiveDocument is sent for the feed; the result is only logged.
            this.feedService.archiveDocument(feed, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d("ChatPresenterImpl", "cancelUploading(), success!");
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "cancelUploading(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    @Override
    public void onActionsLoaded(List<ActionEntity> items, List<ActionEntity> others, boolean first, boolean second, boolean third) {
        // Stored for the daily timer task.
        this.feedItems = items;
        HashMap<String, Long> versions = new HashMap<>();
        boolean dueChanged = false;
        // dueChanged becomes true only for an id already seen on the previous load whose due date
        // changed to one that is due soon. Entities that are neither steps nor tasks are stored
        // with 0 so that their ids are still tracked.
        for (ActionEntity action : items) {
            BinderEntity entity = action.getEntity();
            // Example: the previous load stored step A with due date 100; this load has A due at
            // 200, which is due soon, so dueChanged becomes true. A new id B is only stored and
            // cannot set it.
            if (this.feedVersions.containsKey(entity.getId())) {
                if (entity instanceof WorkflowStep) {
                    long dueDate = ((WorkflowStep) entity).getDueDate();
                    long previous = this.feedVersions.get(entity.getId()).longValue();
                    versions.put(entity.getId(), dueDate);
                    if (previous != dueDate && DueDateUtils.isDueSoon(dueDate) && !dueChanged) {
                        dueChanged = true;
                    }
                    continue;
                }
                if (entity instanceof WorkflowTask) {
                    long dueDate = ((WorkflowTask) entity).getDueDate();
                    if (this.feedVersions.get(entity.getId()).longValue() != dueDate && DueDateUtils.isDueSoon(dueDate) && !dueChanged) {
                        dueChanged = true;
                    }
                    versions.put(entity.getId(), dueDate);
                    continue;
                }
                versions.put(entity.getId(), 0L);
                continue;
            }
            if (entity instanceof WorkflowStep) {
                versions.put(entity.getId(), ((WorkflowStep) entity).getDueDate());
                continue;
            }
            if (entity instanceof WorkflowTask) {
                versions.put(entity.getId(), ((WorkflowTask) entity).getDueDate());
                continue;
            }
            versions.put(entity.getId(), 0L);
        }
        // feedVersions is replaced wholesale, so ids that are missing from this load stop being
        // tracked. On the next load those ids count as new and cannot set dueChanged.
        this.feedVersions.clear();
        this.feedVersions = versions;
        if (this.view != null) {
            // The view gets the ids of this load and whether any due date moved into the due-soon
            // range.
            this.view.onActionItemsChanged(new ArrayList<>(this.feedVersions.keySet()), dueChanged);
        }
        // Any earlier timer is cancelled first, so only one daily refresh stays scheduled for each
        // actions load.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
            this.refreshTimer = null;
        }
        // true makes the timer's thread a daemon, so it does not keep the process alive.
        this.refreshTimer = new Timer(true);
        // First run shortly after the next midnight, then once a day.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 10);
        Date time = instance.getTime();
        // Example: at 09:00 today's 00:00:10 has passed, so the first run moves to tomorrow at
        // 00:00:10. Calendar is lenient by default, so day 31 plus 1 rolls into the next month.
        if (time.before(new Date())) {
            Calendar next = Calendar.getInstance();
            next.setTime(time);
            next.set(Calendar.DAY_OF_MONTH, instance.get(Calendar.DAY_OF_MONTH) + 1);
            time = next.getTime();
        }
        // Repeats every 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. The task runs on the
        // timer's daemon thread, so it hands the key list to dueDateHandler rather than touching
        // the view directly.
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Posts at most one message per run. The loop breaks after the first step or task
                // that is due today, and each message carries a copy of all tracked ids.
                for (ActionEntity action : ChatPresenterImpl.this.feedItems) {
                    BinderEntity entity = action.getEntity();
                    if (entity instanceof WorkflowStep) {
                        if (!DateTimeUtils.isToday(((WorkflowStep) entity).getDueDate())) {
                            continue;
                        }
                        Message message = new Message();
                        message.obj = new ArrayList<>(ChatPresenterImpl.this.feedVersions.keySet());
                        ChatPresenterImpl.this.dueDateHandler.sendMessage(message);
                    } else {
                        if (!(entity instanceof WorkflowTask) || !DateTimeUtils.isToday(((WorkflowTask) entity).getDueDate())) {
                            continue;
                        }
                        Message message = new Message();
                        message.obj = new ArrayList<>(ChatPresenterImpl.this.feedVersions.keySet());
                        ChatPresenterImpl.this.dueDateHandler.sendMessage(message);
                    }
                    break;
                }
            }
        }, time, 86400000L);
    }

    @Override
    public void shareItem(Feed feed) {
        // Progress is shown before the service check and hidden on either result.
        showProgress();
        if (this.feedService != null) {
            this.feedService.exportDocument(feed, new ResultListener<String>() {
                @Override
                public void onSuccess(String link) {
                    ChatPresenterImpl.this.hideProgress();
                    if (ChatPresenterImpl.this.view != null) {
                        // The exported link goes to setHeaderText.
                        ChatPresenterImpl.this.view.setHeaderText(link);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    ChatPresenterImpl.this.hideProgress();
                }
            });
        }
    }

    @Override
    public void forwardItem(Feed feed, String path, long duration, String mimeType) {
        if (this.feedService != null) {
            // Sends the clip at path as a comment on feed, with its duration and MIME type; the
            // result is only logged.
            this.feedService.addDocumentComment(feed, path, duration, mimeType, null, null, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d("ChatPresenterImpl", "sendVoiceMessage success");
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "sendVoiceMessage errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
            if (this.view != null) {
                // As in createPost, recipients are set right away, here without a file list.
                this.view.setRecipients(null, this.members);
            }
        }
    }

    @Override
    public void deleteEsignAttachment(Feed feed) {
        if (feed == null) {
            return;
        }
        deleteSelectedFiles(feed.getSignedFile());
    }

    @Override
    public void deleteActionAttachment(Feed feed) {
        if (feed != null) {
            deleteSelectedFiles(feed.getAttachmentFile());
        }
    }

    // Sets the transaction's reminder time; 0 clears it.
    @Override
    public void onAudioProgress(BinderTransaction transaction, long remindTime) {
        // A new interactor per call, attached to the transaction; no result is awaited.
        TransactionFeedInteractor interactor = new TransactionFeedInteractor();
        interactor.attach(transaction, null);
        interactor.setReminderTime(remindTime, null);
    }

    @Override
    public void dismissItem(Feed feed) {
        if (feed != null) {
            // A feed in a thread is deleted with its replies, any other without.
            String threadId = feed.getThreadId();
            if (threadId != null && threadId.length() > 0) {
                deleteFeed(feed, true);
            } else {
                deleteFeed(feed, false);
            }
        }
    }

    @Override
    public void attachFile(final Feed feed, Resource resource) {
        if (this.chatService != null) {
            // Stored for bus event 112 with link type 2, which emails it and then clears it.
            this.pendingFileItem = resource;
            showProgress();
            this.chatService.submitEntry(resource, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d("ChatPresenterImpl", "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (ChatPresenterImpl.this.view != null) {
                        // The view receives the share URLs together with the feed.
                        ChatPresenterImpl.this.view.onPostCreated(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    ChatPresenterImpl.this.hideProgress();
                }

                @Override
                public void notifyError(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "fetchPublicViewUrlForShare errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.showNotice(errorCode, errorMsg);
                    }
                    ChatPresenterImpl.this.hideProgress();
                }
            });
        }
    }

    @Override
    public void clearMessages() {
        if (this.chatService != null) {
            // Turns the binder's notifications off; the result is ignored.
            this.binder.setNotificationsEnabled(false, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void deleteSignFile(Feed feed) {
        if (feed == null) {
            return;
        }
        SignatureFile signature = feed.getFeedSignatureFile();
        // The feed's signature file is deleted through the chat client; the result is only logged.
        if (this.chatService != null) {
            this.chatService.deleteItem(signature, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("ChatPresenterImpl", "deleteSignatureFile(), completed.");
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "deleteSignatureFile(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    @Override
    public void onDocumentsRemoved(List<Feed> items) {
        Log.d("ChatPresenterImpl", "onBinderFeedsDeleted()");
        // The cache is trimmed only while a view is attached.
        if (this.view != null) {
            this.feeds.removeAll(items);
            this.view.showItems(items);
        }
    }

    @Override
    public void deleteFeed(Feed feed, boolean withReplies) {
        if (feed == null) {
            return;
        }
        if (this.feedService != null) {
            // Deletion goes through setDocumentLocked, with withReplies passed on.
            this.feedService.setDocumentLocked(feed, withReplies, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "deleteFeed errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    @Override
    public void setSearchQuery(String key, Long sequence) {
        // A null key makes sequence the base feed sequence; otherwise sequence is the offset for
        // key. Example: setSearchQuery("k", 40L) leaves baseFeedSequence null, so reloadHistory
        // first resolves k at offset 40.
        if (key == null) {
            this.baseFeedSequence = sequence;
            this.baseFeedKey = null;
            this.baseFeedOffset = null;
        } else {
            this.baseFeedSequence = null;
            this.baseFeedKey = key;
            this.baseFeedOffset = sequence;
        }
    }

    @Override
    public void onWarning(int errorCode, String message) {
        if (this.view != null) {
            // Any warning resets the view's count to 0.
            this.view.setCount(0);
        }
    }

    @Override
    public void deletePageReply(Feed feed) {
        if (feed == null) {
            return;
        }
        Comment comment;
        Page page;
        // A reply uses its reply comment and that comment's first page; other feeds use their
        // comment and their own first page. Both must be found for anything to happen.
        if (feed.isReply()) {
            comment = feed.getReplyComment();
            page = comment.getFirstPage();
        } else {
            comment = feed.getComment();
            page = feed.getFirstPage();
        }
        if (comment != null && page != null) {
            final PageInteractor interactor = new PageInteractorImpl();
            interactor.init(page, null);
            interactor.deleteComment(comment, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("ChatPresenterImpl", "PAGE deleteComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "PAGE deleteComment(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    @Override
    public void openPages(final String url, List<Page> pages, boolean original) {
        Log.d("ChatPresenterImpl", "requestDownloadUrl(), url={}", url);
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            final BinderFile file = page.getFile();
            String name;
            if (file != null) {
                name = file.getName();
            } else {
                name = null;
            }
            // When the file has no name, the page number is used as the base name.
            if (TextUtils.isEmpty(name)) {
                // Example: a page type 70 file with no name at page order 3, original false: "3"
                // becomes "3.mp4", then "3.pdf".
                name = String.valueOf(page.getOrder());
            }
            if (page.getPageType() == 70) {
                name = name + ".mp4";
            }
            if (page.getPageType() == 20) {
                name = name + ".html";
            }
            // A non-original download is renamed to .pdf by cutting at the last dot. "a.b.docx"
            // becomes "a.b.pdf". The .mp4 and .html suffixes added just above are replaced in the
            // same way.
            if (!original) {
                if (name.contains(".")) {
                    name = name.substring(0, name.lastIndexOf("."));
                }
                name = name + ".pdf";
            }
            if (this.view != null) {
                this.view.showProgress();
            }
            final BinderService fileManager = new FileManager();
            // Needs chatService, as deleteSelectedFiles does.
            fileManager.initWithListeners(this.chatService.getSession(), null, null);
            final String fileName = name;
            fileManager.requestFilesAndPagesPublicUrl(null, pages, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d("ChatPresenterImpl", "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // The link is built as in onFileReceived, from the server URL, the board id
                    // and url, plus the "&t=" tail of downloadUrl.
                    String prefix = ApplicationDelegate.getInstance().getServerUrl() + "/board/" + ChatPresenterImpl.this.binder.getBoardId() + url;
                    String fullUrl = prefix + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.hideProgress();
                        ChatPresenterImpl.this.view.openUrl(fullUrl, fileName, file);
                    }
                    fileManager.release();
                }

                @Override
                public void notifyError(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "requestPublicViewUrl(), code={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.hideProgress();
                        ChatPresenterImpl.this.view.showWarning(errorCode, errorMsg);
                    }
                    fileManager.release();
                }
            });
        }
    }

    @Override
    public void updateRecipients(Feed feed, String content, List<String> mentions) {
        if (feed == null) {
            return;
        }
        Page page;
        Comment comment;
        if (feed.isReply()) {
            comment = feed.getReplyComment();
            page = comment.getFirstPage();
        } else {
            comment = feed.getComment();
            page = feed.getFirstPage();
        }
        if (comment != null && page != null) {
            String richText;
            String bbContent;
            // Empty content is sent as both texts unchanged; otherwise the original is the rich
            // text only when stripping changed it, and "" when it did not.
            if (!TextUtils.isEmpty(content)) {
                bbContent = content;
                for (Map.Entry<String, String> pattern : BbcodeUtils.getTagStripPatterns().entrySet()) {
                    bbContent = bbContent.replaceAll(pattern.getKey().toString(), pattern.getValue().toString());
                }
                richText = bbContent.equals(content) ? "" : content;
            } else {
                bbContent = content;
                richText = bbContent;
            }
            final PageInteractor interactor = new PageInteractorImpl();
            interactor.init(page, null);
            interactor.setExecutor(TaskRunner.getDefault());
            interactor.updateComment(comment, bbContent, richText, mentions, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("ChatPresenterImpl", "PAGE updateComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "PAGE updateComment(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    @Override
    public void updateChatStatus(final long status) {
        if (this.chatService != null) {
            // The status is narrowed to int for the request.
            this.chatService.updateItemField((int) status, null, null, new ResultListener<Void>() {
                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "errorCode=" + errorCode + " ,message=" + errorMsg);
                    if (ChatPresenterImpl.this.view != null) {
                        // After a failed status 10 or 12 update the header is redrawn with true.
                        if (status == 10L || status == 12L) {
                            ChatPresenterImpl.this.view.updateHeader(ChatPresenterImpl.this.board, true);
                        }
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("ChatPresenterImpl", "response==status=" + status);
                }
            });
        }
    }

    @Override
    public void editMessage(final Feed feed, String content, List<String> mentions, boolean edited, final String url_preview) {
        if (this.feedService != null) {
            String richText;
            String bbContent;
            // Splits the text as updateRecipients does, sends url_preview along, and afterwards
            // completes an empty preview as createPost does.
            if (!TextUtils.isEmpty(content)) {
                bbContent = content;
                for (Map.Entry<String, String> pattern : BbcodeUtils.getTagStripPatterns().entrySet()) {
                    bbContent = bbContent.replaceAll(pattern.getKey().toString(), pattern.getValue().toString());
                }
                richText = content;
                if (bbContent.equals(content)) {
                    richText = "";
                }
            } else {
                bbContent = content;
                richText = bbContent;
            }
            this.feedService.updateComment(feed, bbContent, richText, mentions, edited, url_preview, null, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (!StringUtils.isEmpty(url_preview)) {
                        try {
                            LinkPreviewUtil.Preview preview = new Gson().fromJson(url_preview, LinkPreviewUtil.Preview.class);
                            if (preview != null && TextUtils.isEmpty(preview.getTitle()) && TextUtils.isEmpty(preview.getSubtitle())) {
                                LinkPreviewUtil.fetchPreview(preview.getUrl(), new LinkPreviewUtil.Callback() {
                                    @Override
                                    public void onLoaded(LinkPreviewUtil.Preview data) {
                                        try {
                                            ChatPresenterImpl.this.feedService.renameDocument(feed, new Gson().toJson(data), null, null);
                                        } catch (Exception e) {
                                            Log.e("ChatPresenterImpl", "parse url preview error");
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "updateCommentOffline errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    @Override
    public void acknowledge(Feed feed) {
        FeedActionInteractor interactor = new FeedActionInteractor();
        // The feed's action item is acknowledged on the feed's own board; no result is awaited.
        interactor.setTarget(feed.getBoardId());
        interactor.acknowledge(feed.getActionItem(), null);
    }

    @Override
    public String getSummary() {
        // Returns the board id, or null without a binder.
        if (this.binder != null) {
            return this.binder.getBoardId();
        }
        return null;
    }

    @Override
    public void setBusy(boolean on) {
        if (this.chatService != null) {
            // Sends the typing state through the chat client.
            this.chatService.setTypingState(on);
        }
    }

    @Override
    public void setActive(boolean visible) {
        // The binder is marked seen only when the chat changes from hidden to visible.
        if (this.chatVisible != visible && visible) {
            markBinderSeen(this.binder.getStatus() > 0L);
        }
        this.chatVisible = visible;
    }

    @Override
    public boolean isMuted() {
        // Copy and move are allowed unless the tag is present with a value other than "1".
        return this.binderTags == null || !this.binderTags.containsKey("Allow_CopyMove_AnotherBinder")
                || this.binderTags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public boolean isAtBottom() {
        // An edit policy that forbids editing wins; otherwise the loaded board decides, then the
        // binder summary, and with neither the answer is true.
        if (this.chatController != null && this.chatController.getEditPolicy() != null && !this.chatController.getEditPolicy().isAllowed()) {
            return false;
        }
        if (this.board != null) {
            return !BinderUtils.isReadOnly(this.board);
        }
        if (this.binder != null) {
            return !BinderUtils.isReadOnlyBinder(this.binder);
        }
        return true;
    }

    @Override
    public boolean isAttachmentAllowed() {
        // Needs all of: a board, not archived, not an external share, an email address, and a
        // current user who is not a guest.
        return this.board != null && !this.board.isArchived() && !this.board.isExternalShare()
                && !TextUtils.isEmpty(this.board.getEmailAddress()) && !SessionManager.getInstance().getUserManager().getMyself().isGuest();
    }

    public void createTodo(String title, String description, List<String> mentions) {
        if (this.feedService != null) {
            this.feedService.createTodo(title, description, mentions, new ResultListener<WorkflowTask>() {
                @Override
                public void onSuccess(WorkflowTask task) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "createTodo errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    @Override
    public SpannableStringBuilder buildSpannableMessage(Context context, final DecoratedFeed item) {
        // The link colour comes from the theme, 0 when missing.
        int linkColor = ThemeUtils.getColor(context, ColorRes.link_color, 0);
        Feed feed = item.getFeed();
        String actorName = ActorNameUtils.getFeedActorName(feed);
        // In an inbox, a system actor is shown under the current user's own name.
        if (this.board.isInbox() && feed.getActor() != null && feed.getActor().isSystemUser()) {
            actorName = SessionManager.getInstance().getUserManager().getMyself().getDisplayName();
        }
        int type = feed.getType();
        String message = "";
        // Feed types 200 and 201 take the email path only when their category is 6, and otherwise
        // yield null text. Every other type below uses the system-message wording.
        if (type != 200 && type != 201) {
            // Type 500 uses the same self-join rule as types 504 and 505: when every affected user
            // joined by themselves and the actor was someone else, only the names are shown.
            if (type == 500) {
                List<GroupMembership> targets = feed.getEffectedUsers();
                List<String> names = FeedUtils.getTargetNames(feed);
                boolean allSelfJoined = true;
                for (GroupMembership target : targets) {
                    if (!target.isSelfJoined()) {
                        allSelfJoined = false;
                        break;
                    }
                }
                if (!feed.isSelfAction() && allSelfJoined) {
                    String joined = StringUtils.join(names, ", ");
                    message = names.size() == 1 ? ApplicationDelegate.formatString(StringRes.members_joined_one, joined)
                            : ApplicationDelegate.formatString(StringRes.members_joined_many, joined);
                } else {
                    UserProfile actor = feed.getActor();
                    UserProfile target = feed.getTarget();
                    // An actor adding a different user gets an "added" message; with no actor, no
                    // target or the same user, it is worded as the actor joining.
                    if (actor != null && target != null && !StringUtils.equals(actor.getUserId(), target.getUserId())) {
                        if (target.getUserType() == 100) {
                            message = ApplicationDelegate.formatString(StringRes.actor_added_bot, actorName, FeedUtils.getTargetName(feed));
                        } else if (item.isExpanded()) {
                            String joined = StringUtils.join(names, ", ");
                            message = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, joined);
                        } else {
                            // When the list is collapsed, the first 5 names are shown and the rest
                            // are summarised. With 8 names, remaining is 3 and the last entry
                            // becomes the plural "more" text. subList returns a view, so add()
                            // also inserts into the list that FeedUtils returned.
                            if (names.size() > 5) {
                                int remaining = names.size() - 5;
                                List<String> shown = names.subList(0, 5);
                                String more = ApplicationDelegate.getQuantityString(PluralRes.more_members, remaining, remaining);
                                shown.add(more);
                                String joined = StringUtils.join(shown, ", ");
                                String text = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, joined);
                                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                                new ForegroundColorSpan(linkColor);
                                // The span covers only the "more" text. Its start is the offset of
                                // the joined list inside the message plus the offset of "more"
                                // inside that list. Clicking it expands the item and redraws.
                                int start = text.indexOf(joined) + joined.indexOf(more);
                                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either
                                // edge does not extend the span.
                                builder.setSpan(new ActionSpan(linkColor, new ActionSpan.OnClickListener() {
                                    @Override
                                    public void onClick(View widget, ActionSpan span) {
                                        item.setExpanded(true);
                                        if (ChatPresenterImpl.this.view != null) {
                                            ChatPresenterImpl.this.view.showEmptyView();
                                        }
                                    }
                                }), start, more.length() + start, 33);
                                return builder;
                            }
                            String joined = StringUtils.join(names, ", ");
                            message = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, joined);
                        }
                    } else {
                        message = ApplicationDelegate.formatString(StringRes.actor_joined, actorName);
                    }
                }
            } else if (type == 501) {
                message = ApplicationDelegate.formatString(StringRes.actor_left, actorName);
            } else if (type == 502) {
                // Type 502 checks a bot target first, then shows an empty name list as an unknown
                // user, then the full or collapsed list as type 500 does.
                List<String> names = FeedUtils.getTargetNames(feed);
                String joined = StringUtils.join(names, ", ");
                UserProfile target = feed.getTarget();
                if (target != null && target.getUserType() == 100) {
                    message = ApplicationDelegate.formatString(StringRes.actor_added_bot, actorName, joined);
                } else if (TextUtils.isEmpty(joined)) {
                    String unknown = ApplicationDelegate.getString(StringRes.unknown_user);
                    message = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, unknown);
                } else if (item.isExpanded()) {
                    message = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, joined);
                } else {
                    if (names.size() > 5) {
                        int remaining = names.size() - 5;
                        List<String> shown = names.subList(0, 5);
                        String more = ApplicationDelegate.getQuantityString(PluralRes.more_members, remaining, remaining);
                        shown.add(more);
                        String shownText = StringUtils.join(shown, ", ");
                        String text = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, shownText);
                        SpannableStringBuilder builder = new SpannableStringBuilder(text);
                        new ForegroundColorSpan(linkColor);
                        // The span offset is computed as in type 500, and ActionSpan gets the link
                        // colour.
                        int start = text.indexOf(shownText) + shownText.indexOf(more);
                        builder.setSpan(new ActionSpan(linkColor, new ActionSpan.OnClickListener() {
                            @Override
                            public void onClick(View widget, ActionSpan span) {
                                item.setExpanded(true);
                                if (ChatPresenterImpl.this.view != null) {
                                    ChatPresenterImpl.this.view.showEmptyView();
                                }
                            }
                        }), start, more.length() + start, 33);
                        return builder;
                    }
                    message = ApplicationDelegate.formatString(StringRes.actor_added_members, actorName, joined);
                }
            } else if (type == 503) {
                message = ApplicationDelegate.formatString(StringRes.actor_declined, actorName);
            } else if (type != 504 && type != 505) {
                if (type == 506) {
                    GroupMembership target = feed.getTarget();
                    // A client target gets the client wording, a team target the team-owner
                    // wording, and any other target or none the plain role wording.
                    message = target != null
                            ? target.isClientUser() ? ApplicationDelegate.formatString(StringRes.role_changed_client, actorName, FeedUtils.getTargetName(feed))
                            : target.isFromTeam() ? ApplicationDelegate.formatString(target.isFromTeam() ? StringRes.role_changed_team_owner : StringRes.role_changed_team_member, actorName, FeedUtils.getTargetName(feed))
                            : ApplicationDelegate.formatString(StringRes.role_changed, actorName, FeedUtils.getTargetName(feed))
                            : ApplicationDelegate.formatString(StringRes.role_changed, actorName, FeedUtils.getTargetName(feed));
                } else if (type == 250) {
                    int count = feed.getCount();
                    // Example: count 3 gives the plural wording with 3; count 1 or 0 gives the
                    // single-file wording.
                    message = count > 1 ? ApplicationDelegate.formatString(StringRes.actor_shared_files, actorName, Integer.valueOf(count))
                            : ApplicationDelegate.formatString(StringRes.actor_shared_file, actorName);
                } else if (type == 101) {
                    message = ApplicationDelegate.formatString(StringRes.actor_renamed, actorName, feed.getTitle());
                } else if (type == 100) {
                    message = ApplicationDelegate.formatString(StringRes.actor_created, actorName);
                } else if (type == 240) {
                    // The same rule on getFilesCount, where one file uses a string without the
                    // actor.
                    message = feed.getFilesCount() > 1 ? ApplicationDelegate.formatString(StringRes.files_added, Integer.valueOf(feed.getFilesCount()))
                            : ApplicationDelegate.getString(StringRes.file_added);
                } else if (type == 700) {
                    String eventName = feed.getEventName();
                    message = ApplicationDelegate.formatString(StringRes.actor_event_created, actorName, eventName);
                } else if (type == 701) {
                    String eventName = feed.getEventName();
                    message = ApplicationDelegate.formatString(StringRes.actor_event_updated, actorName, eventName);
                } else if (type == 703) {
                    String eventName = feed.getEventName();
                    message = ApplicationDelegate.formatString(StringRes.actor_event_deleted, actorName, eventName);
                } else if (type == 270) {
                    String tagName = feed.getTagName();
                    message = ApplicationDelegate.formatString(StringRes.actor_tagged, actorName, tagName);
                } else if (type == 272) {
                    String resourceName = feed.getResourceName();
                    // An empty resource name means the subject was removed.
                    message = !TextUtils.isEmpty(resourceName) ? ApplicationDelegate.formatString(StringRes.subject_changed, resourceName)
                            : ApplicationDelegate.getString(StringRes.subject_removed);
                } else if (type == 1110) {
                    String joined = StringUtils.join(FeedUtils.getTargetNames(feed), ", ");
                    GroupMembership requester = feed.getRequestingUser();
                    String requesterName;
                    // requesterName becomes "" when there is no requesting user or no display
                    // name, so the format never shows "null".
                    if (requester != null) {
                        requesterName = ActorNameUtils.getUserDisplayNameSimple(requester);
                    } else {
                        requesterName = null;
                    }
                    if (StringUtils.isEmpty(requesterName)) {
                        requesterName = "";
                    }
                    int status = feed.getRequestingUserStatus();
                    // A request status of 10 means sent, 20 accepted and 30 declined. Any other
                    // status leaves message empty.
                    if (status != 10) {
                        if (status != 20) {
                            if (status == 30) {
                                message = ApplicationDelegate.formatString(StringRes.reassign_request_declined, actorName, joined, BinderUtils.getBinderName(this.binder), requesterName);
                            }
                        } else {
                            message = ApplicationDelegate.formatString(StringRes.reassign_request_accepted, actorName, joined, BinderUtils.getBinderName(this.binder), requesterName);
                        }
                    } else {
                        message = ApplicationDelegate.formatString(StringRes.reassign_request_sent, actorName, joined, BinderUtils.getBinderName(this.binder));
                    }
                } else if (type == 1100) {
                    // Type 1100 follows the same status rules as 1110, with the transfer wording.
                    String joined = StringUtils.join(FeedUtils.getTargetNames(feed), ", ");
                    GroupMembership requester = feed.getRequestingUser();
                    String requesterName;
                    if (requester != null) {
                        requesterName = ActorNameUtils.getUserDisplayNameSimple(requester);
                    } else {
                        requesterName = null;
                    }
                    if (StringUtils.isEmpty(requesterName)) {
                        requesterName = "";
                    }
                    int status = feed.getRequestingUserStatus();
                    if (status != 10) {
                        if (status != 20) {
                            if (status == 30) {
                                message = ApplicationDelegate.formatString(StringRes.transfer_request_declined, actorName, joined, BinderUtils.getBinderName(this.binder), requesterName);
                            }
                        } else {
                            message = ApplicationDelegate.formatString(StringRes.transfer_request_accepted, actorName, joined, BinderUtils.getBinderName(this.binder), requesterName);
                        }
                    } else {
                        message = ApplicationDelegate.formatString(StringRes.transfer_request_sent, actorName, joined, BinderUtils.getBinderName(this.binder));
                    }
                } else if (type == 1210) {
                    UserProfile object = feed.getObjectUser();
                    // An object user of type 100 gets the bot wording.
                    message = object != null && object.getUserType() == 100 ? ApplicationDelegate.formatString(StringRes.actor_enabled_bot, actorName)
                            : ApplicationDelegate.formatString(StringRes.actor_enabled, actorName);
                } else if (type == 1211) {
                    UserProfile object = feed.getObjectUser();
                    message = object != null && object.getUserType() == 100 ? ApplicationDelegate.formatString(StringRes.actor_disabled_bot, actorName)
                            : ApplicationDelegate.formatString(StringRes.actor_disabled, actorName);
                } else if (type == 1201) {
                    message = ApplicationDelegate.formatString(StringRes.actor_shared_file, actorName);
                } else if (type == 1202) {
                    String reason = feed.getReason();
                    message = ApplicationDelegate.formatString(StringRes.actor_reason, actorName, reason);
                } else if (type == 104) {
                    // The alternate wording is used while the alt_open_message toggle is on.
                    message = FeatureToggles.getInstance().isEnabled(FeatureFlags.alt_open_message) ? ApplicationDelegate.formatString(StringRes.actor_opened_alt, actorName)
                            : ApplicationDelegate.formatString(StringRes.actor_opened, actorName);
                } else if (type == 606) {
                    // The title comes from the feed's attachment file.
                    String title = PageDrawUtils.getItemTitle(feed.getAttachmentFile());
                    message = ApplicationDelegate.formatString(StringRes.actor_signed, actorName, title);
                } else if (type == 1121 || type == 1122) {
                    GroupMembership assignee = feed.getAssignee();
                    if (assignee != null) {
                        String assigneeName = ActorNameUtils.getDisplayName(assignee);
                        String email = assignee.getEmail();
                        // A null email is turned into an empty string so that the format argument
                        // never prints as "null".
                        if (email == null) {
                            email = "";
                        }
                        // Only actions 10 and 30 produce text; any other action leaves message "".
                        int action = feed.getAssignAction();
                        if (action == 10) {
                            message = context.getString(StringRes.assignee_added, assigneeName, email);
                        } else if (action == 30) {
                            message = context.getString(StringRes.actor_assigned, actorName, assigneeName, email);
                        }
                    }
                }
            } else {
                // If every target joined by themselves and the actor was someone else, the message
                // names only the targets. Otherwise it is worded around the actor. An empty target
                // list counts as all self-joined.
                List<GroupMembership> targets = feed.getEffectedUsers();
                List<String> names = FeedUtils.getTargetNames(feed);
                boolean allSelfJoined = true;
                for (GroupMembership target : targets) {
                    if (!target.isSelfJoined()) {
                        allSelfJoined = false;
                        break;
                    }
                }
                if (!feed.isSelfAction() && allSelfJoined) {
                    String joined = StringUtils.join(names, ", ");
                    message = names.size() == 1 ? ApplicationDelegate.formatString(StringRes.members_invited_one, joined)
                            : ApplicationDelegate.formatString(StringRes.members_invited_many, joined);
                } else {
                    UserProfile target = feed.getTarget();
                    if (target != null && target.getUserType() == 100) {
                        message = ApplicationDelegate.formatString(StringRes.actor_invited_bot, actorName, FeedUtils.getTargetName(feed));
                    } else if (type == 504) {
                        message = ApplicationDelegate.formatString(StringRes.actor_invited, actorName, FeedUtils.getTargetName(feed));
                    } else if (type == 505) {
                        if (item.isExpanded()) {
                            String joined = StringUtils.join(names, ", ");
                            message = ApplicationDelegate.formatString(StringRes.actor_invited_members, actorName, joined);
                        } else {
                            if (names.size() > 5) {
                                int remaining = names.size() - 5;
                                List<String> shown = names.subList(0, 5);
                                String more = ApplicationDelegate.getQuantityString(PluralRes.more_members, remaining, remaining);
                                shown.add(more);
                                String joined = StringUtils.join(shown, ", ");
                                String text = ApplicationDelegate.formatString(StringRes.actor_invited_members, actorName, joined);
                                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                                new ForegroundColorSpan(linkColor);
                                int start = text.indexOf(joined) + joined.indexOf(more);
                                builder.setSpan(new ActionSpan(linkColor, new ActionSpan.OnClickListener() {
                                    @Override
                                    public void onClick(View widget, ActionSpan span) {
                                        item.setExpanded(true);
                                        if (ChatPresenterImpl.this.view != null) {
                                            ChatPresenterImpl.this.view.showEmptyView();
                                        }
                                    }
                                }), start, more.length() + start, 33);
                                return builder;
                            }
                            String joined = StringUtils.join(names, ", ");
                            message = ApplicationDelegate.formatString(StringRes.actor_invited_members, actorName, joined);
                        }
                    } else {
                        message = null;
                    }
                }
            }
        } else if (StatusMessages.getCategory(feed) == 6) {
            Resource resource = feed.getResource();
            message = resource != null && !TextUtils.isEmpty(resource.getSenderName()) ? ApplicationDelegate.formatString(StringRes.email_received_from, resource.getSenderName())
                    : ApplicationDelegate.getString(StringRes.email_received);
        } else {
            message = null;
        }
        // message can be null, for example for an unmatched type or status; an empty builder is
        // returned then.
        return new SpannableStringBuilder(message != null ? message : "");
    }

    @Override
    public void onDocumentsChanged(List<Feed> items) {
        Log.d("ChatPresenterImpl", "onBinderFeedsUpdated()");
        if (this.view != null) {
            // Updates go to the view first, then the unread count.
            this.view.notifyItemsUpdated(items);
            refreshUnreadCount();
        }
        if (ApplicationDelegate.getInstance().isUnreadSyncEnabled() && items != null && !items.isEmpty()) {
            for (Feed feed : items) {
                if (feed.isUnreadSyncable()) {
                    // Returns after the first syncable feed, so the binder is marked seen once per
                    // batch.
                    markBinderSeen(this.binder.getStatus() > 0L);
                    return;
                }
            }
        }
    }

    @Override
    public void onDeleted(List<KeyValueEntry> params) {
        // Deleted entries go through the same two checks as loaded ones.
        updateSocialSuspended(params);
        updateInboxTip(params);
    }

    /**
     * The subscription is sticky and delivered on the main thread, so the last sticky event of
     * each type is replayed on register. Case 128 removes its event so that the scroll is not
     * replayed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getAction()) {
            case 112: {
                // Case 112: the contacts in the event data give the email list, and a null list
                // gives an empty one.
                int linkType = event.getBundle().getInt("email_public_link_type");
                List list = (List) event.getData();
                event.getBundle().getString("email_public_link_url");
                List<String> emails = new ArrayList<>();
                if (list != null) {
                    for (ContactInfo contact : (List<ContactInfo>) list) {
                        emails.add(contact.getEmail2());
                    }
                }
                // Link type 2 emails the resource kept by shareResource, and link type 1 emails
                // the file kept by showAttachments. Each pending item is cleared once the request
                // finishes, whether it succeeded or failed.
                if (linkType == 2) {
                    if (this.chatService != null && this.pendingFileItem != null) {
                        this.chatService.sendBatch(this.pendingFileItem, emails, null, new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d("ChatPresenterImpl", "emailPublicViewUrl onCompleted");
                                ChatPresenterImpl.this.pendingFileItem = null;
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                                Log.e("ChatPresenterImpl", "emailPublicViewUrl errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                                ChatPresenterImpl.this.pendingFileItem = null;
                            }
                        });
                    }
                } else if (linkType == 1) {
                    if (this.pendingFileLink == null) {
                        return;
                    }
                    final BinderService fileManager = new FileManager();
                    // This manager is bound to the board rather than the chat session, and
                    // released after either result.
                    fileManager.initWithListeners(this.board, null, null);
                    List<BinderItem> files = new ArrayList<>();
                    files.add(this.pendingFileLink);
                    fileManager.emailPublicViewUrl(null, files, null, emails, null, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("ChatPresenterImpl", "emailPublicViewUrl onCompleted");
                            ChatPresenterImpl.this.pendingFileLink = null;
                            fileManager.release();
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            Log.e("ChatPresenterImpl", "emailPublicViewUrl errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                            ChatPresenterImpl.this.pendingFileLink = null;
                            fileManager.release();
                        }
                    });
                }
                break;
            }
            case 124: {
                // Case 124 copies the files staged by showFiles to the target binder, only for
                // module 2.
                Bundle bundle = event.getBundle();
                if (bundle.getInt("action_module") == 2) {
                    BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
                    Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) event.getData();
                    // A null target means the copy was cancelled. The staged files are dropped so
                    // that a later event cannot copy them.
                    if (target == null) {
                        this.pendingFiles = null;
                        return;
                    }
                    if (this.fileService != null && this.pendingFiles != null) {
                        // The keep_file_history toggle is passed on to copyFiles.
                        boolean keepHistory = FeatureToggles.getInstance().isEnabled(FeatureFlags.keep_file_history);
                        List<String> names = ChatFileUtils.makeUniqueNames(this.pendingFiles, bundle.getStringArrayList("arg_file_list"));
                        this.fileService.copyFiles(new ArrayList<BinderItem>(this.pendingFiles), target.getBoardId(), folder, names, keepHistory, false, null, new ResultListener<List<BinderItem>>() {
                            @Override
                            public void onSuccess(List<BinderItem> copied) {
                                if (ChatPresenterImpl.this.view != null) {
                                    // The view learns the target and whether it is this same
                                    // binder.
                                    ChatPresenterImpl.this.view.setMessageSelected(target, ChatPresenterImpl.this.isSameBinder(target));
                                }
                                ChatPresenterImpl.this.pendingFiles = null;
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                                Log.e("ChatPresenterImpl", "copyFeedResource errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                                if (ChatPresenterImpl.this.view != null) {
                                    ChatPresenterImpl.this.view.hideEmptyState();
                                }
                                ChatPresenterImpl.this.pendingFiles = null;
                            }
                        });
                    }
                }
                break;
            }
            case 126:
                // Case 126 moves a single file; see moveFiles.
                moveFiles(event);
                break;
            case 128: {
                Feed feed = (Feed) event.getData();
                if (feed != null && this.view != null) {
                    this.view.updateFolder(feed, true);
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            case 219:
                // Hiding content also turns notifications off at once. Showing content again only
                // clears the flag.
                if (event.getData() == Boolean.TRUE) {
                    this.contentHidden = true;
                    syncBinderState(false);
                } else {
                    this.contentHidden = false;
                }
                break;
            case 114: {
                // Case 114 forwards a text message to another binder; text, preview and custom
                // info come from the extra bundle, with "" defaults.
                UserBinder target = (UserBinder) event.getData();
                Bundle bundle = (Bundle) event.getExtra();
                String text;
                String urlPreview;
                String oldCustomInfo;
                if (bundle != null) {
                    text = bundle.getString("data");
                    urlPreview = bundle.getString("url_preview");
                    oldCustomInfo = bundle.getString("old_custom_info", "");
                } else {
                    text = null;
                    urlPreview = "";
                    oldCustomInfo = "";
                }
                if (TextUtils.isEmpty(text) || target == null) {
                    return;
                }
                Log.d("ChatPresenterImpl", "chat copy \"{}\" to binder {}:", text, target.getName());
                // A bare Board holding the target's id is given to the feed service that posts
                // into it.
                Board targetBoard = new Board();
                targetBoard.setId(target.getBoardId());
                // A throwaway client fetches the target's details before the post.
                ApiClient apiService = new BinderActionsFactory();
                apiService.setEventListener(null);
                apiService.fetchDetails(target.getBoardId(), null);
                DocumentService service = new BinderFeedsInteractor();
                service.addDocumentListener(targetBoard, null);
                service.setExecutor(TaskRunner.getDefault());
                showProgress();
                service.createFolder(text, null, urlPreview, oldCustomInfo, null, new ResultListener<Void>() {
                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e("ChatPresenterImpl", "forwardTextMessage errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                        ChatPresenterImpl.this.hideProgress();
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        ChatPresenterImpl.this.hideProgress();
                    }
                });
                // The helper client is cleaned up right after forwardTextMessage is started,
                // without waiting for its result.
                apiService.disconnect();
                break;
            }
            case 115: {
                final UserBinder target = (UserBinder) event.getData();
                if (this.pendingTodo == null || target == null) {
                    return;
                }
                Log.d("ChatPresenterImpl", "todo copy to binder: {}", target.getName());
                showProgress();
                final TodoDetailInteractor todoInteractor = new TodoProfileInteractor();
                todoInteractor.bindSessionListener(this.pendingTodo, null);
                todoInteractor.fetchSessionDetail(target, new ResultListener<WorkflowTask>() {
                    @Override
                    public void onSuccess(WorkflowTask task) {
                        PostActivityUtil.logToDoCopied(ChatPresenterImpl.this.binder, target, ChatPresenterImpl.this.pendingTodo);
                        todoInteractor.release();
                        ChatPresenterImpl.this.pendingTodo = null;
                        ChatPresenterImpl.this.hideProgress();
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e("ChatPresenterImpl", "copyTodo errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                        todoInteractor.release();
                        ChatPresenterImpl.this.pendingTodo = null;
                        ChatPresenterImpl.this.hideProgress();
                    }
                });
                break;
            }
            case 119: {
                Bundle bundle = event.getBundle();
                // Case 119 shares the staged feed's resource into the target under the name
                // makeUniqueName gives for the resource name and arg_file_list, only for module 2.
                if (bundle.getInt("action_module") == 2 && this.feedService != null && this.pendingFeed != null) {
                    BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
                    Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) event.getData();
                    if (target == null) {
                        this.pendingFeed = null;
                        return;
                    }
                    String name = ChatFileUtils.makeUniqueName(this.pendingFeed.getResourceName(), bundle.getStringArrayList("arg_file_list"));
                    this.feedService.shareDocument(this.pendingFeed, target, folder, name, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (ChatPresenterImpl.this.view != null) {
                                ChatPresenterImpl.this.view.setMessageSelected(target, ChatPresenterImpl.this.isSameBinder(target));
                            }
                            ChatPresenterImpl.this.pendingFeed = null;
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            Log.e("ChatPresenterImpl", "copyFeedResource errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                            if (ChatPresenterImpl.this.view != null) {
                                ChatPresenterImpl.this.view.hideEmptyState();
                            }
                            ChatPresenterImpl.this.pendingFeed = null;
                        }
                    });
                }
                break;
            }
            case 120: {
                Bundle bundle = event.getBundle();
                // Case 120 hides loading only for uploads marked REQUEST_FROM "CHAT", as
                // uploadLocalFiles marks them.
                if (bundle != null && "CHAT".equals(bundle.getString("REQUEST_FROM"))) {
                    if (this.view != null) {
                        this.view.hideLoading();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void showConfirmation(String itemId, String objectId, boolean pinned) {
        // Pins or unpins itemId with objectId; the view's setLoading gets true after a pin and
        // false after an unpin, and failures are only logged.
        PinCache cache = this.pinManager;
        if (cache != null) {
            if (pinned) {
                cache.createPin2(itemId, objectId, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (ChatPresenterImpl.this.view != null) {
                            ChatPresenterImpl.this.view.setLoading(true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e("ChatPresenterImpl", "create pin errorCode=" + errorCode + " ,message=" + errorMsg);
                    }
                });
            } else {
                cache.deletePin2(itemId, objectId, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (ChatPresenterImpl.this.view != null) {
                            ChatPresenterImpl.this.view.setLoading(false);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e("ChatPresenterImpl", "delete pin errorCode=" + errorCode + " ,message=" + errorMsg);
                    }
                });
            }
        }
    }

    /** A destroyed presenter is cleaned up too: its listeners would go on calling a view that is gone. */
    @Override
    public void destroy() {
        cleanup();
    }

    /**
     * Detaches every listener and service, stops the daily timer and unregisters from the bus, so
     * that no callback reaches this presenter afterwards.
     */
    @Override
    public void cleanup() {
        // Also reached from destroy. Each service is released and set to null, so later calls find
        // null and skip their work.
        super.destroy();
        if (this.listenerToken != null) {
            this.binderBridge.unsubscribeRelation(this.listenerToken, this.relationListener);
        }
        if (this.feedService != null) {
            this.feedService.cleanup();
            this.feedService = null;
        }
        // Matches the addListener call in bindModel.
        SessionManager.getInstance().getBinderManager().removeListener(this.binderEventListener);
        if (this.chatService != null) {
            this.chatService.disconnect();
            this.chatService = null;
        }
        if (this.fileService != null) {
            this.fileService.release();
            this.fileService = null;
        }
        if (this.subscriptionService != null) {
            this.subscriptionService.cleanup();
            this.subscriptionService = null;
        }
        this.pendingFeed = null;
        this.pendingFiles = null;
        this.pendingFileItem = null;
        this.pendingFileLink = null;
        this.elementsRef.set(null);
        // Cleared so that a new bindModel and load can sync the local board again.
        this.boardSynced = false;
        if (this.boardActionInteractor != null) {
            this.boardActionInteractor.cleanup();
            this.boardActionInteractor = null;
        }
        if (this.pinManager != null) {
            // The pin cache is cleared but kept.
            this.pinManager.clear();
        }
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
            this.refreshTimer = null;
        }
        // Unregistered last, so no more sticky events reach this presenter.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isValidInput(String text, String type, String link) {
        if (this.binder != null && this.chatController != null && this.chatController.getLinkHandler() != null) {
            // Passes the text and link to the controller's link handler with no view and returns
            // true; without a handler it returns false.
            this.chatController.getLinkHandler().onClick(null, new TextPayload(text, link));
            return true;
        }
        return false;
    }

    @Override
    public void setDueDate(WorkflowStep step, long dueDate) {
        // A new interactor per call, bound to the step; no result is awaited.
        DueDateInteractor interactor = new DueDateInteractor();
        interactor.init(step, null);
        interactor.setDueDate(dueDate, null);
    }

    @Override
    public void replyToAll(Feed feed, String content, List<String> mentions) {
        if (feed == null) {
            return;
        }
        WorkflowTask task = feed.getTodo();
        if (task != null && !task.isDeleted()) {
            String richText;
            String bbContent;
            if (!TextUtils.isEmpty(content)) {
                bbContent = content;
                for (Map.Entry<String, String> pattern : BbcodeUtils.getTagStripPatterns().entrySet()) {
                    bbContent = bbContent.replaceAll(pattern.getKey().toString(), pattern.getValue().toString());
                }
                richText = bbContent.equals(content) ? "" : content;
            } else {
                bbContent = content;
                richText = bbContent;
            }
            final TodoDetailInteractor todoInteractor = new TodoProfileInteractor();
            todoInteractor.bindSessionListener(task, null);
            todoInteractor.setExecutor(TaskRunner.getDefault());
            todoInteractor.addSessionMember(feed.getTodoComment(), bbContent, richText, mentions, null, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i("ChatPresenterImpl", "Todo updateTodoComment(), completed.");
                    if (todoInteractor != null) {
                        todoInteractor.release();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "Todo updateTodoComment(), errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                    if (todoInteractor != null) {
                        todoInteractor.release();
                    }
                }
            });
        }
    }

    /**
     * Must run before attachView, which uses binder, the services and board.
     */
    @Override
    public void bindModel(UserBinder userBinder) {
        this.binder = userBinder;
        // The three services come from package-level factory methods, so a subclass in this
        // package can supply others.
        this.feedService = createDocumentService();
        (this.board = new Board()).setId(this.binder.getBoardId());
        // The presenter registers as document listener for this board, which is where the
        // onDocuments callbacks come from.
        this.feedService.addDocumentListener(this.board, this);
        this.feedService.setExecutor(TaskRunner.getDefault());
        this.chatService = createApiClient();
        (this.fileService = createBinderService()).setExecutor(TaskRunner.getDefault());
        this.binderBridge = SessionManager.getInstance().getConferenceSession();
        (this.boardActionInteractor = new RelationInteractorImpl()).init(ServiceLocator.getInstance(), null);
        this.pinManager = new PinCache(ServiceLocator.getInstance(), this.board.getId());
        // Type 100 binders and guests get no actions service, so onOnlineChanged loads no actions
        // and the due-date timer never starts.
        if (!this.binder.isBoardType100() && !SessionManager.getInstance().getUserManager().getMyself().isGuest()) {
            (this.subscriptionService = new BinderActionsInteractorImpl(false)).init(this.board, this);
        }
        SessionManager.getInstance().getBinderManager().addListener(this.binderEventListener);
    }

    @Override
    public void onTimeUpdated(WorkflowTask task, long timeInMillis) {
        Log.i("ChatPresenterImpl", "setRemindMe: timeInMillis={}", Long.valueOf(timeInMillis));
        final TodoDetailInteractor todoInteractor = new TodoProfileInteractor();
        todoInteractor.bindSessionListener(task, null);
        todoInteractor.setMessageRead(timeInMillis, true, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i("ChatPresenterImpl", "setRemindMe: success");
                if (todoInteractor != null) {
                    todoInteractor.release();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("ChatPresenterImpl", "setRemindMe: errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
                if (todoInteractor != null) {
                    todoInteractor.release();
                }
            }
        });
    }

    @Override
    public boolean isBlocked(GroupMembership member) {
        // Passes the member to the controller's member click handler and returns true; without one
        // it returns false.
        if (member != null && this.binder != null && this.chatController != null && this.chatController.getMemberClickHandler() != null) {
            this.chatController.getMemberClickHandler().onClick(null, new ChatMember(member));
            return true;
        }
        return false;
    }

    @Override
    public void deleteChatReply(Feed feed) {
        if (feed == null) {
            return;
        }
        // Only comment feeds are removed, through saveDocument with the board comment.
        if (feed.isComment()) {
            this.feedService.saveDocument(feed.getBoardComment(), new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "deleteComment errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                }
            });
        }
    }

    /**
     * Removes an entity the view confirmed: a comment or a message is deleted on the server, a
     * feed is deleted without its replies.
     */
    @Override
    public void remove(BinderEntity entity) {
        if (this.feedService == null || entity == null) {
            return;
        }
        ResultListener<Void> listener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("ChatPresenterImpl", "remove errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
            }
        };
        // Comments, message entities and feeds are handled in that order; any other entity is
        // ignored.
        if (entity instanceof Comment) {
            this.feedService.deleteComment((Comment) entity, listener);
        } else if (entity instanceof MessageEntity) {
            this.feedService.saveDocument((MessageEntity) entity, listener);
        } else if (entity instanceof Feed) {
            deleteFeed((Feed) entity, false);
        }
    }

    /** Calls the member directly, as the profile screen's audio call does. */
    @Override
    public void callMember(GroupMembership member) {
        if (member == null) {
            return;
        }
        Fetcher.RequestOptions options = new Fetcher.RequestOptions();
        // Starts a call with default request options; the resulting session becomes CallManager's
        // current call.
        MeetManager.getInstance().startCall(null, new UserItem(member), options, new ResultCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession result) {
                CallManager.getInstance().setCall(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("ChatPresenterImpl", "callMember errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMessage);
            }
        });
    }

    @Override
    public void hideKeyboard() {
        // Uses whatever activity is current.
        UiUtils.hideKeyboard(ApplicationDelegate.getCurrentActivityStatic());
    }

    /** Opens the transaction's detail screen. */
    @Override
    public void openTransaction(BinderTransaction item) {
        if (item == null) {
            return;
        }
        BinderTransactionVO actionVO = new BinderTransactionVO();
        // The transaction is copied into a parcelable VO and opened with BinderTransactionFragment
        // through Navigator.getActivityClass(8).
        actionVO.copyFrom(item);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(actionVO));
        UiUtils.startStackActivityWithName(ApplicationDelegate.getCurrentActivityStatic(), Navigator.getActivityClass(8),
                BinderTransactionFragment.class.getName(), args, BinderTransactionFragment.TAG);
    }

    /** Opens the link preview of the message at its url; a message without a preview does nothing. */
    @Override
    public void showPreview(MessageEntity data) {
        if (data == null || StringUtils.isEmpty(data.getUrlPreview())) {
            return;
        }
        try {
            // Parse errors are logged and nothing opens; a preview without a URL does nothing.
            LinkPreviewUtil.Preview preview = new Gson().fromJson(data.getUrlPreview(), LinkPreviewUtil.Preview.class);
            if (preview != null && !TextUtils.isEmpty(preview.getUrl())) {
                UiUtils.openUri(ApplicationDelegate.getContext(), Uri.parse(preview.getUrl()));
            }
        } catch (Exception e) {
            Log.e("ChatPresenterImpl", "parse url preview error");
        }
    }

    @Override
    public void retryComment(final Comment comment) {
        if (this.feedService != null) {
            // On success the view's dialogs are hidden; on failure the view is asked to confirm
            // removing the comment.
            this.feedService.retryComment(comment, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.hideDialogs();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.confirmRemove(comment);
                    }
                }
            });
        }
    }

    @Override
    public boolean isAddFileAllowed() {
        // On a local board, upload is blocked when the user cannot upload files or the meeting
        // config forbids adding files.
        if (this.board != null && this.board.isLocal() && (!SessionManager.getInstance().getUserManager().getMyself().canUploadFiles() || !MeetFeatureConfig.canAddFile())) {
            return false;
        }
        // The Show_Add_File tag hides upload unless its value is "1". A missing tag does not block
        // it.
        if (this.binderTags != null && this.binderTags.containsKey("Show_Add_File") && !this.binderTags.get("Show_Add_File").equals("1")) {
            return false;
        }
        // Finally the group's upload flag decides; without a message cache, upload is allowed.
        return SessionManager.getInstance().getMessageCache() != null ? SessionManager.getInstance().getMessageCache().getGroup().isFileUploadEnabled() : true;
    }

    @Override
    public int getUnreadCount() {
        if (this.binder != null) {
            // Returns the binder's board type, or 0 without a binder.
            return this.binder.getBoardType();
        }
        return 0;
    }

    @Override
    public void uploadOpenInFiles(UserBinder target) {
        Log.d("ChatPresenterImpl", "uploadOpenInFiles()");
        if (target == null) {
            return;
        }
        UserBinder openInBinder = ApplicationDelegate.getInstance().getOpenInBinder();
        List<Uri> uris = ApplicationDelegate.getInstance().getOpenInUris();
        // Only for the binder the open-in URIs were meant for, compared by board.
        if (uris != null && !uris.isEmpty() && openInBinder != null && BinderUtils.isSameBoard(target, openInBinder)) {
            List<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                // Each URI takes the first matching rule: a URL file, then a web URL posted as
                // text, then a file path.
                if (LinkUtils.isUrlFile(uri.toString())) {
                    createUrlFile(uri.toString(), null, uri.toString());
                    continue;
                }
                if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                    createPost(uri.toString(), null, 0L, null, null, null);
                    continue;
                }
                if ("file".equals(uri.getScheme())) {
                    String path = uri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        paths.add(path);
                    }
                }
            }
            // If any file-scheme path was found, only those paths are uploaded. Otherwise every
            // URI is passed on, including ones already posted as links. The stored URIs are
            // cleared in both cases, so they are handled once.
            if (!paths.isEmpty()) {
                uploadLocalFiles(paths);
            } else {
                uploadUriFiles(uris);
            }
            ApplicationDelegate.getInstance().setOpenInUris(null);
        }
    }

    public void loadFeedsBy(final Long baseSequence, Integer before, Integer after) {
        Log.i("ChatPresenterImpl", "loadFeedsBy, mBaseFeedSequence = {}", baseSequence);
        // Unlike loadMoreFeeds, this replaces the cache and the view's list instead of adding a
        // page.
        this.feedService.loadFeeds(baseSequence, before, after, new ResultListener<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> collection) {
                if (collection == null) {
                    return;
                }
                Log.i("ChatPresenterImpl", "loadFeedsBy, baseFeedSequence={}, count={}", baseSequence,
                        Integer.valueOf(collection.size()));
                if (ChatPresenterImpl.this.view == null) {
                    return;
                }
                // A full load replaces the whole cache, so later paging anchors on exactly what
                // the view was given. If the view is gone, the cache is left untouched.
                ChatPresenterImpl.this.feeds.clear();
                ChatPresenterImpl.this.feeds.addAll(collection);
                ChatPresenterImpl.this.view.setListItems(new ArrayList<>(ChatPresenterImpl.this.feeds));
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.d("ChatPresenterImpl", "loadFeedsBy, baseFeedSequence={}, error={}, message={}", baseSequence,
                        Integer.valueOf(errorCode), errorMsg);
            }
        });
    }

    @Override
    public boolean isChannel() {
        // Until the first load result arrives, channel status comes from the binder summary. After
        // that it comes from the loaded board.
        if (this.upToDate != null) {
            return BinderUtils.isChannel(this.board);
        }
        return BinderUtils.isChannelBinder(this.binder);
    }

    @Override
    public void loadDraft() {
        if (this.chatService != null) {
            // The session description is shown as the draft.
            String draft = this.chatService.getSession().getDescription();
            if (this.view != null) {
                this.view.showStatus(draft);
            }
        }
    }

    @Override
    public void saveDraft(String draft) {
        if (this.chatService != null) {
            // The draft text is passed to removeTag on the chat client.
            this.chatService.removeTag(draft, null);
        }
    }

    @Override
    public void onProgress(GroupMembership member, long timestamp) {
        Log.d("ChatPresenterImpl", "ChatPresenter onBinderMemberTyping");
        if (this.view != null) {
            // Typing updates arrive per member with their timestamp.
            this.view.updateUserTime(member, timestamp);
        }
    }

    private boolean isBinderReadOnly() {
        return BinderUtils.isReadOnly(this.board);
    }

    @Override
    public boolean isLoadingMore() {
        // Returns reachedEnd.
        return this.reachedEnd;
    }

    @Override
    public void onActionsError(int errorCode, String message) {
    }

    @Override
    public void showTags(String title, List<String> mentions) {
        createTodo(title, null, mentions);
    }

    @Override
    public void onSubscribeError(int errorCode, String message) {
    }

    @Override
    public void onActionsUpdated(List<ActionEntity> items, boolean changed) {
    }

    @Override
    public void onItemsUpdated(List<GroupMembership> items) {
        // Member updates reload the member list.
        dismissDialog();
    }

    @Override
    public void setPendingTodo(WorkflowTask task) {
        // Consumed by bus event 115.
        this.pendingTodo = task;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void refreshBinderObject() {
        refreshBinderView();
    }

    @Override
    public boolean isConnected() {
        // Whether the board can send, from BinderUtils.canSend.
        return BinderUtils.canSend(this.board);
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public boolean isSelf2() {
        return this.boardOwnerDelegate;
    }

    @Override
    public void openMemberProfile(GroupMembership member) {
        // Bus event 198 carries the member.
        EventBus.getDefault().post(new BusEvent(member, 198));
    }

    @Override
    public void onStatus(int progress) {
    }

    @Override
    public void onErrorCode(int errorCode, String message) {
    }

    @Override
    public void onFailure(int errorCode, String message) {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onDisconnected() {
    }

    public boolean isInviteDisabled() {
        // Read from the current user's own flag.
        return SessionManager.getInstance().getUserManager().getMyself().isInviteDisabled();
    }

    @Override
    public boolean isFavorite() {
        return this.binder != null && this.binder.isFavorite();
    }

    @Override
    public boolean isUpToDate() {
        return this.upToDate != null && this.upToDate;
    }

    @Override
    public void showFiles(List<BinderFile> files) {
        // Consumed by bus event 124.
        this.pendingFiles = files;
    }

    @Override
    public void onFeedsReloaded() {
    }

    @Override
    public boolean isAvailable() {
        // False while content is hidden by event 219.
        return this.board != null && !this.contentHidden;
    }

    @Override
    public boolean isEditable() {
        return this.board != null && this.board.isEditable();
    }

    @Override
    public boolean isOnline() {
        // Same as isUpToDate.
        return isUpToDate();
    }

    @Override
    public boolean isSendEnabled() {
        if (this.board == null) {
            return false;
        }
        int channelStatus = BinderUtils.getChannelStatus(this.board);
        // Example: a non-SR board in channel status 10 returns false here, while updateEditState
        // passes true for it.
        return !(this.board.isSr() || channelStatus == 10 || channelStatus == 20 || (this.socialSuspended && !this.board.isOwnerDelegateEnabled()));
    }

    @Override
    public boolean hasPendingUploads() {
        // True only with a non-empty staged list.
        return this.pendingFiles != null && !this.pendingFiles.isEmpty();
    }

    @Override
    public boolean isPreviewMode() {
        // The binder's pending state.
        return this.binder != null && this.binder.isPending();
    }

    @Override
    public boolean hasEmptyView() {
        // True while the feed cache is empty.
        return this.feeds.isEmpty();
    }

    @Override
    public boolean canShowRelationPending() {
        return this.board != null && this.board.isRelation();
    }

    @Override
    public boolean isDescriptionEnabled() {
        return isChannel();
    }

    @Override
    public void onViewDestroyed(boolean hasUnread) {
        // hasUnread true marks the binder as not seen.
        markBinderSeen(!hasUnread);
    }

    BinderService createBinderService() {
        // Factory methods used by bindModel.
        return new FileManager();
    }

    @Override
    public void onSyncFinished() {
    }

    ApiClient createApiClient() {
        return new BinderActionsFactory();
    }

    DocumentService createDocumentService() {
        return new BinderFeedsInteractor();
    }

    // Loads the target binder, then fetches the share URLs of the resource with the given sequence.
    private class FeedShareTask {
        private final Feed feed;
        private final long sequence;
        private final ApiClient apiClient;

        /**
         * Either connection callback starts the share lookup. The client is released once lookup
         * finishes or when the resource is missing.
         */
        FeedShareTask(Feed feed, long sequence) {
            this.feed = feed;
            this.sequence = sequence;
            this.apiClient = new BinderActionsFactory();
            this.apiClient.setEventListener(new ApiClient.FullListenerAdapter() {
                @Override
                public void onDisconnected() {
                    // Both callbacks run the same lookup, once the target binder has loaded or the
                    // client has disconnected.
                    FeedShareTask.this.fetchShareUrl();
                }

                @Override
                public void onOnlineChanged(boolean online) {
                    FeedShareTask.this.fetchShareUrl();
                }
            });
        }

        private void fetchShareUrl() {
            // The resource is found in the loaded binder by the sequence given to onItemUpdated; a
            // missing one ends the task.
            Resource resource = apiClient.findResource(sequence);
            if (resource == null) {
                release();
                return;
            }
            ChatPresenterImpl.this.showProgress();
            apiClient.submitEntry(resource, new EventNotifier() {
                @Override
                public void notifyEvent(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d("ChatPresenterImpl", "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl,
                            pictureUrl, downloadUrl);
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.onPostCreated(FeedShareTask.this.feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    ChatPresenterImpl.this.hideProgress();
                    FeedShareTask.this.release();
                }

                @Override
                public void notifyError(int errorCode, String errorMsg) {
                    Log.e("ChatPresenterImpl", "fetchPublicViewUrlForShare errorCode = {}, message = {}",
                            Integer.valueOf(errorCode), errorMsg);
                    if (ChatPresenterImpl.this.view != null) {
                        ChatPresenterImpl.this.view.showNotice(errorCode, errorMsg);
                    }
                    ChatPresenterImpl.this.hideProgress();
                    FeedShareTask.this.release();
                }
            });
        }

        private void release() {
            apiClient.disconnect();
        }

        private void copyToBinder(UserBinder target) {
            // Loading the target binder triggers the listener set in the constructor.
            apiClient.fetchProfile(target, null);
        }
    }
}
