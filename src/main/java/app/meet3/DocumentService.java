package app.meet3;

import java.util.concurrent.Executor;
import java.util.Collection;
import java.util.List;

import app.chatconfig.ChatDispatcher;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Comment;
import app.model.Feed;
import app.model.Folder;
import app.model.MessageEntity;
import app.model.UserBinder;
import app.model.WorkflowTask;
import message.OutgoingMessage;

/**
 * <code>DocumentService</code> defines operations on documents.
 */
public interface DocumentService {

    /**
     * The dispatcher set here receives document events.
     */
    void setListener(ChatDispatcher listener);

    /** Results and events are handed to the callbacks through this executor; without one they run where the responses arrive. */
    void setExecutor(Executor executor);

    void saveDocument(MessageEntity request, ResultListener<Void> callback);

    /** Deletes a comment of the binder. */
    void deleteComment(Comment comment, ResultListener<Void> callback);

    /** Sends a comment that failed to go out again, with the request that created it. */
    void retryComment(Comment comment, ResultListener<Void> callback);

    void saveTemplate(MessageEntity template, ResultListener<Void> callback);

    /**
     * Paging is anchored at targetEpoch with before and after counts; Integer parameters allow
     * null.
     */
    void listDocumentsPaged(Long targetEpoch, Integer before, Integer after, ResultListener<Collection<Feed>> callback);

    void updateDocumentMeta(Feed document, String name, long ownerId, String description, ResultListener<Void> callback);

    Feed findDocumentById(String id);

    void renameDocument(Feed document, String name, OutgoingMessage listener, ResultListener<Void> callback);

    void setDocumentStarred(Feed document, boolean star, ResultListener<Void> callback);

    void setDocumentLocked(Feed document, boolean locked, ResultListener<Void> callback);

    /**
     * ranking is passed as an int status value.
     */
    void setDocumentStatus(Feed document, int ranking, ResultListener<Void> callback);

    void createDocument(String saveAs, String format, List<String> flags, String vectorizePdf, ResultListener<Feed> feed);

    /**
     * create document from the templates-binder-entity
     */
    void createDocumentFromTemplate(String owner, String name, List<String> members, String format, BinderEntity removable, OutgoingMessage isRemovable, ResultListener<Feed> callback);

    /**
     * export document
     *
     * @param document {@link Feed} to export
     * @param listener listener to listen on export complete
     */
    void exportDocument(Feed document, ResultListener<String> listener);

    void listDocuments(ResultListener<Collection<Feed>> documents);

    void listRecentDocuments(ResultListener<Collection<Feed>> documents);

    void sendDocumentEmail(Feed document, String destination, String before, List<String> meta, boolean format, String email, OutgoingMessage listener, ResultListener<Void> callback);


    void createFolder(String name, String description, String entity, String attributes, OutgoingMessage binder, ResultListener<Void> callback);

    /**
     * Add a document listener for documents addition, removal and modification.
     */
    void addDocumentListener(Board page, DocumentListener listener);

    @Deprecated
    void createTodoItem(String title, String owner, List<String> members, ResultListener<WorkflowTask> callback);

    void archiveDocument(Feed document, ResultListener<Void> callback);

    void shareDocument(Feed document, UserBinder entity, Folder folder, String properties, ResultListener<Void> callback);

    /**
     * Ends the service's subscriptions; call it when the documents are no longer needed.
     */
    void close();

    default void cleanup() {
        close();
    }

    /**
     * Reloads the document source: the subscription is made again and the fresh listing goes to
     * callback, which may be null.
     */
    default void reload(ResultListener<Collection<Feed>> callback) {
        listDocuments(callback);
    }

    default void loadFeeds(Long date, Integer before, Integer after, ResultListener<Collection<Feed>> callback) {
        listDocumentsPaged(date, before, after, callback);
    }

    default void setFavorite(Feed feed, boolean favorite, ResultListener<Void> callback) {
        setDocumentStarred(feed, favorite, callback);
    }

    default void updateComment(Feed feed, String text, String richText, List<String> mentions, boolean replaceUrlPreview, String urlPreview, OutgoingMessage message, ResultListener<Void> callback) {
        sendDocumentEmail(feed, text, richText, mentions, replaceUrlPreview, urlPreview, message, callback);
    }

    default void createTodo(String title, String description, List<String> assignees, ResultListener<WorkflowTask> callback) {
        createTodoItem(title, description, assignees, callback);
    }

    void addDocumentComment(Feed document, String page, long name, String comment, BinderEntity metadata, OutgoingMessage listener, ResultListener<Void> callback);

    /**
     * <code>DocumentListener</code> listens on document state change events.
     */
    interface DocumentListener {

        void onComplete();

        void onDocumentsAdded(List<Feed> documents);

        void onDocumentsChanged(List<Feed> documents);

        void onDocumentsRemoved(List<Feed> documents);
    }

    /**
     * Empty interface used only as a type tag.
     */
    interface Marker {
    }

    /**
     * Base listener where onComplete does nothing, so subclasses implement only the change
     * callbacks.
     */
    abstract class NoOpDocumentListener implements DocumentListener {
        @Override
        public void onComplete() {
        }
    }
}
