/*
 * Runs the invite and chat screen for one binder: it keeps a local member list, drives an
 * InviteView, and starts direct calls or meetings from that screen. initialize builds a Board that
 * holds only the board id, creates the ApiClient, registers this presenter as its event listener
 * and adds binderListener to the sync manager; attachBinderView must come after it, because it
 * reads userBinder to look up the cached ChatController and then calls reloadBinder. ApiClient and
 * page-event callbacks then update the members list, peerMember and the call button. destroy
 * reverses each registration made in initialize. Most callbacks check view for null first, since
 * they can arrive while no view is attached.
 */
package app.invite.ui;

import android.text.TextUtils;

import addfile.AddFilePresenter;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.util4.BoardMeetUtil;
import app.util4.ConnectionStateObserver;
import app.util4.UserCapUtil;

import app.model.Base;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.SignDocument;
import app.model.Element;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowTask;

import app.res.MepClientInternal;
import app.res.StringRes;

import app.call3.CallManager;

import app.ui.listener.ResultCallback;

import call.CallSession;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import app.util6.BoardUtils;
import app.util6.ListFilter;

import app.sync.PagedChangeListener;
import app.sync.SessionManager;

import app.chat3.ChatController;
import app.chat3.ChatMember;

import app.core.KeyValueCache;
import app.core.TermsManager;
import app.core.UserItem;

import app.meet.impl.MeetSessionInfo;

import app.meet.config.MeetFeatureConfig;
import app.meet.config.MeetSettings;

import app.kit.ApplicationDelegate;

import app.chat.live.MepClientDelegate;

import app.repository.Fetcher;

import meet.ui.FloatingMeetManager;

import util.StringUtils;

import query.BinderQuery;

import app.meetings.model.BusEvent;

import roster.MemberChange;
import app.chat.model.CategoryItem;

public class BinderPresenter extends AddFilePresenter<InviteView> implements PageEventListener, ApiClient.EventListener2 {

    /**
     * Created in initialize and set to null in destroy; methods that test it for null do nothing
     * once the presenter has been destroyed.
     */
    private ApiClient binderService;
    /**
     * Replaced wholesale by the listFavorites result in onOnlineChanged, appended to by
     * onItemsUpdated and pruned by id in onItemsRemoved; updateCallButton counts its visible
     * entries.
     */
    private List<GroupMembership> members;
    /**
     * Read only by isShowBinderOptions and isStartMeetFromBinder; while it is null, both of those
     * checks report their feature as enabled.
     */
    private Map<String, String> options;
    /**
     * Limits the leaveItem branch of applyBinderDefaults to one run per presenter lifetime;
     * destroy resets it to false.
     */
    private boolean dnsApplied = false;
    /**
     * The other party in a conversation. onOnlineChanged sets it to the first non-host member, and
     * startAudioCall fills it if it is still empty. It is cleared when a conversation drops below
     * two members, and again in destroy.
     */
    private GroupMembership peerMember;
    /**
     * The observer armed by onErrorCode; kept in a field so that a later arm, the observer's own
     * success path or destroy can unregister it.
     */
    private ConnectionStateObserver pendingRetry;
    private AtomicReference<List<Element>> elementsRef = new AtomicReference<>();

