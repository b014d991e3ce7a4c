package app.sync;

import java.util.List;

import app.model.Feed;

import app.meet3.DocumentService;

/**
 * Forwards document events to every subscription listener of the owning sync.
 */
class FeedCallbackAdapter extends DocumentService.NoOpDocumentListener {
    final FeedSubscribeCallback subscribeCallback;


    /**
     * Triggers when added one or more documents.
     *
     * @param documents The added document(s).
     */

    @Override
    public void onDocumentsAdded(List<Feed> documents) {
        // Added documents are delivered as onFeedsLoaded.
        for (SubscriptionBoardSync.SubscriptionListener listener : subscribeCallback.owner.listeners2) {
            listener.onFeedsLoaded(documents);
        }
    }

    /**
     * Triggers when retrieve all documents of current binder successfully.
     *
     * @param documents The document(s) of current binder.
     */

    @Override
    public void onDocumentsChanged(List<Feed> documents) {
        for (SubscriptionBoardSync.SubscriptionListener listener : subscribeCallback.owner.listeners2) {
            listener.onFeedsUpdated(documents);
        }
    }

    /**
     * Triggers when removed one or more documents.
     *
     * @param documents The removed document(s).
     */

    @Override
    public void onDocumentsRemoved(List<Feed> documents) {
        // Removed documents are delivered through onFeedsAdded.
        for (SubscriptionBoardSync.SubscriptionListener listener : subscribeCallback.owner.listeners2) {
            listener.onFeedsAdded(documents);
        }
    }

    FeedCallbackAdapter(FeedSubscribeCallback arg0) {
        subscribeCallback = arg0;
    }
}
