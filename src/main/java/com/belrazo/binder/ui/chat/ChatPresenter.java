/*
 * Declares the operations the chat screen calls on its presenter. They cover queries about the
 * binder and the screen's state, commands that send, edit, forward, share or delete feed items,
 * and callbacks for uploads, progress and errors. The type arguments pass ChatView and UserBinder
 * to the Presenter base. No state or call order is fixed here; each implementation supplies both.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import java.util.List;

import app.meet3.ResultListener;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderTransaction;
import app.model.Comment;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowStep;
import app.model.WorkflowTask;
import app.ui.base.Presenter;

public interface ChatPresenter extends Presenter<ChatView, UserBinder> {
    boolean isAvailable();

    void onStateChanged(final Task item, boolean running);

    void openMemberProfile(GroupMembership user);

    void markAsRead(final Feed feed);

    void scrollToBottom();

    void showTags(String id, List<String> labels);

    void dismissItem(Feed feed);

    void reloadHistory();

    void setBusy(boolean value);

    void clearSelection();

    boolean isValidInput(String text, String mentions, String focus);

    void deleteFeed(Feed item, boolean pinned);

    boolean isOnline();

    void setTypingIndicator(boolean typing);

    void onFileReceived(String id, Resource resource);

    boolean isSendEnabled();

    void updateRecipients(Feed feed, String subject, List<String> recipientIds);

    void onCallbackResult(ResultListener<Void> result);

    void loadMoreFeeds(boolean unreadMode, Integer timeMillis, boolean typing);

    /**
     * Each kind of feed item has its own delete entry point in this interface: chat reply, page
     * reply, to-do reply, plain to-do, sign file and several attachment kinds. Each takes the Feed
     * itself.
     */
    void deleteChatReply(Feed item);

    boolean isEditing();

    void deletePageReply(Feed item);

    void setReadOnly(boolean value);

    boolean isBlocked(GroupMembership user);

    void sendReply(Feed parent, String text, String queueId, String color, final String tag);

    /**
     * Returns a plain int, while ChatFeedViewModel exposes its count as LiveData, which
     * ActionStatusController reads as a button state.
     */
    int getUnreadCount();

    void saveDraft(String errorMessage);

    void showPopup(View anchor);

    void refreshBinderObject();

    void acknowledge(Feed item);

    void showAttachments(BinderFile binder, List<Page> pages);

    /**
     * startTime is a boxed Long, so it can be null, unlike a primitive long.
     */
    void setSearchQuery(String feedType, Long startTime);

    void deletePureTodo(Feed item);

    void onTimeUpdated(WorkflowTask item, long value);

    void editMessage(Feed feed, String subject, List<String> recipientIds, boolean skipValidation, String msgIdHash);

    void cancelUploading(Feed item);

    void deleteSignFile(Feed item);

    void openPages(String text, List<Page> pages, boolean groupChat);

    void uploadOpenInFiles(UserBinder item);

    void onItemOpened(Feed item);

    void onAudioProgress(BinderTransaction item, long pos);

    void openTransaction(BinderTransaction item);

    void shareItem(Feed feed);

    boolean handleError(int option, String title);

    /**
     * A final modifier on an interface parameter does not bind implementing methods, which may
     * declare id without it; the same holds for the other final parameters here.
     */
    void forwardItem(Feed item, String imagePath, final long id, String source);

    boolean hasPendingUploads();

    void deleteEsignAttachment(Feed feed);

    void setNotificationsEnabled(boolean value);

    void onItemUpdated(Feed item, UserBinder binder, long value);

    void createPost(String text, String description, long timestamp, String audioFileId, List<String> locationPayload, final String contactPayload);

    void replyToAll(Feed feed, String text, List<String> payload);

    void clearMessages();

    boolean isUpToDate();

    void showConfirmation(final String label, final String testText, boolean restrictedMode);

    void setRefreshing(boolean value);

    void showAnchorMenu(View anchor);

    void showPreview(MessageEntity data);

    void refreshMembers();

    void deleteTodoReply(Feed item);

    void attachFile(Feed item, Resource resource);

    void showMessage(String text);

    void deleteTodoAttachment(Feed item);

    void deleteActionAttachment(Feed item);

    boolean canEditMessages();

    boolean isAtBottom();

    void updateChatStatus(long value);

    void showFiles(List<BinderFile> binders);

    void dismissDialog();

    void setItemStarred(final Feed feed, boolean starred);

    /** Keeps the to-do that the next pick of a binder (action 115) copies there. */
    void setPendingTodo(WorkflowTask task);

    void setActive(boolean mode);

    boolean isConnected();

    boolean isMuted();

    boolean isLoadingMore();

    boolean isPreviewMode();

    boolean hasEmptyView();

    boolean canShowRelationPending();

    boolean isDescriptionEnabled();

    /**
     * Passes whether unread items remain when the view is torn down.
     */
    void onViewDestroyed(boolean hasUnread);

    void callMember(GroupMembership member);

    void hideKeyboard();

    void remove(BinderEntity entity);

    void onTooManyFeeds();

    boolean isAttachmentAllowed();

    void cleanup();

    void setDueDate(WorkflowStep step, long dueDate);

    void retryComment(Comment comment);

    boolean isAddFileAllowed();

    boolean isChannel();

    void loadDraft();

    /**
     * Both error callbacks carry a numeric code with a message, one for actions and one for
     * subscription.
     */
    void onActionsError(int errorCode, String message);

    void onSubscribeError(int errorCode, String message);

    boolean isSelf2();

    boolean isFavorite();

    void onFeedsReloaded();
}
