package app.chat3;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import call.CallInfo;
import app.user.CallObject;
import app.chat.model.BoardItem;
import app.chat.model.CallbackResult;
import app.chat.model.CategoryItem;
import app.chat.model.ChatItem;
import app.chat.model.SessionInfo;
import app.chat.model.TodoItem;
import app.chat.model.UserRef;
import app.chatconfig.ChatConfig;
import app.chatconfig.ChatLoader;
import app.chatconfig.StringTransformer;
import app.chatconfig.ValueHolder;
import app.config.CompletionCallback;
import app.core.KeyValueCache;
import app.model.UserBinder;
import app.model.UserProfile;
import navigation.BinderNavigation;
import payload.TextPayload;
import notice.ChatNotice;
import org.parceler.Parcels;
import app.ui.listener.Callback;
import app.ui.listener.ContextAction;
import app.ui.listener.ResultCallback;

import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个聊天控制器.
 */
public class ChatController implements CompletionCallback {

    /**
     * Fixed for the controller's life; its id is the cache key used both when registering and on
     * completion.
     */
    private final ChatItem chat;
    private final boolean registered;
    /**
     * Like most fields below, this is a slot the host fills through a setter and callers read
     * through a getter; the controller only stores it and nulls it in onComplete.
     */
    private Callback<ResultCallback<Boolean>> loading;
    private ChatConfig handler;
    private ChatLoader settings;
    private StringTransformer presenter;
    private Callback<Void> onRefresh;
    private ContextAction<ChatItem> chatSubject;
    private Callback<CallInfo> draft;
    private List<ValueHolder> members;
    private Callback<CallInfo> unread;
    private Callback<CallObject> feed;
    private Callback<CallObject> pinned;
    private Callback<Void> onReload;
    private ContextAction<ChatItem> chatUpdates;
    private ContextAction<Void> onDelete;
    private ContextAction<BoardItem> events;
    private ContextAction<List<CategoryItem>> categories;
    private Callback<SessionInfo> legacyEvents;
    private ContextAction<Long> timestamp;
    private Callback<CallObject> archive;
    private Callback<TodoItem> todo;
    private ContextAction<Void> onArchive;
    private List<ChatConfig.ChatActorStyle> items;
    private Callback<UserBinder> userBinder;
    private BinderNavigator navigator;
    private Callback<UserRef> member;
    private ChatFilter filter;
    private InviteChecker inviteChecker;
    private AccessChecker accessChecker;
    private EditPolicy editPolicy;
    private ClickHandler<TextPayload> linkHandler;
    private ClickHandler<CallbackResult> memberClickHandler;
    private Callback<Void> addFileHandler;
    private ContextAction<Chat> copyHandler;
    private ContextAction<Chat> moveHandler;
    private Callback<ChatNotice> shareHandler;
    private ChatCallback callback;
    /**
     * The fragment that every forwarding method acts on. It is set by createChatFragment or
     * replaceChatFragment, and is null before either runs and after onComplete.
     */
    private BinderFragment fragment;
    /**
     * Registers by default, so item must be non-null here because registration reads its id.
     */
    public ChatController(ChatItem item) {
        this(item, true);
    }

    /**
     * 打开文件.
     *
     * @param fileId 文件唯一ID
     */
    public void openFile(String fileId) {
        // Logs the request first so a dropped call still leaves a trace. With no fragment yet the
        // id is ignored; otherwise the fragment opens the file by id.
        Log.i(ChatController.class.getSimpleName(), "openFile() called with: fileId = {}", fileId);
        if (this.fragment == null) {
            Log.i(ChatController.class.getSimpleName(), "openFile(), BinderFragment is null");
            return;
        }
        fragment.openFileById(fileId);
    }

    /**
     * 打开签名文件.
     *
     * @param fileId 文件唯一ID
     */
    public void openSignature(String fileId) {
        // Uses the same guard as openFile: without a fragment the request is logged and dropped.
        Log.i(ChatController.class.getSimpleName(), "openSignature() called with: fileId = {}", fileId);
        if (this.fragment == null) {
            Log.i(ChatController.class.getSimpleName(), "openSignature(), BinderFragment is null");
            return;
        }
        fragment.openSignatureById(fileId);
    }

    /**
     * 打开待办事项.
     *
     * @param id 唯一ID
     */
    public void openTodo(String id) {
        // Same guard; the id goes to the fragment's openTodoById unchanged.
        Log.i(ChatController.class.getSimpleName(), "openTodo() called with: todoId = {}", id);
        if (this.fragment == null) {
            Log.i(ChatController.class.getSimpleName(), "openTodo(), BinderFragment is null");
            return;
        }
        fragment.openTodoById(id);
    }