    /**
     * Two exclusive paths. Status 10 calls acceptBinder. Otherwise, when defaults are not yet
     * applied, the user is not the owner, no push notification level is set and BoardUtils allows
     * it, leaveItem is called. Both results are only logged. dnsApplied is set right after the
     * request is issued, not in onSuccess, so a failed request is not repeated until destroy
     * clears the flag.
     */
    private void applyBinderDefaults(UserBinder binder) {
        Log.d("BinderPresenterImpl", "acceptBinder: mIsDnsApplied={}", dnsApplied);
        if (binder.getStatus() == 10) {
            Log.i("BinderPresenterImpl", "initialize: auto join to the chat");
            TermsManager.getInstance().newFileService().acceptBinder(binder, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.i("BinderPresenterImpl", "acceptBinder: success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w("BinderPresenterImpl", "acceptBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        } else if (!dnsApplied && !binder.isOwner() && !binder.hasPushNotificationLevel() && BoardUtils.canApplyDefaultNotificationSettings(binder)) {
            Log.i("BinderPresenterImpl", "acceptBinder: already joined, but default notification settings not applied. Apply now.");
            TermsManager.getInstance().newFileService().leaveItem(binder, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.d("BinderPresenterImpl", "applyDefaultNotificationSettings: success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("BinderPresenterImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
                }
            });

            dnsApplied = true;
        }
    }
    /**
     * The first matching rule decides visibility. A read-only binder hides the button. Exactly one
     * visible member hides it; for example, three members of which ListFilter.filterVisible keeps
     * one. A conversation shows it only when a peer with a non-empty user id exists and
     * Start_Meet_From_Binder allows it. Any other binder needs chat enabled and that same option.
     * A null members list skips the count rule.
     */
    private void updateCallButton() {
        if (binder == null || binderService == null) {
            Log.w("BinderPresenterImpl", "checkCallButton: no binder object!");
            return;
        } else if (view == null) {
            Log.w("BinderPresenterImpl", "checkCallButton: mView is null!");
            return;
        }

        if (isBinderReadOnly()) {
            view.setVisible(false);
        } else if (members != null && ListFilter.filterVisible(members).size() == 1) {
            view.setVisible(false);
        } else if (binder.isConversation()) {
            if (peerMember != null && !StringUtils.isEmpty(peerMember.getUserId())) {
                view.setVisible(isStartMeetFromBinder());
            } else {
                view.setVisible(false);
            }
        } else {
            view.setVisible(BoardMeetUtil.isEnabledChat(binder) && isStartMeetFromBinder());
        }
    }

    /**
     * PageEventBridge.install, setEventListener and addListener each have a counterpart in
     * destroy: release, disconnect and removeListener. The service and its listener are set up
     * before super.initialize runs.
     */
    @Override
    public void initialize(UserBinder userBinder) {
        PageEventBridge.install();
        this.userBinder = userBinder;

        // binder starts as a new Board carrying only the board id taken from userBinder.
        binder = new Board();
        binder.setBoardId(userBinder.getBoardId());

        this.binderService = createBinderService();
        this.binderService.setEventListener(this);

        super.initialize(userBinder);
        SessionManager.getInstance().getSyncManager().addListener(binderListener);
    }

    /**
     * Read-only means userBinder is an org public board; a null userBinder counts as writable.
     */
    public boolean isBinderReadOnly() {
        return userBinder != null && userBinder.isOrgPublicBoard();
    }

    /**
     * Passes no listener, so this call's own result is not handled here. After destroy it is a
     * no-op because binderService is null.
     */
    private void reloadBinder() {
        if (binderService != null) {
            binderService.fetchProfile(userBinder, null);
        }
    }

    /**
     * Wraps each member in a ChatMember inside one MemberChange of the given type, so two members
     * with JOINED give two events. Null or empty input returns an empty list, not null.
     */
    private List<CategoryItem> buildEvents(List<GroupMembership> members, MemberChange.Type type) {
        List<CategoryItem> events = new ArrayList<>();
        if (members != null && !members.isEmpty()) {
            for (GroupMembership member : members) {
                MemberChange event = new MemberChange(type, new ChatMember(member));
                events.add(event);
            }
        }

        return events;
    }

    /**
     * Only removals act. When the removed collection contains userBinder, as judged by
     * Collection.contains, the keyboard is hidden; the other three callbacks are empty.
     */
    private final PagedChangeListener<UserBinder> binderListener = new PagedChangeListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> binders) {

        }

