/*
 * Declares what a feed screen must offer a presenter: replacing, appending, updating and searching
 * feed lists, showing files, members, binder details, titles, errors and an empty state, and
 * switching refresh, progress and edit mode.
 */
package app.actionobject;

import java.util.List;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Bot;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.Task;
import app.ui.base.BaseView;

/**
 * Every method returns void, so the view receives data and state through these calls and sends
 * nothing back through them.
 */
public interface FeedView extends BaseView {

    void clearList();

    void showFeeds(List<Feed> chatItems);

    void appendFeeds(List<Feed> chatItems);

    void updateFeeds(List<Feed> feeds);

    void showTitle(String title);

    void setRefreshing(boolean isRefreshing);

    void showErrorMessage(int errorCode, String message);

    void dismissDialog();

    void showSelectedFiles(List<GroupMembership> files);

    void showAddedFiles(List<String> files, List<GroupMembership> members);

    void setEditMode(boolean editMode);

    void showFiles(List<GroupMembership> members);

    void showFile(BinderItem file);

    void onRetry();

    void showBinder(BinderEntity binderEntity);

    void showEmptyState();

    void showBinderInfo(Task task);

    void onRefreshComplete();

    void showMembers(List<Bot> workspaceUsers);

    void onLoadMore();

    void showSearchResults(List<Feed> chatItems);

    void hideSearch();

    void onShareDone();

    void showProgress3();

    void hideProgress2();

}
