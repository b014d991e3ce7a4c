package app.chatconfig;

import app.config.CompletionCallback;
import app.model.BinderFile;
import app.model.UserBinder;
import app.ui.listener.Callback;
import app.ui.listener.ContextAction;
import app.chat3.Chat;
import app.chat3.ChatMember;
import message.Message2;

/**
 * Callbacks for each kind of chat data load, on top of completion reporting.
 */
public interface ChatDataListener extends CompletionCallback {

    void onMessagesLoaded(Callback<Message2> callback);

    void onMembersLoaded(Callback<ChatMember> callback);

    void onFilesLoaded(Callback<BinderFile> callback);

    void onChatsLoaded(Callback<Chat> callback);

    /**
     * Delivers a time value as a Long.
     */
    void onTimeUpdated(ContextAction<Long> callback);

    void onBindersLoaded(Callback<UserBinder> callback);
}
