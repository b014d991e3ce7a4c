/*
 * Answers the subscribe task's callback with the first listing from a newly created feed source.
 * On success, only feeds that pass the loader's general-feed filter are passed on. Errors are
 * forwarded unchanged, and nothing happens when the callback is null.
 */
package app.sync;

import java.util.Collection;
import java.util.List;

import app.model.Feed;

import app.meet3.ResultListener;

class GeneralFeedCallback implements ResultListener<Collection<Feed>> {
    final BoardSubscribeTask subscribeTask;

    @Override
    public void onSuccess(Collection<Feed> documents) {
        if (subscribeTask.callback != null) {
            final List<Feed> filteredFeeds = subscribeTask.loader.
                    filterGeneralFeeds(documents);
            subscribeTask.callback.onSuccess(filteredFeeds);
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        if (subscribeTask.callback != null) {
            subscribeTask.callback.onError2(errorCode, message);
        }
    }

    GeneralFeedCallback(BoardSubscribeTask subscribeTask) {
        this.subscribeTask = subscribeTask;
    }
}