        @Override
        public void onItemsAdded(Collection<UserBinder> binders) {

        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> binders) {

        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> binders) {
            if (binders != null && userBinder != null && binders.contains(userBinder)) {
                Log.d("BinderPresenterImpl", "on user binder deleted");
                if (view != null) {
                    view.hideKeyboard();
                }
            }
        }
    };

    /**
     * super.destroy runs first. Disconnecting and nulling binderService makes later reloadBinder,
     * inviteMembers and fetch calls skip their work. Resetting dnsApplied lets the
     * default-settings branch run again if the presenter is initialized anew.
     */
    @Override
    public void destroy() {
        super.destroy();

        Log.d("BinderPresenterImpl", "cleanup()");
        peerMember = null;
        if (this.binderService != null) {
            this.binderService.disconnect();
            this.binderService = null;
        }

        pendingFileCount = 0;
        if (pendingRetry != null) {
            pendingRetry.unregister();
            pendingRetry = null;
        }
        PageEventBridge.release();
        dnsApplied = false;

        SessionManager.getInstance().getSyncManager().removeListener(binderListener);
    }

    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {

    }

    @Override
    public void onStatus(int status) {

    }

    ///BINDER EVENT CALLBACKS///////////////////////////////////////////////////////////////////////
    @Override
    public void onBinderUpdated(BusEvent event) {

        // Shows the empty state on every update event, whatever the event carries.
        if (view != null) {
            view.showEmptyState();
        }
    }

    @Override
    public void onConnected() {
        Log.d("BinderPresenterImpl", "onBinderUpdated");
        if (view != null) {
            view.showDone();
        }
    }

    @Override
    public void onPageUploaded(BusEvent event) {

        if (view != null) {
            view.setProgress(0);
        }
    }

    /**
     * Only code 406 hides the keyboard; any other code is just logged.
     */
    @Override
    public void onFailure(int code, String msg) {
        Log.d("BinderPresenterImpl", "onBinderLoadError, code={}, msg={}", code, msg);
        if (code == 406) {
            if (view != null) {
                view.hideKeyboard();
            }
        }
    }

    @Override
    public void onErrorCode(int code, String msg) {
        Log.d("BinderPresenterImpl", "onBinderUpToDateFailed, code={}, msg={}", code, msg);
        // Code 3000 is the only up-to-date failure that arms a retry; any other code is just
        // logged. A second 3000 unregisters the earlier observer before replacing it.
        if (code == 3000) {
            // wait until the observer reports state 1, then reload the binder once
            if (pendingRetry != null) {
                pendingRetry.unregister();
            }
            pendingRetry = new ConnectionStateObserver();
            pendingRetry.register(new ResultListener<Integer>() {
                @Override
                public void onSuccess(Integer state) {
                    if (state == 1) {
                        reloadBinder();
                        // The field is read again here, so if destroy has already cleared it this
                        // unregister step is skipped.
                        if (pendingRetry != null) {
                            pendingRetry.unregister();
                            pendingRetry = null;
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void onProgress(GroupMembership item, long percent) {

    }

    @Override
    public void onWarning(int code, String msg) {
        Log.d("BinderPresenterImpl", "onBinderLoadFailed, code={}, msg={}", code, msg);
    }

    /**
     * Shows progress, clears the timestamp with null and -1, then sets the checked state: chat
     * enabled and binder not a channel type. Unlike onOnlineChanged, applyBinderDefaults runs here
     * only when a view is attached.
     */
    @Override
    public void onDisconnected() {
        Log.d("BinderPresenterImpl", "onBinderUpToDate");
        if (view != null) {
            view.showProgress4();
            view.showTimestamp(null, -1);

            boolean isChecked = SessionManager.getInstance().getMessageManager().isChatEnabled()
                    && !BoardMeetUtil.isChannelType(binder);
            view.setChecked(isChecked);
            if (!MepClientInternal.canInviteUsers()) {
                applyBinderDefaults(userBinder);
            }
        }
    }

    @Override
    public void onSyncStarted() {

    }

    /**
     * Does not change this.members. updateCallButton runs once if any member is a host, because
     * break stops the scan at the first host. UPDATED events for all members go to the chat
     * categories when the session has them.
     */
    @Override
    public void onItemsLoaded(List<GroupMembership> members) {
        Log.d("BinderPresenterImpl", "onBinderMembersUpdated");
        if (members != null) {
            for (GroupMembership member : members) {
                if (member.isHost()) {
                    updateCallButton();
                    break;
                }
            }
        }

        if (binderSession != null && binderSession.getCategories() != null) {
            binderSession.getCategories().onAction(buildEvents(members, MemberChange.Type.UPDATED));
        }
    }

    @Override
    public void onReset() {

    }

    /**
     * The list is created lazily, and members are appended without an id check, so a member
     * delivered twice counts twice in setPageCount. The JOINED events cover only the newly
     * delivered members.
     */
    @Override
    public void onItemsUpdated(List<GroupMembership> members) {
        Log.d("BinderPresenterImpl", "onBinderMembersCreated");

        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        this.members.addAll(members);

        if (binderSession != null && binderSession.getCategories() != null) {
            binderSession.getCategories().onAction(buildEvents(members, MemberChange.Type.JOINED));
        }


        if (view != null) {
            updateCallButton();
            view.setPageCount(this.members.size());
        }
    }

    /**
     * Removes each local entry whose id equals the id of any removed member. For example, local
     * [a, b, c] minus [b] leaves [a, c] and a page count of 2. The LEFT events are built from the
     * removed list, not from the local one.
     */
    @Override
    public void onItemsRemoved(List<GroupMembership> members) {
        Log.d("BinderPresenterImpl", "onBinderMembersDeleted");

        if (this.members == null) {
            this.members = new ArrayList<>();
        }

        for (Iterator<GroupMembership> i = this.members.iterator(); i.hasNext(); ) {
            GroupMembership localMember = i.next();
            for (GroupMembership member : members) {
                if (localMember.getId().equals(member.getId())) {
                    i.remove();
                }
            }
        }

        if (binderSession != null && binderSession.getCategories() != null) {
            binderSession.getCategories().onAction(buildEvents(members, MemberChange.Type.LEFT));
        }


        // In a conversation with fewer than two members left, the peer is dropped, so the
        // updateCallButton call below then hides the button.
        if (userBinder != null && userBinder.isConversation()) {
            if (this.members.size() < 2) {
                this.peerMember = null;
            }
        }

        if (view != null) {
            updateCallButton();
            view.setPageCount(this.members.size());
        }
    }

    @Override
    public void onPageMoved(BusEvent event) {
        // The event data must be a Boolean; loading is shown while not swiping and hidden while
        // swiping.
        boolean isSwiping = (Boolean) event.getData();

        if (view != null) {
            view.setLoading(!isSwiping);
        }
    }

    @Override
    public void onPageDeleted(BusEvent event) {

    }

    @Override
    public void onPageShared(BusEvent event) {

    }

    @Override
    public void onPageDownloaded(BusEvent event) {
        // The event data is cast to WorkflowTask and shown only when it is non-null.
        WorkflowTask folder = (WorkflowTask) event.getData();
        if (folder != null && view != null) {
            view.showFolder(folder);
        }
    }

    @Override
    public void onPageAdded(BusEvent event) {
        // Acts only when the event's binder matches ours according to BoardMeetUtil.isSameBinder;
        // the extra carries the new title string.
        UserBinder binder = (UserBinder) event.getData();
        if (binder != null && userBinder != null && BoardMeetUtil.isSameBinder(binder, userBinder)) {
            String title = (String) event.getExtra();
            if (view != null) {
                view.showTitle(title);
            }
        }
    }

    @Override
    public void onPageRenamed(BusEvent event) {
        // Same match rule as onPageAdded, but the extra is shown as a message rather than as the
        // title.
        UserBinder binder = (UserBinder) event.getData();
        if (binder != null && userBinder != null && BoardMeetUtil.isSameBinder(binder, userBinder)) {
            String title = (String) event.getExtra();
            if (view != null) {
                view.showMessage(title);
            }
        }
    }

    @Override
    public void onPageConverted(BusEvent event) {
        // Null data lets startAudioCall pick the peer from the binder's members; otherwise a
        // direct call goes to the given member.
        GroupMembership peer = (GroupMembership) event.getData();
        if (peer == null) {
            startAudioCall();
        } else {
            startMeetWithMember(peer);
        }
    }

    @Override
    public void onPageImported(BusEvent event) {
        if (view != null) {
            view.showError();
        }
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onLogin() {
        Log.d("BinderPresenterImpl", "onBinderThumbnailUpdated");

        if (view != null) {
            view.showDone();
        }
    }

    @Override
    public void onLogout() {
        Log.d("BinderPresenterImpl", "onBinderDeleted");
        if (view != null) {
            view.hideKeyboard();
        }
    }

    /**
     * For a conversation, the first non-host member becomes the peer. The view is then refreshed,
     * and applyBinderDefaults runs even when no view is attached. Last, listFavorites replaces,
     * rather than merges into, the members list and refreshes the call button; errors from it are
     * ignored.
     */
    @Override
    public void onOnlineChanged(boolean isOnline) {
        Log.d("BinderPresenterImpl", "The binder was loaded: {}", userBinder.getBoardId());
        if (binder.isConversation()) {
            List<GroupMembership> members = binder.getMembers();
            for (GroupMembership member : members) {
                if (!member.isHost()) {
                    this.peerMember = member;
                    break;
                }
            }
        }

        if (view != null) {
            view.showTitle(BoardMeetUtil.buildChatTitle(binder));
            view.hideProgress2();
            view.showDone();
            view.dismissDialog();
            view.setInviteEnabled(isShowBinderOptions());
            view.hideProgress();

            updateCallButton();

            boolean isChecked = SessionManager.getInstance().getMessageManager().isChatEnabled()
                    && !BoardMeetUtil.isChannelType(binder);
            view.setChecked(isChecked);
        }
        if (!MepClientInternal.canInviteUsers()) {
            applyBinderDefaults(userBinder);
        }

        binderService.listFavorites(new ResultListener<List<GroupMembership>>() {
            @Override
            public void onSuccess(List<GroupMembership> members) {
                BinderPresenter.this.members = members;
                updateCallButton();
            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }


    /**
     * A non-empty defaultName wins. Otherwise an empty fileName gives "", and any other name keeps
     * only the text after the last File.separator. For example, ("/a/b/c.pdf", null) gives
     * "c.pdf", ("x.txt", "Report") gives "Report", and ("dir/", null) gives "".
     */
    public static String fileNameOrDefault(String fileName, String defaultName) {
        if (!TextUtils.isEmpty(defaultName)) {
            return defaultName;
        }  else if (TextUtils.isEmpty(fileName)) {
            return "";
        } else {
            int idx = fileName.lastIndexOf(File.separator);
            if (idx >= 0) {
                fileName = fileName.substring(idx + 1);
            }
            return fileName;
        }
    }

    /**
     * Package-private and non-final, so a subclass in the same package can override it to return
     * another ApiClient; initialize calls it once per initialization.
     */
    ApiClient createBinderService() {
        return new BinderActionsFactory();
    }

    /**
     * On success, when binderService still exists and BoardMeetUtil.isNotRestricted(binder) holds,
     * the settings map decides the outcome. A true has_board_owner_delegate shows the
     * owner-delegate UI. A false value, a missing key, a map error or a restricted binder clears
     * the input instead. On failure the error code first goes to UserCapUtil, then the result is
     * shown. Nothing happens after destroy.
     */
    public void inviteMembers(BinderQuery query) {
        if (binderService != null) {
            binderService.uploadSettings(query, 200, null, true, new ResultListener<Void>() {

                @Override
                public void onSuccess(Void data) {
                    Log.d("BinderPresenterImpl", "inviteMembers onCompleted");
                    if (binderService != null && BoardMeetUtil.isNotRestricted(binder)) {
                        binderService.getSettingsMap(new ResultListener<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> data) {
                                if (data.containsKey("has_board_owner_delegate")) {
                                    // The value under this key is cast straight to Boolean, so the
                                    // map is expected to hold a Boolean there.
                                    boolean isOwnerDelegate = (Boolean) data.get("has_board_owner_delegate");
                                    Log.d("BinderPresenterImpl", "fetchOwnerCap: value={}", isOwnerDelegate);

                                    if (view != null) {
                                        if (isOwnerDelegate) {
                                            view.showOwnerDelegate();
                                        } else {
                                            view.clearInput();
                                        }
                                    }
                                } else if (view != null) {
                                    view.clearInput();
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                if (view != null) {
                                    view.clearInput();
                                }
                            }
                        });
                    } else if (view != null) {
                        view.clearInput();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("BinderPresenterImpl", "onError(), errorCode={}, message={}", errorCode, message);

                    UserCapUtil.handleErrorCode(errorCode);

                    if (view != null) {
                        view.showResult(errorCode, message);
                    }
                }
            });
        }
    }

    public void fetchEntityBySequence2(final String type, final long sequence) {
        Log.d("BinderPresenterImpl", "fetchEntityBySequence()");
        if (binderService != null) {
            binderService.fetchQuota(type, sequence, new ResultListener<BinderEntity>() {
                @Override
                public void onSuccess(BinderEntity entity) {
                    Log.d("BinderPresenterImpl", "fetchEntityBySequence() onCompleted");
                    if (view != null && entity != null) {
                        if (entity instanceof Feed) {
                            view.showBinder((Feed) entity);
                        } else if (entity instanceof Task) {
                            view.setContactSource((Task) entity);
                        } else if (entity instanceof Base) {
                            view.showInvitee((Base) entity);
                        } else if (entity instanceof Page) {
                            view.showLink((Page) entity);
                        } else if (entity instanceof SignDocument) {
                            view.showRole((SignDocument) entity);
                        } else if (entity instanceof BinderItem) {
                            view.showTeam((BinderItem)entity);
                        }
                    } else if (entity == null && view != null && (type.equals("feed") || type.equals("file") || type.equals("todo"))) {
                        view.setDeadline(sequence);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("BinderPresenterImpl", "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }


    /**
     * Maps each entry of binder.getUsers(true) to a BinderMemberVO that holds its object id and
     * item id. It returns null, not an empty list, when binder is null.
     */
    public ArrayList<EntityVO> getMemberVOs()
    {
        if(binder != null)
        {
            List<GroupMembership> users = binder.getUsers(true);
            ArrayList<EntityVO> members = new ArrayList<>();
            for (Iterator<GroupMembership> i = users.iterator(); i.hasNext(); ) {
                GroupMembership user = i.next();
                BinderMemberVO vo = new BinderMemberVO();
                vo.setObjectId(user.getObjectId());
                vo.setItemId(user.getId());

                members.add(vo);
            }
            return members;
        }
        return null;
    }
    /**
     * Requires initialize to have run first, because userBinder is read here. The checked state
     * uses isMeetChannelType on userBinder, whereas the callbacks use isChannelType on binder. A
     * ChatController cached under the board id and the key "ChatController" supplies the settings
     * to import, and reloadBinder starts the load.
     */
    public void attachBinderView(InviteView view) {
        super.attachView(view);

        boolean isChecked = SessionManager.getInstance().getMessageManager().isChatEnabled()
                && !BoardMeetUtil.isMeetChannelType(userBinder);
        this.view.setChecked(isChecked);

        this.view.showProgress();

        binderSession = (ChatController) KeyValueCache.getInstance()
                .get(userBinder.getBoardId(), "ChatController");
        if (binderSession != null) {
            super.importFiles(binderSession.getSettings());
        }
        super.setChatContentListener(MepClientDelegate.getCustomContentProvider());

        BoardMeetUtil.refreshPeerRelation(userBinder);

        reloadBinder();
    }

    /**
     * True when options is null, lacks the key, or maps it to "1"; a value of "0" turns it off.
     */
    private boolean isShowBinderOptions() {
        return this.options == null || !this.options.containsKey("Show_Binder_Options") ||
                this.options.get("Show_Binder_Options").equals("1");
    }

    /**
     * Same rule as isShowBinderOptions, applied to the Start_Meet_From_Binder key.
     */
    private boolean isStartMeetFromBinder() {
        return this.options == null || !this.options.containsKey("Start_Meet_From_Binder") ||
                this.options.get("Start_Meet_From_Binder").equals("1");
    }

    /**
     * Acts only when binder has exactly two members; any other count lists the members through
     * showEntities. The scan records whether a self member is present and takes the first member
     * that is neither self nor host as peer, if none is set yet. It proceeds only with a peer and
     * no self entry. When VoIP is allowed it places a direct call; otherwise it starts a meet
     * named from the profile's display name and invites the peer by unique id. A null binder only
     * logs.
     */
    public void startAudioCall() {
        Log.d("BinderPresenterImpl", "startAudioCall: begin");

        if (binder != null) {
            if (binder.getMembersCount() == 2) {
                List<GroupMembership> members = binder.getUsers(true);
                boolean self = false;
                if (members != null) {
                    for (GroupMembership m : members) {
                        if (m.isSelf()) {
                            self = true;
                        } else {
                            if (!m.isHost() && peerMember == null) {
                                peerMember = m;
                            }
                        }
                    }
                }
                Log.d("BinderPresenterImpl", "startAudioCall: mPeerMember={}", peerMember);

                if (peerMember != null && !self) {
                    if (MeetFeatureConfig.isVoipAllowed()) {
                        view.onSubmit();
                        Fetcher.RequestOptions options = new Fetcher.RequestOptions();
                        options.user = this.userBinder;
                        MeetManager.getInstance().startDirectCall(null, new UserItem(peerMember), options, new ResultCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession chat) {
                                // The call is handed to CallManager before the view check, so it
                                // is registered even when no view is attached.
                                CallManager.getInstance().setCall(chat);
                                if (view != null) {
                                    view.showContact(peerMember);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.reload();
                                    view.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.onCancel2();
                        }

                        String meetName = ApplicationDelegate.getFormattedString(StringRes.meet_topic,
                                MyProfileInteractorImpl.getInstance().getConfig().getDisplayName());

                        MeetManager.getInstance().startMeetWithDefaults(meetName, null, new MeetManager.StartListener() {
                            @Override
                            public void onStarted(String s) {
                                BinderQuery query = new BinderQuery();
                                List<String> userIds = new ArrayList<>();
                                userIds.add(peerMember.getUniqueId());
                                query.setUniqueIds(userIds);
                                if (userIds.isEmpty()) {
                                    List<String> emails = new ArrayList<>();
                                    emails.add(peerMember.getUserId());
                                    query.setUserIds(emails);
                                }
                                MeetManager.getInstance().inviteFromRequest(query, null, null);

                                if (view != null) {
                                    view.showHint(s);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onFailed(int i, String s) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    view.showEntities(getMemberVOs());
                }
            } else {
                view.showEntities(getMemberVOs());
            }
        }

        Log.d("BinderPresenterImpl", "startAudioCall: end");
    }

    /**
     * Registers the resulting call with CallManager on success and shows the member as the
     * contact; on error the view reloads. Progress is hidden in both cases.
     */
    private void startMeetWithMember(final GroupMembership member) {
        if (view != null) {
            view.onSubmit();
        }
        Fetcher.RequestOptions options = new Fetcher.RequestOptions();
        options.user = this.userBinder;
        MeetManager.getInstance().startDirectCall(null, new UserItem(member), options, new ResultCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession chat) {
                CallManager.getInstance().setCall(chat);
                if (view != null) {
                    view.showContact(member);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.reload();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Once the meet starts, the first flag is true and the second is true only when both
     * autoStartVideo and host video are on; for example, autoStartVideo true with host video off
     * gives (true, false).
     */
    private void startMeetWithBinder(final UserBinder binder) {
        if (view != null) {
            view.onCancel2();
        }

        MeetManager.getInstance().startScheduledMeetDefault(binder, null, new MeetManager.StartListener() {
            @Override
            public void onStarted(String s) {
                if(MeetSettings.getInstance().getSettings().autoStartVideo && binder.isHostVideoOn()) {
                    MeetManager.getInstance().setMeetFlagsFrom(true, true);
                } else {
                    MeetManager.getInstance().setMeetFlagsFrom(true, false);
                }

                if (view != null) {
                    view.showHint(s);
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(int i, String s) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Nothing starts while another meet is running or when binder is null or not a meet. An
     * already started meet is joined through startScheduledMeet4; otherwise a new one starts. The
     * guest member lookup is used only for logging.
     */
    public void startBinderMeet(UserBinder binder) {
        if (MeetManager.isMeetInProgress()) {
            Log.w("BinderPresenterImpl", "startScheduledMeet(), meet already started!");
            return;
        }

        if (binder == null || !binder.isMeet()) {
            Log.w("BinderPresenterImpl", "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (binder.isMeetStarted()) {
            startScheduledMeet4(binder);
            return;
        }

        GroupMembership peer = BoardMeetUtil.findGuestMember(binder);
        Log.d("BinderPresenterImpl", "startScheduledMeet: peer={}", peer);

        startMeetWithBinder(binder);
    }

    /**
     * While a meet runs, the floating meet goes full screen if it matches this binder's session
     * key; otherwise nothing happens. An empty session key returns before progress is shown.
     * onWaiting does nothing, so progress stays visible until a join or an error arrives.
     */
    public void startScheduledMeet4(final UserBinder binder) {
        if (MeetManager.isMeetInProgress()) {
            if(MeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen2();
            } else {
                Log.w("BinderPresenterImpl", "startScheduledMeet(), meet already started!");
            }
            return;
        }

        Log.d("CalendarPresenterImpl", "joinMeet meetId" + binder.getMeetSessionKey());

        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        MeetManager.getInstance().joinMeetById(binder.getMeetSessionKey(), new MeetManager.JoinListener() {
            @Override
            public void onWaiting(MeetManager.JoinState state) {

            }

            @Override
            public void onError(int i, String s) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoined(String s) {
                // A joined meet sets the flags to (true, false), which leaves the second flag off
                // regardless of video settings.
                MeetManager.getInstance().setMeetFlagsFrom(true, false);

                if (view != null) {
                    view.showHint(s);
                    view.hideProgress();
                }
            }
        }, null);
    }

}
