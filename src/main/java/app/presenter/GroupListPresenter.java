/*
 * Drives a group list screen by pushing binder and feed data from the session's invite manager
 * into a GroupListView. bindModel must run before attachView, because it creates the single inner
 * listener that attachView registers. attachView then fills the view with the current binders
 * right away and with all feeds once they load. After that, the listener turns binder and feed
 * change callbacks into incremental view updates. Every path checks that a view is still attached,
 * since loads can complete after detachView has cleared it.
 */
package app.presenter;

import app.actions.ListItem;
import app.meet3.ResultListener;
import app.model.Feed;
import app.model.UserBinder;
import app.sync.BoardFeedLoader;
import app.sync.ItemChangeListener;
import app.sync.SessionManager;
import app.ui.base.Presenter;
import app.util5.GeneralFeedsUtil;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupListPresenter implements Presenter<GroupListView, Void> {
    /**
     * Null while detached; every asynchronous callback checks it before touching the screen.
     */
    private GroupListView view;
    private GroupListListener listener;

    @Override
    public void destroy() {

    }

    /**
     * Shows the binders synchronously from the invite manager first, then requests every feed.
     * When the full list arrives, showGroups replaces the groups with it. A load error is only
     * logged, so the groups stay as they were.
     */
    private void loadGroups(){
        List<UserBinder> groups = SessionManager.getInstance().getInviteManager().retrieve();
        if(view != null){
            view.showBinders(groups);
        }

        GeneralFeedsUtil.loadAllFeeds(new ResultListener<List<ListItem>>() {
            @Override
            public void onSuccess(List<ListItem> feeds) {
                if(view != null){
                    view.showGroups(feeds);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("Presenter", "onError: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void attachView(GroupListView v) {
        this.view = v;
        // Uses the listener created in bindModel; calling attachView first would pass null here.
        SessionManager.getInstance().getInviteManager().addListener(listener);
        loadGroups();
    }

    @Override
    public void detachView() {
        // Cleared before unregistering, so any load still in flight finds no view when it
        // completes.
        this.view = null;

        SessionManager.getInstance().getInviteManager().removeListener(listener);
        SessionManager.getInstance().getInviteManager().removeObserver(listener);
    }

    @Override
    public void bindModel(Void arg0) {
        // A fresh listener per bind. It is registered as an observer here and as an item listener
        // in attachView, and detachView removes it in both roles.
        listener = new GroupListListener();
        SessionManager.getInstance().getInviteManager().addObserver(listener);
    }

    private class GroupListListener implements BoardFeedLoader.FeedObserver, ItemChangeListener<UserBinder>{

        @Override
        public void onItemsAdded(Collection<UserBinder> binders) {

        }

        /**
         * Updates the binder entries, then loads each updated binder's feeds separately and
         * appends them with addGroups. The results therefore arrive in whatever order the loads
         * finish, and load errors are dropped.
         */
        @Override
        public void onItemsUpdated(Collection<UserBinder> values) {
            if(view != null) {
                view.updateBinders(values);
            }

            // load the feeds of each updated binder into the list
            if(values != null){
                for(UserBinder ub : values){
                    GeneralFeedsUtil.loadFeeds(ub, new ResultListener<List<ListItem>>() {
                        @Override
                        public void onSuccess(List<ListItem> feeds) {
                            if(view != null) {
                                view.addGroups(feeds);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {

                        }
                    });
                }
            }
        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> binders) {
            if(view != null) {
                view.removeBinders(binders);
            }
        }

        @Override
        public void onFeedsAdded(List<Feed> feedList) {
            if(view != null) {
                view.addFeeds(feedList);
            }
        }

        /**
         * Converts each feed into list items, skipping feeds that yield null or nothing, and
         * appends the combined items in one addGroups call. Example: two feeds giving three and
         * zero items produce one call with three items. A null list does nothing.
         */
        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if(feeds != null){
                List<ListItem> result = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<ListItem> resources = GeneralFeedsUtil.toFeedData(feed);
                    if(resources != null && !resources.isEmpty()) {
                        result.addAll(resources);
                    }
                }
                if(view != null) {
                    view.addGroups(result);
                }
            }
        }

        /**
         * Mirrors onFeedsUpdated, but removes the converted items with removeGroups.
         */
        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            if(feeds != null){
                List<ListItem> result = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<ListItem> resources = GeneralFeedsUtil.toFeedData(feed);
                    if(resources != null && !resources.isEmpty()) {
                        result.addAll(resources);
                    }
                }
                if(view != null) {
                    view.removeGroups(result);
                }
            }
        }
    }
}
