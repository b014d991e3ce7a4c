/*
 * Declares the operations of a board's file list, typed as a Presenter over a BinderView and a
 * Board. Its methods either report changes to show, such as added, removed, renamed or archived
 * files and folders, shared or downloaded selections and picked folders, or answer queries about
 * loading, offline, editable, selectable and read-only state.
 */
package app.binder.file;

import android.content.Context;

import java.util.List;

import app.ui.base.Presenter;
import app.model.BinderItem;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.Page;
import app.model.Resource;

public interface BinderItemsView extends Presenter<BinderView, Board> {
    void showLoading();

    void hideLoading();

    boolean hasItems();

    void showFileAdded(BinderItem binder);

    void showFileRemoved(BinderItem binder);

    void showSearchResults(List<BinderItem> files);

    void fetchPublicViewUrlForShare(String id, Resource resource, BinderItem file);

    void showPages(String binderId, List<Page> pages, boolean selectFirst);

    boolean isOffline();

    void showErrorMessage(String message);

    void shareFiles(List<BinderItem> selectedBinders, Context context);

    void showBinderRenamed(Folder binder, String newTitle);

    void showBinderArchived(Folder binder);

    void showBinderSelected(Folder binder);

    void showBinderDetails(Folder binder);

    void showFileRenamed(BinderItem binder, String newTitle);

    boolean canEdit();

    boolean isSelectable();

    void showDownloads(List<BinderItem> selectedBinders);

    void setFilesToMove(List<BinderItem> files);

    boolean isReadOnlyFolder();

    void showDialog(String tag, String title, boolean back);

    boolean isLoading();

    void showFolderPicked(SignDocument folder2, String binderId);
}
