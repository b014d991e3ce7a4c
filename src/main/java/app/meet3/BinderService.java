package app.meet3;

import java.util.concurrent.Executor;
import java.util.List;

import app.chatconfig.ChatDispatcher;
import app.model.Binder3;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.GroupMembership;
import app.model.UserBinder;
import message.Message2;

/**
 * Loads and watches boards, binders, folders and pages, and performs folder and binder operations;
 * each asynchronous result is reported through a ResultListener.
 */
public interface BinderService {
    void setListener(ChatDispatcher dispatcher);

    void release();

    /** Results are handed to the callbacks through this executor; without one they run where the responses arrive. */
    void setExecutor(Executor executor);

    void initWithListeners(Board board, BinderListener listener, BinderCallback callback);

    void requestFilePublicUrl(Binder3 binder, EventNotifier eventNotifier);

    void requestFolderPublicUrl(Folder folder, EventNotifier eventNotifier);

    void requestFilesAndPagesPublicUrl(List<Binder3> binderList, List<Page> pageList, EventNotifier eventNotifier);

    void retrieveSignatureFiles(ResultListener<List<Document2>> listener);

    void subscribeSignatureFiles2(ResultListener<List<Document2>> listener);

    void subscribeSubFiles4(Folder folder, ResultListener<List<Binder3>> listener);

    void subscribeSubFolders(Folder folder, ResultListener<List<Folder>> listener);

    void moveFiles(List<Binder3> binders, UserBinder recipient, Folder folder, List<String> tids, ResultListener<Void> resultListener);

    void createFolder(String folderName, Folder parentFolder, ResultListener<Folder> resultListener);

    void deleteFolder(Folder folder, boolean enabled, ResultListener<Void> listener);

    void renameFolder(Folder parentFolder, String newName, ResultListener<Void> resultListener);

    void renameFile(Binder3 binder, String newName, ResultListener<Void> listener);

    void cancelUploadFile(Binder3 binder, ResultListener<Void> resultListener);

    void deleteFiles(List<Binder3> binderList, ResultListener<Void> listener);

    void emailPublicViewUrl(List<Folder> folderList, List<Binder3> binderList, List<Page> pageList, List<String> ids, String taskId, ResultListener<Void> listener);

    void copyFiles(List<Binder3> binderList, UserBinder recipient, Folder targetFolder, ResultListener<List<Binder3>> listener);

    void copyFiles(List<Binder3> binderList, String taskId, Folder targetFolder, List<String> tids, boolean trashcan, boolean deleteAfterCopying, List<Message2> ChatMessageWrapperList, ResultListener<List<Binder3>> listener);

    void createFile(List<Page> pageList, String folderName, Folder targetFolder, ResultListener<Void> listener);

    void checkFileExists(String name, Folder folder, ResultListener<Boolean> listener);

    /**
     * Like initWithListeners, with a force flag passed through to the implementation.
     */
    void init(Board board, boolean force, BinderListener listener, BinderCallback callback);

    /**
     * Adds folder-list changes to the binder and page events of BinderEventListener.
     */
    public interface BinderListener extends BinderEventListener {
        void onFoldersAdded(List<Folder> folders);

        void onFoldersRemoved(List<Folder> folders);

        void onFoldersUpdated(List<Folder> folders);
    }

    /**
     * Reports document-level changes for a loaded board.
     */
    public interface BinderCallback {
        void onSignaturesAdded(List<Document2> documents);

        void onSignaturesDeleted(List<Document2> documents);

        void onSignaturesUpdated(List<Document2> documents);
    }

    /**
     * Binder and page change events; onReset signals that earlier state should be discarded.
     */
    public interface BinderEventListener {
        default void onFolderUpdated(Folder folder) {}

        default void onFilesUpdated(List<Binder3> binders) {}

        default void onFilesDeleted(List<Binder3> binders) {}

        default void onFilesAdded(List<Binder3> binders) {}

        default void onFileOrderUpdate(List<Binder3> binders) {}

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
