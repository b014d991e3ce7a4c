/*
 * Relays document events from a board's feed source to every FeedObserver registered on the loader
 * that the subscribe task belongs to. Each event is passed on to each observer with the same
 * document list, and the loop is run when the source fires the event.
 */
package app.sync;

import java.util.List;

import app.model.Feed;

import app.meet3.DocumentService;

class FeedObserverNotifier extends DocumentService.NoOpDocumentListener {
    final BoardSubscribeTask subscribeTask;

    @Override
    public void onDocumentsAdded(List<Feed> documents) {
        for (BoardFeedLoader.FeedObserver observer : subscribeTask.loader.observers) {
            observer.onFeedsUpdated(documents);
        }
    }

    @Override
    public void onDocumentsChanged(List<Feed> documents) {
        for (BoardFeedLoader.FeedObserver observer : subscribeTask.loader.observers) {
            observer.onFeedsAdded(documents);
        }
    }

    @Override
    public void onDocumentsRemoved(List<Feed> documents) {
        for (BoardFeedLoader.FeedObserver observer : subscribeTask.loader.observers) {
            observer.onFeedsRemoved(documents);
        }
    }

    FeedObserverNotifier(BoardSubscribeTask subscribeTask) {
        this.subscribeTask = subscribeTask;
    }
}
