/*
 * Callbacks a group list screen implements so GroupListPresenter can show, append, remove and
 * update binders, feed items and raw feeds.
 */
package app.presenter;

import app.actions.ListItem;
import app.model.Feed;
import app.model.UserBinder;
import app.ui.base.BaseView;

import java.util.Collection;
import java.util.List;

public interface GroupListView extends BaseView {
    void showGroups(List<ListItem> groups);

    void addFeeds(List<Feed> feedList);

    void updateBinders(Collection<UserBinder> values);

    void showBinders(List<UserBinder> binders);

    void addGroups(List<ListItem> groups);

    void removeGroups(List<ListItem> groups);

    void removeBinders(Collection<UserBinder> binders);
}
