/*
 * Declares what a screen showing binders and files must handle: lists of items, folders, binders
 * and search results, single file or binder details, members and attachments, alerts and action
 * results, dialogs, progress and refresh signals. It extends BaseView, and BinderItemsView is
 * typed over it.
 */
package app.binder.file;

import java.io.File;
import java.util.List;

import app.ui.base.BaseView;
import app.model.BinderItem;
import app.model.Bot;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.UserBinder;

public interface BinderView extends BaseView {
    void showMessage(int id, String message);

    void setSearchMode(boolean enabled);

    /**
     * The wildcard list parameters here and in the folder and file methods accept lists of any
     * BinderItem or Folder subtype.
     */
    void showSearchResults(List<? extends BinderItem> binders);

    void showFileDetails(String binderId, String binderName, BinderItem binder);

    void showFolder(Folder folder);

    void showFolders(List<? extends Folder> folders);

    void showItems(List<? extends BinderItem> binders);

    void uploadFiles(List<File> files);

    <T> void showActionResult(T binderId, int id1, String action);

    void showEmptyState();

    void showEmptyView();

    void showBinderInfo(UserBinder binder);

    /**
     * Folders and files arrive as two separate lists.
     */
    void showBinderList(List<Folder> boards, List<BinderItem> binders);

    void showDocument(UserBinder binder);

    void hideMenu();

    void showBinders(List<? extends Folder> binders);

    void showAttachments(List<GroupMembership> options);

    void finish2();

    void refresh();

    void dismissDialog();

    void showMembers(List<Bot> members);

    void hideProgress3();

    void onDataRefreshed();

    void setLoadingState(boolean show);

    void showBinderAccess(List<? extends Folder> binders);

    <T> void showAlert(T binderId, String title, String body, String url);

    void moveBinder(Folder binder, Folder target);

    void cancel();

    void showFiles(List<? extends BinderItem> files);

    void updateViewModeForFolder(Folder folder);
}
