/*
 * Mirrors the service-request items pushed for the current profile title and reports each refresh
 * as a diff. subscribe stores the listener and starts the retriever, every successful fetch goes
 * through onItemsLoaded, and getItems hands out copies of the kept list.
 */
package app.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.meet3.ChannelRetrieverImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserBoard;
import app.ui.listener.ListListener;

/**
 * Keeps the org's service-request items subscribed through ChannelRetrieverImpl. Each push
 * re-fetches the whole list; it is compared with the kept one by item id, and the listener hears
 * which items were inserted, removed or are still there (changed).
 */
public class ItemSubscription {

    private final ChannelRetrieverImpl retriever = new ChannelRetrieverImpl();
    private final List<UserBoard> items = new ArrayList<>();
    private ListListener<UserBoard> listener;

    public void subscribe(ListListener<UserBoard> listener) {
        this.listener = listener;
        // The title is read once here and used as the subscription key.
        retriever.subscribe(MyProfileInteractorImpl.getInstance().getTitle(), new ResultListener<List<UserBoard>>() {
            @Override
            public void onSuccess(List<UserBoard> result) {
                onItemsLoaded(result);
            }

            // Errors are dropped, so the kept list stays as it was after the last success.
            @Override
            public void onError2(int code, String message) {
            }
        });
    }

    public void unsubscribe() {
        // Cleared first, so a result landing after this still updates items but reaches no
        // listener.
        listener = null;
        retriever.unsubscribe();
    }

    /** A copy of the items kept from the last fetch. */
    public List<UserBoard> getItems() {
        return new ArrayList<>(items);
    }

    private void onItemsLoaded(List<UserBoard> result) {
        List<UserBoard> inserted = new ArrayList<>();
        List<UserBoard> changed = new ArrayList<>();
        // Starts as every old item, and each match is taken out, so the rest are items that are
        // gone. With old [a, b] and new [b, c], c is inserted, b is changed and a is removed.
        List<UserBoard> removed = new ArrayList<>(items);
        if (result != null) {
            for (UserBoard item : result) {
                // Searching removed rather than items means a repeated id in result matches only
                // one old entry, and its second copy counts as inserted.
                UserBoard old = find(removed, item);
                if (old == null) {
                    inserted.add(item);
                } else {
                    removed.remove(old);
                    // The new object is reported, and every id still present counts as changed
                    // even if nothing in it differs.
                    changed.add(item);
                }
            }
        }
        // A null result empties the list and reports every old item as removed.
        items.clear();
        if (result != null) {
            items.addAll(result);
        }
        if (listener == null) {
            return;
        }
        if (!inserted.isEmpty()) {
            listener.onItemsInserted(inserted);
        }
        if (!removed.isEmpty()) {
            listener.onItemsRemoved(removed);
        }
        if (!changed.isEmpty()) {
            listener.onItemsChanged(changed);
        }
    }

    private static UserBoard find(List<UserBoard> list, UserBoard item) {
        for (UserBoard b : list) {
            if (TextUtils.equals(b.getId(), item.getId())) {
                return b;
            }
        }
        return null;
    }
}