    @Override
    public void onComplete() {
        // Every setter is called with null so the controller no longer holds the host's callbacks;
        // chat and the registered flag are final and remain set.
        this.setHandler(null);
        this.setChatSubject(null);
        this.setChatUpdates(null);
        this.setOnRefresh(null);
        this.setFeed(null);
        this.setPinned(null);
        this.setOnReload(null);
        this.setMember(null);
        this.setOnDelete(null);
        this.setTimestamp(null);
        this.setOnArchive(null);
        this.setTodo(null);
        this.setUnread(null);
        this.setPresenter(null);
        this.setEvents(null);
        this.setLoading(null);
        this.setCategories(null);
        this.setLegacyEvents(null);
        this.setArchive(null);
        this.setSettings(null);
        this.setNavigator(null);
        this.setFilter(null);
        this.setDraft(null);
        this.setUserBinder(null);
        this.setInviteChecker(null);
        this.setAccessChecker(null);
        this.setEditPolicy(null);
        this.setLinkHandler(null);
        this.setMemberClickHandler(null);
        this.setAddFileHandler(null);
        this.setCopyHandler(null);
        this.setMoveHandler(null);
        this.setShareHandler(null);
        this.setCallback(null);
        // The entry is removed only when the constructor was called with register set to true.
        if (registered) {
            KeyValueCache.getInstance().remove(chat.getId(), ChatController.class.getSimpleName());
        }
        // The fragment is cleared here, so any forwarding method called after completion just logs
        // and returns.
        this.fragment = null;
        this.members = null;
        this.items = null;
    }

    /**
     * With register false nothing reads the item here, so it may even be null, and
     * createChatFragment then logs and returns null. With register true, a null item throws
     * NullPointerException on getId.
     */
    public ChatController(ChatItem item, boolean register) {
        this.chat = item;
        this.registered = register;
        if (register) {
            // Registration happens during construction, so the cache holds the controller before
            // any setter has run.
            KeyValueCache.getInstance().put(item.getId(), ChatController.class.getSimpleName(), this);
        }
    }

    public Callback<CallObject> getArchive() {
        return archive;
    }

    public Callback<TodoItem> getTodo() {
        return todo;
    }

    public List<ChatConfig.ChatActorStyle> getItems() {
        return items;
    }

    public Callback<UserBinder> getUserBinder() {
        return userBinder;
    }

    public ChatFilter getFilter() {
        return filter;
    }

    public BinderNavigator getNavigator() {
        return navigator;
    }

    public Callback<UserRef> getMember() {
        return member;
    }

    public ContextAction<BoardItem> getEvents() {
        return events;
    }

    public void setLoading(Callback<ResultCallback<Boolean>> loading) {
        this.loading = loading;
    }

    public void setOnRefresh(Callback<Void> onRefresh) {
        this.onRefresh = onRefresh;
    }

    public void setHandler(ChatConfig handler) {
        this.handler = handler;
    }

    public void setSettings(ChatLoader settings) {
        this.settings = settings;
    }

    public void setPresenter(StringTransformer presenter) {
        this.presenter = presenter;
    }

    public void setChatSubject(ContextAction<ChatItem> chatSubject) {
        this.chatSubject = chatSubject;
    }

    public void setDraft(Callback<CallInfo> draft) {
        this.draft = draft;
    }

    public void setUnread(Callback<CallInfo> unread) {
        this.unread = unread;
    }

    public void setFeed(Callback<CallObject> feed) {
        this.feed = feed;
    }

    public void setPinned(Callback<CallObject> pinned) {
        this.pinned = pinned;
    }

    public void setOnReload(Callback<Void> onReload) {
        this.onReload = onReload;
    }

    public void setChatUpdates(ContextAction<ChatItem> chatUpdates) {
        this.chatUpdates = chatUpdates;
    }

    public void setOnDelete(ContextAction<Void> onDelete) {
        this.onDelete = onDelete;
    }

    public void setCategories(ContextAction<List<CategoryItem>> categories) {
        this.categories = categories;
    }

    public void setArchive(Callback<CallObject> archive) {
        this.archive = archive;
    }

    public void setFilter(ChatFilter filter) {
        this.filter = filter;
    }

    public void setTodo(Callback<TodoItem> todo) {
        this.todo = todo;
    }

