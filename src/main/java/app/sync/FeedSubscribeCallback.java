package app.sync;

import app.model.Board;

import app.meet3.ApiClient;
import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.ResultListener;

/**
 * Once the board client reports online, opens a feed loader for the board, registers it with the
 * owner, and answers the pending callback.
 */
class FeedSubscribeCallback extends ApiClient.BasicListenerAdapter {
    final ResultListener callback;
    final Board board;
    final SubscriptionBoardSync owner;


    /**
     * Starts loading the feeds of the board and keeps the feed loader.
     */

    @Override
    public void onOnlineChanged(boolean connected) {
        // The loader is stored by board ID so later fetches reuse it and clear can close it.
        DocumentService concierge = new BinderFeedsInteractor();
        concierge.addDocumentListener(board, new FeedCallbackAdapter(this));
        concierge.listDocuments(null);
        concierge.listDocumentsPaged(0L, Integer.MAX_VALUE, null, new FeedFetchCallback(this));
        owner.feedLoaders.put(board.getBoardId(), concierge);
    }

    /**
     * Passes the error on to the callback.
     *
     * @param errorCode        The error code.
     * @param errorDescription The server side error details.
     */

    @Override
    public void onWarning(int errorCode, String errorDescription) {
        if (callback != null) {
            callback.onError2(errorCode, errorDescription);
        }
    }

    FeedSubscribeCallback(SubscriptionBoardSync owner_arg, Board board, ResultListener callback_arg) {
        owner = owner_arg;
        this.board = board;
        callback = callback_arg;
    }
}
