/*
 * Connects a PinCache for one binder to a FeedView. bindModel creates the cache and must run
 * before attachView, which registers this presenter for changes and pushes the initial list.
 * Added, updated and removed items are forwarded to the view while one is attached. destroy clears
 * the cache and drops the view, and after that the null checks turn later callbacks into no-ops.
 */
package feed;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import app.meet3.ResultListener;
import app.model.FeedItem;
import app.sync.ItemChangeListener;
import app.sync.PinCache;
import session.ServiceLocator;

class FeedPresenterImpl implements FeedPresenter, ItemChangeListener<FeedItem> {
    private final static String TAG = "e";

    private PinCache model;
    private FeedView view;

    private String binderId;

    @Override
    public void attachView(FeedView view) {
        this.view = view;

        view.showProgress();
        // Registers for change callbacks, then loads the current list and sends it through
        // setItems, which replaces any rows already shown.
        model.addListener(this);
        List<FeedItem> items = model.retrieve();
        if (this.view != null) {
            this.view.setItems(items);
            this.view.hideProgress();
        }
    }

    @Override
    public void detachView() {
    }

    /**
     * Added items are passed to addItems, which appends and re-sorts. Updated items are passed to
     * clearItems, which only redraws and cancels rechecks.
     */
    @Override
    public void onItemsAdded(Collection<FeedItem> feedItems) {
        if (view != null) {
            view.addItems(feedItems);
        }
    }

    @Override
    public void onItemsUpdated(Collection<FeedItem> feedItems) {
        if (view != null) {
            view.clearItems(feedItems);
        }
    }

    @Override
    public void removeFeedItem(String type, String uid) {
        if (model != null) {
            // On success only a message is shown. This callback does not touch the list rows.
            model.deletePin2(type, uid, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.showMessage();
                    }
                }

                @Override
                public void onError(int errorCode, String s) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + s);
                }
            });
        }
    }

    @Override
    public void onItemsRemoved(Collection<FeedItem> feedItems) {
        if (view != null) {
            view.removeItems(feedItems);
        }
    }

    @Override
    public void destroy() {
        if (model != null) {
            model.clear();
            model = null;
        }

        view = null;
    }

    @Override
    public void bindModel(String binderId) {
        this.binderId = binderId;
        // attachView uses model without a null check, so this call has to come first.
        this.model = new PinCache(ServiceLocator.getClient(), this.binderId);
    }
}