    public void setNavigator(BinderNavigator navigator) {
        this.navigator = navigator;
    }

    @Deprecated
    public void setLegacyEvents(Callback<SessionInfo> legacyEvents) {
        this.legacyEvents = legacyEvents;
    }

    public void setTimestamp(ContextAction<Long> timestamp) {
        this.timestamp = timestamp;
    }

    public void setOnArchive(ContextAction<Void> onArchive) {
        this.onArchive = onArchive;
    }

    /**
     * Accepts only an ArrayList but stores and returns it as a List; the list is kept by
     * reference, not copied.
     */
    public void setItems(ArrayList<ChatConfig.ChatActorStyle> items) {
        this.items = items;
    }

    /**
     * Same as createChatFragment(0), which opens on tab position 0.
     */
    public Fragment createFragment() {
        return createChatFragment(0);
    }

    public void setUserBinder(Callback<UserBinder> userBinder) {
        this.userBinder = userBinder;
    }

    public void setMember(Callback<UserRef> member) {
        this.member = member;
    }

    public Callback<ResultCallback<Boolean>> getLoading() {
        return loading;
    }

    public void setEvents(ContextAction<BoardItem> events) {
        this.events = events;
    }

    public Callback<Void> getOnRefresh() {
        return onRefresh;
    }

    public ChatConfig getHandler() {
        return handler;
    }

    public ChatLoader getSettings() {
        return settings;
    }

    public StringTransformer getPresenter() {
        return presenter;
    }

    public ContextAction<ChatItem> getChatSubject() {
        return chatSubject;
    }

    /**
     * Returns the callback stored by setDraft; there is no getDraft.
     */
    public Callback<CallInfo> getJoinMeetListener() {
        return draft;
    }

    public List<ValueHolder> getMembers() {
        return members;
    }

    public Callback<CallInfo> getUnread() {
        return unread;
    }

    /**
     * Returns the callback stored by setFeed.
     */
    public Callback<CallObject> getCallListener() {
        return feed;
    }

    public Callback<CallObject> getPinned() {
        return pinned;
    }

    public Callback<Void> getOnReload() {
        return onReload;
    }

    public ContextAction<ChatItem> getChatUpdates() {
        return chatUpdates;
    }

    public ContextAction<Void> getOnDelete() {
        return onDelete;
    }

    public ContextAction<List<CategoryItem>> getCategories() {
        return categories;
    }

    public ContextAction<Long> getTimestamp() {
        return timestamp;
    }

    /**
     * 创建聊天Fragment.
     *
     * @param position tab位置
     * @return 根据tab位置的创建相应的聊天Fragment
     */
    public Fragment createChatFragment(int position) {
        Log.i(ChatController.class.getSimpleName(), "createChatFragment() called");
        // A null chat is possible only for a controller made with register false.
        if (chat == null) {
            Log.i(ChatController.class.getSimpleName(), "Chat item is null!");
            return null;
        }
        // Assumes the item is a Chat: any other ChatItem implementation throws ClassCastException
        // here. A Chat built from a Board has no binder and ends in the null return below.
        UserBinder binder = ((Chat) chat).getUserBinder();
        if (binder == null) {
            Log.e(ChatController.class.getSimpleName(), "createChatFragment: can't find UserBinder.");
            return null;
        }
        Bundle bundle = new Bundle();
        // The binder is copied into a UserBinderVO and wrapped with Parceler so it can go into the
        // Bundle as a Parcelable. It is stored under the key UserBinderVO, and the start tab under
        // arg_jump_to_tab.
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
        bundle.putInt("arg_jump_to_tab", position);
        // Each call builds a new fragment and replaces the stored one, so later open, scroll and
        // tab calls go to the most recently created fragment. Callers must handle the null returns
        // above.
        this.fragment = new BinderFragment();
        this.fragment.setArguments(bundle);
        Log.i(ChatController.class.getSimpleName(), "createChatFragment() returned: " + this.fragment);
        return this.fragment;
    }

    /**
     * 切换tab位置.
     *
     * @param tabIndex tab位置
     */
    public void switchTab(int tabIndex) {
        Log.i(ChatController.class.getSimpleName(), "switchTab() called with: tabIndex = {}", tabIndex);
        // Accepts 0 to 3 inclusive; for example, 4 or -1 is logged as a warning and ignored before
        // the fragment is even checked.
        if (tabIndex > 3 || tabIndex < 0) {
            Log.w(ChatController.class.getSimpleName(), "switchTab: invalid tab index!!");
            return;
        }
        // Like the open methods, a call without a fragment is logged and dropped.
        if (this.fragment == null) {
            Log.i(ChatController.class.getSimpleName(), "switchTab(), BinderFragment is null");
            return;
        }
        this.fragment.selectTab(tabIndex);
    }

