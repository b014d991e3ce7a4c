/*
 * Supplies the channel list to a ChannelView. attachView stores the view and loads synchronously:
 * the binders from UnreadBinderIndex are pushed at once. When showAcd is set, the matched binders
 * whose board ids appear in the paged workspace list are added later, and the full list is pushed
 * a second time from the callback. start and stop do nothing, and detachView only clears the view.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.meet3.ResultListener;
import app.meet3.WorkspaceListLoader;
import app.model.UserBoard;
import app.model.UserBinder;
import app.sync.UnreadBinderIndex;

public class SelectChannelPresenter implements ChannelPresenter {
    private final UnreadBinderIndex dataSource;
    private final WorkspaceListLoader requests;
    private ChannelView view;
    private final boolean showAcd;

    SelectChannelPresenter(@NonNull UnreadBinderIndex model, @NonNull WorkspaceListLoader requests, boolean showAcd) {
        this.dataSource = model;
        this.requests = requests;
        this.showAcd = showAcd;
    }

    @Override
    public void start(Void arg) {

    }

    @Override
    public void stop() {

    }

    /**
     * With showAcd set, the view can receive two lists: the immediate one, and a second one once
     * the workspaces load. An error leaves only the first.
     */
    private void loadChannels() {
        List<UserBinder> allMeets = dataSource.getBinders();
        Collection<UserBinder> matched = new ArrayList<>(64);
        if (showAcd) {
            Collection<UserBinder> acdBinders = dataSource.getMatchedBinders();
            // matched is filled inside the callback, which pushes the full list to the view
            // once the workspaces have loaded.
            requests.loadWorkspacesPaged(new ResultListener<List<UserBoard>>() {
                @Override
                public void onError2(int error, String errorString) {

                }

                @Override
                public void onSuccess(List<UserBoard> workspaces) {
                    // Workspaces with empty ids are skipped, and each id takes the first binder
                    // with the same board id. Workspaces "b1" and "" with binders X on "b1" and Y
                    // on "b2" give [X].
                    for (UserBoard eachItem : workspaces) {
                        String acdId = eachItem.getBoardId();
                        if (TextUtils.isEmpty(acdId)) {
                            continue;
                        }
                        for (UserBinder channel : acdBinders) {
                            if (acdId.equals(channel.getBoardId())) {
                                matched.add(channel);
                                break;
                            }
                        }
                    }
                    // The view is checked because detachView may have cleared it before the
                    // callback arrives.
                    if (view != null) {
                        ArrayList<UserBinder> channels = new ArrayList<>(allMeets);
                        channels.addAll(matched);
                        view.showChannels(channels);
                    }
                }
            });
        }
        // This push holds whatever matched contains at this moment; the list is sent right after
        // attachView set the view.
        ArrayList<UserBinder> channels = new ArrayList<>(allMeets.size() + matched.size());
        channels.addAll(allMeets);
        channels.addAll(matched);
        view.showChannels(channels);
    }

    @Override
    public void attachView(ChannelView view) {
        this.view = view;
        loadChannels();
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}
