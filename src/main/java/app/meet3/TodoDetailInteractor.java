/*
 * Declares the asynchronous operations a to-do detail screen needs: sending, reading, flagging and
 * deleting messages, loading and updating sessions, contacts and user settings, each reporting
 * through a ResultListener. Two kinds of listener can be attached: a SessionListener bound to one
 * WorkflowTask through bindSessionListener, and a ChatDispatcher through registerSessionListener.
 * setExecutor chooses where results are handed to the callbacks.
 */
package app.meet3;

import java.util.concurrent.Executor;
import java.util.List;

import app.chatconfig.ChatDispatcher;
import message.OutgoingMessage;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderReference;
import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.WorkflowTask;

public interface TodoDetailInteractor {
    /**
     * Pushed events for the session given to bindSessionListener: loaded and updated lists, search
     * results, connection changes and resets.
     */
    interface SessionListener {
        void onSearchResults(List<Feed> historyList);

        void onMessagesLoaded(List<ReferenceEntry> users);

        void onConnected2();

        void onDisconnected2();

        void onSessionsLoaded(List<Feed> sessionList);

        void onContactsLoaded(List<ReferenceEntry> userList);

        void onReset2();

        void onMembersLoaded(List<ReferenceEntry> sessionMemberList);

        void onSessionsUpdated(List<Feed> sessionList);
    }

    /**
     * Ends whatever the implementation holds; the interface has no separate cleanup.
     */
    void release();

    /** Results are handed to the callbacks through this executor; without one they run where the responses arrive. */
    void setExecutor(Executor executor);

    /**
     * The callback receives the MessageEntity of the sent message; tags and signatureId go out
     * together with the meta and content JSON.
     */
    void sendMessage(String eventId, String beMetaJson,
                     List<String> tags,
                     String beContentJson,
                     long signatureId,
                     OutgoingMessage beContainer,
                     ResultListener<MessageEntity> callback);

    void fetchContacts(final ResultListener<List<ReferenceEntry>> callback);

    void updateSession(final MessageEntity sessionId, final ResultListener<Void> callback);

    void deleteMessage(long messageId, final ResultListener<Void> callback);

    /**
     * Binds listener to one WorkflowTask; compare registerSessionListener, which takes a
     * ChatDispatcher instead.
     */
    void bindSessionListener(final WorkflowTask session, final SessionListener listener);

    void fetchSessionDetail(UserBinder bindingParams, final ResultListener<WorkflowTask> callback);

    /**
     * The two flags are passed with the session key in a single call; the callback carries no
     * value.
     */
    void updateSessionById(String sessionKey, boolean safeMode, boolean ciMode, final ResultListener<Void> callback);

    void deleteSessions(final List<BinderEntity> sessions, final ResultListener<Void> callback);

    void fetchSessions(final ResultListener<List<Feed>> callback);

    void setNotificationsEnabled(boolean enable, final ResultListener<Void> callback);

    void registerSessionListener(final ChatDispatcher listener);

    void setMessageRead(long messageId, boolean setRead, final ResultListener<Void> callback);

    void setSessionsPinned(List<BinderEntity> sessions, boolean pinned, final ResultListener<Void> callback);

    void setSearchOptions(boolean title, boolean count, final ResultListener<Void> callback);

    /**
     * The callback receives a WorkflowTask rather than a message list.
     */
    void fetchMessages(final Board messageId, String beMetaJson,
                       boolean beMessageEntity,
                       final ResultListener<WorkflowTask> callback);

    void addSessionMember(MessageEntity messageId, String userId, String text, List<String> emails, OutgoingMessage eventData, final ResultListener<Void> callback);

    void updateUserProfile(BinderReference sessionId, final ResultListener<Void> callback);

    void updateMessageStatus(long messageId, boolean isRead, boolean isFlagged, final ResultListener<Void> callback);

    void clearSessionCache(final ResultListener<Void> callback);

    void deleteSessionById(String itemId, final ResultListener<Void> callback);

    void updateUserSettings(UserProfile userProfile, boolean userProfileUrl, boolean userProfileTitle, boolean userResource, final ResultListener<Void> callback);
}
