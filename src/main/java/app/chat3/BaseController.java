/*
 * Keeps the callbacks that a chat data source hands over. Each on…Loaded or onTimeUpdated call
 * stores its argument in one field, and getters let subclasses and callers read five of them back.
 * onComplete drops every reference by passing null through the same methods, so a subclass that
 * overrides it should call super, as GlobalSearchController does.
 */
package app.chat3;

import app.chat.model.ChatItem;
import app.chat.model.Navigator;
import app.chat.model.TodoItem;
import app.chatconfig.ChatDataListener;
import app.model.BinderItem;
import app.model.UserBinder;
import app.ui.listener.Callback;
import app.ui.listener.ContextAction;

/**
 * 聊天框架基础控制器，内部实现各项设定的默认接口.
 */
public abstract class BaseController implements ChatDataListener {

    private Callback<ChatItem> chat;
    private Callback<Navigator> folder;
    private Callback<TodoItem> todo;
    private Callback<UserBinder> binder;
    private Callback<BinderItem> search;
    private ContextAction<Long> timestamp;

    @Override
    public void onComplete() {
        // Because completion goes through the overridable methods rather than the fields, a
        // subclass override of any of these setters also sees the null.
        onMembersLoaded(null);
        onMessagesLoaded(null);
        onTimeUpdated(null);
        onChatsLoaded(null);
        onBindersLoaded(null);
        onFilesLoaded(null);
    }

    @Override
    public void onFilesLoaded(Callback<BinderItem> search) {
        this.search = search;
    }

    @Override
    public void onMembersLoaded(Callback<Navigator> folder) {
        // The value given here is what getFolder returns; in the same way, the value passed to
        // onChatsLoaded is what getTodo returns.
        this.folder = folder;
    }

    @Override
    public void onChatsLoaded(Callback<TodoItem> todo) {
        this.todo = todo;
    }

    @Override
    public void onMessagesLoaded(Callback<ChatItem> chat) {
        this.chat = chat;
    }

    @Override
    public void onTimeUpdated(ContextAction<Long> timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void onBindersLoaded(Callback<UserBinder> binder) {
        this.binder = binder;
    }

    public Callback<BinderItem> getSearch() {
        return search;
    }

    public Callback<ChatItem> getChat() {
        return chat;
    }

    public Callback<Navigator> getFolder() {
        return folder;
    }

    public Callback<UserBinder> getBinder() {
        return binder;
    }

    public Callback<TodoItem> getTodo() {
        return todo;
    }
}
