package app.sync;

import app.model.Board;

import app.meet3.ApiClient;
import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.ResultListener;

class BoardSubscribeTask extends ApiClient.BasicListenerAdapter {
    final BoardFeedLoader loader;
    final Board board;
    final ResultListener callback;
    final String boardId;

    @Override
    public void onOnlineChanged(boolean online) {
        // Each call builds a new feed source and replaces the stored one; the source it replaces
        // is closed, so its listener stops.
        final DocumentService source = new BinderFeedsInteractor();
        source.addDocumentListener(board, new FeedObserverNotifier(this));
        source.listDocuments(null);
        // Fetch general feeds for board
        source.listDocumentsPaged(0L, Integer.MAX_VALUE, null, new GeneralFeedCallback(this));
        // Stored only after listing starts, so a fetch made before this point still goes through
        // startSubscription.
        DocumentService previous = loader.feedSources.put(boardId, source);
        if (previous != null) {
            previous.close();
        }
    }

    @Override
    public void onWarning(int errorCode, String message) {
        // Dropping the pending task lets the next fetch for this board try subscribing again.
        loader.pendingTasks.remove(boardId);
        if (callback != null) {
            callback.onError2(errorCode, message);
        }
    }

    BoardSubscribeTask(BoardFeedLoader loader, Board board, ResultListener callback, String boardId) {
        this.loader = loader;
        this.board = board;
        this.callback = callback;
        this.boardId = boardId;
    }
}
