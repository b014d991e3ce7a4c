package app.sync;

import java.util.Collection;

import app.model.Feed;

import app.meet3.ResultListener;

/**
 * Delivers the first feed page, filtered to quick links, to the callback of the original fetch.
 */
class FeedFetchCallback implements ResultListener<Collection<Feed>> {
    final FeedSubscribeCallback subscribeCallback;


    /**
     * Triggers when an task completes successfully.
     *
     * @param result The result data.
     */

    @Override
    public void onSuccess(Collection<Feed> result) {
        // A null callback means the result is dropped without notice.
        if (subscribeCallback.callback != null) {
            subscribeCallback.callback.onSuccess(subscribeCallback.owner.filterQuickLinks(result));
        }
    }

    /**
     * Triggers when an error occurred.
     *
     * @param errorCode        The error code.
     * @param errorDescription The server side error details.
     */

    @Override
    public void onError2(int errorCode, String errorDescription) {
        if (subscribeCallback.callback != null) {
            subscribeCallback.callback.onError2(errorCode, errorDescription);
        }
    }

    FeedFetchCallback(FeedSubscribeCallback arg0) {
        subscribeCallback = arg0;
    }
}
