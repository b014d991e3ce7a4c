package app.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.meet3.ChannelRetrieverImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.Binder2;
import app.ui.listener.ListListener;

/**
 * Keeps the org's service-request items subscribed through ChannelRetrieverImpl. Each push
 * re-fetches the whole list; it is compared with the kept one by item id, and the listener hears
 * which items were inserted, removed or are still there (changed).
 */
public class ItemSubscription {

    private final ChannelRetrieverImpl retriever = new ChannelRetrieverImpl();
    private final List<Binder2> items = new ArrayList<>();
    private ListListener<Binder2> listener;

    public void subscribe(ListListener<Binder2> listener) {
        this.listener = listener;
        retriever.subscribe(MyProfileInteractorImpl.getInstance().getTitle(), new ResultListener<List<Binder2>>() {
            @Override
            public void onSuccess(List<Binder2> result) {
                onItemsLoaded(result);
            }

            @Override
            public void onError2(int code, String message) {
            }
        });
    }

    public void unsubscribe() {
        listener = null;
        retriever.unsubscribe();
    }

    /** A copy of the items kept from the last fetch. */
    public List<Binder2> getItems() {
        return new ArrayList<>(items);
    }

    private void onItemsLoaded(List<Binder2> result) {
        List<Binder2> inserted = new ArrayList<>();
        List<Binder2> changed = new ArrayList<>();
        List<Binder2> removed = new ArrayList<>(items);
        if (result != null) {
            for (Binder2 item : result) {
                Binder2 old = find(removed, item);
                if (old == null) {
                    inserted.add(item);
                } else {
                    removed.remove(old);
                    changed.add(item);
                }
            }
        }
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

    private static Binder2 find(List<Binder2> list, Binder2 item) {
        for (Binder2 b : list) {
            if (TextUtils.equals(b.getId(), item.getId())) {
                return b;
            }
        }
        return null;
    }
}
