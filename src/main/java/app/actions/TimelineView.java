/*
 * View contract a presenter uses to push data to timeline and action-item screens. This covers
 * UserBinder lists (whole, paged, sorted or incremental), grouped action items, attachments,
 * files, contacts, action links, and states such as loading, progress, no network and empty.
 */
package app.actions;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.List;

import app.model.UserBoard;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.ui.base.BaseView;

public interface TimelineView extends BaseView {
    /**
     * The isTemp flag travels with the bitmap, so the view can tell a temporary thumbnail from a
     * final one.
     */
    void showThumbnail(Bitmap bitmap, boolean isTemp);

    void showItemWithFolder(String message, UserBinder binder, GroupMembership folder);

    void showChatItems(List<UserBinder> list);

    void showHistoryItems(List<UserBinder> list);

    void showMessage(String message);

    /**
     * Besides the binders, it passes whether they come from a search and which content type they
     * are.
     */
    void showItemsWithSort(List<UserBinder> binders, boolean searchResult, int contentType);

    /**
     * Gives the page index and size with each page's list.
     */
    void showItemsPage(List<UserBinder> binders, int pageIndex, int pageSize);

    void showPendingItems(List<UserBinder> items);

    void showCompletedItems(List<UserBinder> items);

    /**
     * Passes the per-state transaction lists and their counts together in one ActionItemGroups
     * object.
     */
    void showItemGroups(ActionItemGroups groups);

    void showOverdueItems(List<UserBinder> items);

    /**
     * Added, removed, deleted and selected items come as Collections, not ordered Lists.
     */
    void showAddedItems(Collection<UserBinder> items);

    void showRemovedItems(Collection<UserBinder> items);

    void showSearchResults(List<UserBinder> items);

    void showAssignedItems(List<ListItem> items);

    void showContactResults(List<ListItem> contacts);

    void showNoNetwork();

    void showContacts(List<ListItem> contacts);

    void showEmpty();

    void hideRefreshing();

    void showItemDetail(UserBinder binder);

    void setLoading(boolean loading);

    void showFolder(GroupMembership folder);

    void showCount(int count);

    /**
     * Paged like showItemsPage, but for BoardRoleItem pages.
     */
    void showPages(List<BoardRoleItem> pages, int pageIndex, int pageSize);

    void showAttachmentsPreview(List<UserBoard> attachments);

    void showAttachments(List<UserBoard> attachments);

    void showAttachmentsGroup(List<UserBoard> attachments);

    void showFavoriteAttachments(List<UserBoard> attachments);

    void showActionLinks(List<ActionLink> links);

    void showFiles(List<Feed> feeds);

    void showFileList(List<Feed> feeds);

    void showActionLinkGroups(List<ActionLink> links);

    void showActionLinkList(List<ActionLink> links);

    void showSharedItems(List<UserBinder> items);

    void showDeletedItems(Collection<UserBinder> items);

    /**
     * Reports total and processed counts with a separate percent value; the interface does not
     * compute any of them.
     */
    void updateProgress(int total, int processed, int percent);

    void hideProgress5();

    void showProgress6();

    void showSelectedItems(Collection<UserBinder> items);

}
