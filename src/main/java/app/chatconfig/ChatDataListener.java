/*
 * Receives loaded chat data through typed callbacks, one method each for messages, members, files,
 * chats and binders, plus time updates as a Long action; it also carries the completion callback
 * contract.
 */
package app.chatconfig;

import app.config.CompletionCallback;
import app.model.BinderItem;
import app.model.UserBinder;
import app.ui.listener.Callback;
import app.ui.listener.ContextAction;
import app.chat.model.ChatItem;
import app.chat.model.Navigator;
import app.chat.model.TodoItem;

public interface ChatDataListener extends CompletionCallback {

    void onMessagesLoaded(Callback<ChatItem> callback);

    void onMembersLoaded(Callback<Navigator> callback);

    void onFilesLoaded(Callback<BinderItem> callback);

    void onChatsLoaded(Callback<TodoItem> callback);

    void onTimeUpdated(ContextAction<Long> callback);

    void onBindersLoaded(Callback<UserBinder> callback);
}