    /**
     * 设置聊天fragment.
     * @param fragment the chat fragment.
     */
    public void replaceChatFragment(Fragment fragment) {
        // A null argument also fails instanceof and throws, so this method cannot detach the
        // fragment; only onComplete clears it.
        if (fragment instanceof BinderFragment) {
            Log.d(ChatController.class.getSimpleName(), "replaceChatFragment: old={}, new={}",
                    this.fragment, fragment);
            // From here on, open, scroll and tab requests go to the given fragment instead of any
            // one created by this controller.
            this.fragment = (BinderFragment) fragment;
        } else {
            throw new IllegalArgumentException("it must be chat fragment");
        }
    }

    /**
     * 跳转到指定的信息.
     * @param feedId the feed id.
     */
    public void scrollToFeed(String feedId) {
        Log.i(ChatController.class.getSimpleName(), "scrollToFeed() called with: feedId = {}", feedId);
        // Same guard as the open methods; the feed id is passed through unchanged.
        if (this.fragment == null) {
            Log.i(ChatController.class.getSimpleName(), "scrollToFeed(), BinderFragment is null");
            return;
        }
        fragment.scrollToFeed(feedId);
    }

    public Callback<Void> getAddFileHandler() {
        return addFileHandler;
    }

    public void setAddFileHandler(Callback<Void> addFileHandler) {
        this.addFileHandler = addFileHandler;
    }

    public ContextAction<Chat> getCopyHandler() {
        return copyHandler;
    }

    public void setCopyHandler(ContextAction<Chat> copyHandler) {
        this.copyHandler = copyHandler;
    }

    public ContextAction<Chat> getMoveHandler() {
        return moveHandler;
    }

    public void setMoveHandler(ContextAction<Chat> moveHandler) {
        this.moveHandler = moveHandler;
    }

    public Callback<ChatNotice> getShareHandler() {
        return shareHandler;
    }

    public void setShareHandler(Callback<ChatNotice> shareHandler) {
        this.shareHandler = shareHandler;
    }

    /** Told of a chat made from a link feed of this chat's pages. */
    public interface ChatCallback {
        void onChat(Chat chat);
    }

    public ChatCallback getCallback() {
        return callback;
    }

    public void setCallback(ChatCallback callback) {
        this.callback = callback;
    }

    public InviteChecker getInviteChecker() {
        return inviteChecker;
    }

    public void setInviteChecker(InviteChecker inviteChecker) {
        this.inviteChecker = inviteChecker;
    }

    public AccessChecker getAccessChecker() {
        return accessChecker;
    }

    public void setAccessChecker(AccessChecker accessChecker) {
        this.accessChecker = accessChecker;
    }

    public EditPolicy getEditPolicy() {
        return editPolicy;
    }

    public void setEditPolicy(EditPolicy editPolicy) {
        this.editPolicy = editPolicy;
    }

    public ClickHandler<TextPayload> getLinkHandler() {
        return linkHandler;
    }

    public void setLinkHandler(ClickHandler<TextPayload> linkHandler) {
        this.linkHandler = linkHandler;
    }

    public ClickHandler<CallbackResult> getMemberClickHandler() {
        return memberClickHandler;
    }

    public void setMemberClickHandler(ClickHandler<CallbackResult> memberClickHandler) {
        this.memberClickHandler = memberClickHandler;
    }

    /** Opens a binder the chat links to, in place of the chat's own navigation. */
    public interface BinderNavigator {
        void navigate(View view, BinderNavigation navigation);
    }

    /** Decides whether the chat's user may act on the given chat and profile. */
    public interface ChatFilter {
        boolean test(Chat chat, UserProfile profile);
    }

    /** Decides whether an invite to the given profile may be sent again for the chat. */
    public interface InviteChecker {
        boolean check(ChatItem chat, UserProfile invitee);
    }

    /** Tells whether the chat's settings are open to the current user. */
    public interface AccessChecker {
        boolean isGranted();
    }

    /** Tells whether the chat's messages may be edited. */
    public interface EditPolicy {
        boolean isAllowed();
    }

    /** Told of a tap handed to the host app: the view tapped (or null) and what it was about. */
    public interface ClickHandler<T> {
        void onClick(View view, T t);
    }
}
