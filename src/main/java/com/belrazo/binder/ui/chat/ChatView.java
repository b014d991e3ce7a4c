/*
 * Lists what the chat presenter can ask the screen to do. It can show, replace or update lists of
 * feed items, change the header, participants and permissions, toggle loading, empty and refresh
 * indicators, and open dialogs or other screens. Apart from what BaseView adds, isScrolling is the
 * only method that returns a value; every other method here only pushes state to the view.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import java.util.List;

import app.meet3.ApiClient;
import app.model.Bot;
import app.model.BinderFile;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.UserBinder;
import app.ui.base.BaseView;

public interface ChatView extends BaseView {
    void notifyItemsUpdated(List<Feed> items);

    void setItemStatus(int mode, UserBinder message, boolean keepSelection);

    void updateHeader(Board conv, boolean updateParticipants);

    void closeScreen();

    void openUrl(String fileName, String authorId, BinderFile attachments);

    void scrollToTop();

    void confirmRemove(BinderEntity data);

    void onPostCreated(Feed item, String ownerId, String title, String subtitle);

    void showWarning(int iconResId, String errorMessage);

    void setLoadingMore(boolean value);

    void removeItemView(Feed item);

    void setProgressValue(int value);

    void setHeaderText(String label);

    void setCount(int index);

    void showStatus(String text);

    void setUsers(List<GroupMembership> items);

    void updateUserTime(GroupMembership user, long value);

    void showItemDetail(Feed item);

    void setSendEnabled(boolean value);

    void refreshContent();

    void setRecipients(List<String> chips, List<GroupMembership> users);

    void setMessageRead(UserBinder item, boolean showFilesIcon);

    void hideLoading();

    void showItems(List<Feed> items);

    void setPermissions(boolean canManage, boolean isOwner, boolean canInvite, boolean isAdmin);

    void clearMessages();

    void setDividerVisible(boolean value);

    void setListItems(List<Feed> items);

    void updateItems(List<Feed> items, boolean selectWhenFinished);

    void hideRefreshIndicator();

    void setGroups(List<Bot> groups);

    void hideDialogs();

    void showEmptyView();

    void hideEmptyState();

    void updateFolder(BinderEntity entity, boolean isAdmin);

    void setMessageSelected(UserBinder item, boolean showFilesIcon);

    void setButtonsEnabled(boolean canMarkAsRead, boolean hasParticipants);

    void setMessages(List<Feed> items, boolean clearList, boolean removePendingItems);

    void setLoading(boolean value);

    void showTitleMessage(int mode, String ownerId);

    void showSpinner();

    void setMessageState(UserBinder item);

    void attachView(View view);

    void setHeaderInfo(Board conv);

    void showNotice(int resId, String message);

    void onActionItemsChanged(List<String> labels, boolean hideMode);

    void setRemainingTime(long timeLeft);

    void setTabVisible(boolean hasUnreadOnly, int ownerId);

    boolean isScrolling();

    void showShareDialog(BinderFile entity, List<Page> items, String data, String target, String ownerId);

    /**
     * Takes the same ApiClient.ItemRecord type that ParticipantReadAdapter.updateParticipant
     * accepts, where records are matched by the member's id.
     */
    void updateParticipantRow(ApiClient.ItemRecord participant);
}
