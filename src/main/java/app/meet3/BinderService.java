/*
 * Declares the binder operations of a board: public links for files, folders and pages; retrieval
 * and subscription of signature documents, subfiles and subfolders; and create, rename, move,
 * copy, delete and email calls for folders and files. Outcomes go to a ResultListener, or to an
 * EventNotifier for public links. Both initializers take a Board with a BinderListener, for
 * folder, file and page events, and a BinderCallback, for signature changes.
 */
package app.meet3;

import java.util.concurrent.Executor;
import java.util.List;

import app.chatconfig.ChatDispatcher;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.SignDocument;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.GroupMembership;
import app.model.UserBinder;
import message.OutgoingMessage;

public interface BinderService {
    void setListener(ChatDispatcher dispatcher);

    void release();

    /** Results are handed to the callbacks through this executor; without one they run where the responses arrive. */
    void setExecutor(Executor executor);

    void initWithListeners(Board board, BinderListener listener, BinderCallback callback);

    void requestFilePublicUrl(BinderItem binder, EventNotifier eventNotifier);

    void requestFolderPublicUrl(Folder folder, EventNotifier eventNotifier);

    /**
     * Files and pages arrive as separate lists and are handled in one call, with the links
     * reported through the EventNotifier.
     */
    void requestFilesAndPagesPublicUrl(List<BinderItem> binderList, List<Page> pageList, EventNotifier eventNotifier);

    /**
     * retrieveSignatureFiles and subscribeSignatureFiles2 share the same listener type, a list of
     * SignDocument objects.
     */
    void retrieveSignatureFiles(ResultListener<List<SignDocument>> listener);

    void subscribeSignatureFiles2(ResultListener<List<SignDocument>> listener);

    void subscribeSubFiles4(Folder folder, ResultListener<List<BinderItem>> listener);

    void subscribeSubFolders(Folder folder, ResultListener<List<Folder>> listener);

    /**
     * Moves the given files into a folder of the recipient binder; tids is passed alongside as a
     * list of string ids.
     */
    void moveFiles(List<BinderItem> binders, UserBinder recipient, Folder folder, List<String> tids, ResultListener<Void> resultListener);

    void createFolder(String folderName, Folder parentFolder, ResultListener<Folder> resultListener);

    void deleteFolder(Folder folder, boolean enabled, ResultListener<Void> listener);

    void renameFolder(Folder parentFolder, String newName, ResultListener<Void> resultListener);

    void renameFile(BinderItem binder, String newName, ResultListener<Void> listener);

    void cancelUploadFile(BinderItem binder, ResultListener<Void> resultListener);

    void deleteFiles(List<BinderItem> binderList, ResultListener<Void> listener);

    /**
     * Takes folders, files and pages together in one call, along with id strings and a task id.
     */
    void emailPublicViewUrl(List<Folder> folderList, List<BinderItem> binderList, List<Page> pageList, List<String> ids, String taskId, ResultListener<Void> listener);

    /**
     * The shorter overload names a recipient binder. The longer one names a task id and carries
     * two flags and outgoing messages; both return the copied files.
     */
    void copyFiles(List<BinderItem> binderList, UserBinder recipient, Folder targetFolder, ResultListener<List<BinderItem>> listener);

    void copyFiles(List<BinderItem> binderList, String taskId, Folder targetFolder, List<String> tids, boolean trashcan, boolean deleteAfterCopying, List<OutgoingMessage> ChatMessageWrapperList, ResultListener<List<BinderItem>> listener);

    void createFile(List<Page> pageList, String folderName, Folder targetFolder, ResultListener<Void> listener);

    /**
     * The answer arrives as a Boolean through the listener rather than as a return value.
     */
    void checkFileExists(String name, Folder folder, ResultListener<Boolean> listener);

    /**
     * Like initWithListeners, with a force flag passed through to the implementation.
     */
    void init(Board board, boolean force, BinderListener listener, BinderCallback callback);

    /**
     * Adds folder-level add, remove and update lists to the file and page events inherited from
     * BinderEventListener.
     */
    public interface BinderListener extends BinderEventListener {
        void onFoldersAdded(List<Folder> folders);

        void onFoldersRemoved(List<Folder> folders);

        void onFoldersUpdated(List<Folder> folders);
    }

    /**
     * Kept apart from BinderListener: signature document changes arrive here as added, deleted and
     * updated lists.
     */
    public interface BinderCallback {
        void onSignaturesAdded(List<SignDocument> documents);

        void onSignaturesDeleted(List<SignDocument> documents);

        void onSignaturesUpdated(List<SignDocument> documents);
    }

    /**
     * Every method has an empty default body, so an implementation overrides only the events it
     * handles. onFolderUpdated comes in two overloads, one for a single folder and one for a list.
     */
    public interface BinderEventListener {
        default void onFolderUpdated(Folder folder) {}

        default void onFilesUpdated(List<BinderItem> binders) {}

        default void onFilesDeleted(List<BinderItem> binders) {}

        default void onFilesAdded(List<BinderItem> binders) {}

        default void onFileOrderUpdate(List<BinderItem> binders) {}

        default void onPageOrderUpdate() {}

        default void onPagesUpdated(List<Page> pages) {}

        default void onPagesRemoved(List<Page> pages) {}

        default void onPagesAdded(List<Page> pages) {}

        default void onReset() {}

        default void onBinderChanged() {}

        default void onFilesRemoved(List<BinderFile> files) {}

        default void onPageInserted(Page page) {}

        default void onPagesLoaded(List<Page> pages) {}

        default void onFolderUpdated(List<Folder> folders) {}

        default void onFileOrderUpdated(Folder folder) {}

        default void onListEmpty() {}

        default void onDataLoaded() {}

        default void onBinderReady() {}

        default void onMemberUpdated(GroupMembership member, long time) {}
    }
}
