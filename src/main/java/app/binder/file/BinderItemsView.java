package app.binder.file;

import android.content.Context;

import java.util.List;

import app.ui.base.Presenter;
import app.model.BinderFile;
import app.model.Board;
import app.model.SignatureFile;
import app.model.Folder;
import app.model.Page;
import app.model.Resource;

/**
 * Presenter-facing contract for a binder's file list. It reports loading, list changes, page
 * display and the results of user actions.
 */
public interface BinderItemsView extends Presenter<BinderView, Board> {
    void showLoading();

    void hideLoading();

    boolean hasItems();

    void showFileAdded(BinderFile binder);

    void showFileRemoved(BinderFile binder);

    void showFileList(List<BinderFile> binders);

    void showSearchResults(List<BinderFile> files);

    void fetchPublicViewUrlForShare(String id, Resource resource, BinderFile file);

    /**
     * selectFirst asks the view to select the first of the given pages.
     */
    void showPages(String binderId, List<Page> pages, boolean selectFirst);

    boolean isOffline();

    void showPageInfo(String binderId, Resource resource, BinderFile binder);

    void showErrorMessage(String message);

    void shareFiles(List<BinderFile> selectedBinders, Context context);

    void showBinderRenamed(Folder binder, String newTitle);

    void showBinderArchived(Folder binder);

    void showBinderSelected(Folder binder);

    void showBinderDetails(Folder binder);

    void showFileRenamed(BinderFile binder, String newTitle);

    boolean canEdit();

    boolean isSelectable();

    void showDownloads(List<BinderFile> selectedBinders);

    void showDeleted(List<BinderFile> selectedBinders);

    void showDialog(String tag, String title, boolean back);

    boolean isLoading();

    void showFolderPicked(SignatureFile folder2, String binderId);
}
