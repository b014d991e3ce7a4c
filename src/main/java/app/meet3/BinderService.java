package app.meet3;

import java.util.List;

import app.chatconfig.ChatDispatcher;
import app.model.BinderDocument;
import app.model.BinderFile;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.UserBinder;
import chat.ChatMessage;

/**
 * Loads and watches boards, binders, folders and pages, and performs folder and binder operations;
 * each asynchronous result is reported through a ResultListener.
 */
public interface BinderService {
    void setListener(ChatDispatcher dispatcher);

    void release();

    void loadBoard(Board board, BinderListener listener, BinderCallback callback);

    void watchBinder(BinderFile binder, EventNotifier eventNotifier);

    void watchFolder(Folder folder, EventNotifier eventNotifier);

    void watchItems(List<BinderFile> binderList, List<Page> pageList, EventNotifier eventNotifier);

    void listDocuments(ResultListener<List<BinderDocument>> listener);

    void listRecentDocuments(ResultListener<List<BinderDocument>> listener);

    void listBinders(Folder folder, ResultListener<List<BinderFile>> listener);

    void listSubFolders(Folder folder, ResultListener<List<Folder>> listener);

    void addBindersToFolder(List<BinderFile> binders, UserBinder recipient, Folder folder, List<String> tids, ResultListener<Void> resultListener);

    void createFolder(String folderName, Folder parentFolder, ResultListener<Folder> resultListener);

    void setFolderEnabled(Folder folder, boolean enabled, ResultListener<Void> listener);

    void renameFolder(Folder parentFolder, String newName, ResultListener<Void> resultListener);

    void renameBinder(BinderFile binder, String newName, ResultListener<Void> listener);

    void deleteBinder(BinderFile binder, ResultListener<Void> resultListener);

    void deleteBinders(List<BinderFile> binderList, ResultListener<Void> listener);

    void moveItems(List<Folder> folderList, List<BinderFile> binderList, List<Page> pageList, List<String> ids, String taskId, ResultListener<Void> listener);

    void moveBinders(List<BinderFile> binderList, UserBinder recipient, Folder targetFolder, ResultListener<List<BinderFile>> listener);

    void copy(List<BinderFile> binderList, String taskId, Folder targetFolder, List<String> tids, boolean trashcan, boolean deleteAfterCopying, List<ChatMessage> ChatMessageWrapperList, ResultListener<List<BinderFile>> listener);

    void addPages(List<Page> pageList, String folderName, Folder targetFolder, ResultListener<Void> listener);

    void isNameTaken(String name, Folder folder, ResultListener<Boolean> listener);

    /**
     * Like loadBoard, with a force flag passed through to the implementation.
     */
    void attachBoard(Board board, boolean force, BinderListener listener, BinderCallback callback);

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
        void onDocumentsAdded(List<BinderDocument> documents);

        void onDocumentsRemoved(List<BinderDocument> documents);

        void onDocumentsUpdated(List<BinderDocument> documents);
    }

    /**
     * Binder and page change events; onReset signals that earlier state should be discarded.
     */
    public interface BinderEventListener {
        void onFolderUpdated(Folder folder);

        void onBindersUpdated(List<BinderFile> binders);

        void onBindersRemoved(List<BinderFile> binders);

        void onBindersAdded(List<BinderFile> binders);

        void onPagesUpdated(List<Page> pages);

        void onPagesRemoved(List<Page> pages);

        void onPagesAdded(List<Page> pages);

        void onReset();
    }
}
