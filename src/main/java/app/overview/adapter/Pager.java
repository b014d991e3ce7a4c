/*
 * Caches a growing list of search results and loads it through the search service in pages of 50.
 * retrieve returns the cached items at once and starts a refresh, which refetches from index zero
 * until the previously loaded range is covered; loadMore fetches the page after the cached range.
 * A request made while the other kind of fetch runs is marked pending and started when that fetch
 * ends, and requests of the same kind share the running fetch by queueing their callbacks. cleanup
 * clears the flags and the cache, so replies still in flight hit the abort checks.
 */
package app.overview.adapter;

import android.text.TextUtils;

import app.meet3.ItemSearchService;
import app.meet3.ResultListener;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Pager {
    interface PageSource {
        ItemSearchService.AggregatedCriteria criteria();
    }

    public static final class Page {
        public final List<ItemSearchService.BoardItem> items;
        public final boolean hasMore;

        Page(List<ItemSearchService.BoardItem> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }

    /**
     * Paging progress: start is the index where the next page begins, and items holds everything
     * loaded from index zero up to it.
     */
    private static class PageState {
        int start;
        boolean hasMore;
        final ArrayList<ItemSearchService.BoardItem> items;

        PageState() {
            start = 0;
            hasMore = false;
            items = new ArrayList<>();
        }

        void reset() {
            start = 0;
            hasMore = false;
            items.clear();
        }
    }

    /**
     * Pending flags record a request that arrived during the other kind of fetch. The in-progress
     * flags block duplicate fetches and let replies detect an abort.
     */
    private boolean refreshPending = false;
    private boolean loadMorePending = false;

    private boolean refreshing = false;
    private boolean loadingMore = false;

    private final ItemSearchService repository;
    private final ItemFilter listener;

    private final PageSource source;
    /**
     * fetchNextPage reuses these criteria, and each refresh replaces them with a fresh copy from
     * source that has a page size of 50.
     */
    private ItemSearchService.AggregatedCriteria binder;

    private final PageState state = new PageState();

    private final ArrayList<ResultListener<Page>> loadMoreCallbacks = new ArrayList<>();
    private final ArrayList<ResultListener<Page>> refreshCallbacks = new ArrayList<>();

    private final String tag;

    Pager(ItemSearchService repository, PageSource source, ItemFilter listener, String tag) {
        this.repository = repository;

        this.source = source;
        this.listener = listener;
        this.binder = source.criteria();

        this.tag = TextUtils.isEmpty(tag) ? Pager.class.getSimpleName() : tag;
    }

    private void notifyFailure(ArrayList<ResultListener<Page>> callbacks, int errorCode, String errorMsg) {
        // Copying and clearing before notifying means a callback that starts a new request queues
        // into an empty list, and the loop never iterates a list that is being changed.
        List<ResultListener<Page>> copy = new ArrayList<>(callbacks);
        callbacks.clear();

        for (ResultListener<Page> cb : copy) {
            cb.onError2(errorCode, errorMsg);
        }
    }

    private void notifySuccess(ArrayList<ResultListener<Page>> callbacks, List<ItemSearchService.BoardItem> items, boolean hasMore) {
        List<ResultListener<Page>> copy = new ArrayList<>(callbacks);
        callbacks.clear();

        for (ResultListener<Page> cb : copy) {
            // Each callback gets its own copy of the items, so none of them can alter the cache or
            // another callback's page.
            cb.onSuccess(new Page(new ArrayList<>(items), hasMore));
        }
    }

    private void fetchNextPage() {
        loadingMore = true;
        loadMorePending = false;

        binder.setStartIndex(state.start);
        Log.d(tag, "loadMore, start={}, count={}...", state.start, 50);
        repository.searchAggregated(binder, new ResultListener<>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (!loadingMore) {
                    Log.d(tag, "loadMore aborted!");
                    return;
                }
                Log.d(tag, "loadMore failed: code={}, msg={}", errorCode, errorMsg);
                loadingMore = false;
                notifyFailure(loadMoreCallbacks, errorCode, errorMsg);

                if (refreshPending) {
                    refreshFirstPage();
                }
            }

            @Override
            public void onSuccess(ItemSearchService.SearchResult data) {
                if (!loadingMore) {
                    Log.d(tag, "loadMore aborted!");
                    return;
                }

                // The returned count advances the start index, and a count of 50 or more means
                // more may remain. For example, with start at 100, a reply of 30 moves start to
                // 130 and sets hasMore to false.
                state.start += data.getTotalCount();
                state.items.addAll(data.getItems());
                state.hasMore = (data.getTotalCount() >= 50);

                Log.d(tag, "loadMore completed, totalCount={}, hasMore={}", state.items.size(), state.hasMore);
                loadingMore = false;
                notifySuccess(loadMoreCallbacks, state.items, state.hasMore);

                if (refreshPending) {
                    refreshFirstPage();
                }
            }
        });
    }

    private void refreshFirstPage() {
        refreshing = true;
        refreshPending = false;

        // Refreshed pages collect in a separate state, so the cache stays as it was until the
        // refresh completes and stays unchanged if the refresh fails.
        PageState pending = new PageState();

        binder = source.criteria()
                .setStartIndex(pending.start)
                .setPageSize(50);

        ResultListener<ItemSearchService.SearchResult> callback = new ResultListener<>() {
            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (!refreshing) {
                    Log.d(tag, "refresh aborted!");
                    return;
                }
                Log.d(tag, "refresh failed: code={}, msg={}", errorCode, errorMsg);
                refreshing = false;
                notifyFailure(refreshCallbacks, errorCode, errorMsg);

                if (loadMorePending) {
                    fetchNextPage();
                }
            }

            @Override
            public void onSuccess(ItemSearchService.SearchResult data) {
                if (!refreshing) {
                    Log.d(tag, "refresh aborted!");
                    return;
                }

                pending.start += data.getTotalCount();
                pending.items.addAll(data.getItems());
                pending.hasMore = (data.getTotalCount() >= 50);

                // Keep fetching until the range loaded so far is covered again
                if (pending.hasMore && (pending.start < state.start)) {
                    // For example, with 120 items cached, replies of 50, 50 and 20 move the
                    // pending start to 50, 100 and 120, so three requests go out before the
                    // commit. The callback passes itself in for each further page.
                    binder.setStartIndex(pending.start);

                    Log.d(tag, "refresh, start={}, count={}...", pending.start, 50);
                    repository.searchAggregated(binder, this);
                } else {
                    state.start = pending.start;
                    state.hasMore = pending.hasMore;

                    state.items.clear();
                    state.items.addAll(pending.items);

                    Log.d(tag, "refresh completed, totalCount={}, hasMore={}", state.items.size(), state.hasMore);
                    refreshing = false;
                    notifySuccess(refreshCallbacks, state.items, state.hasMore);

                    // The filter is attached only after a successful refresh, and cleanup detaches
                    // it.
                    if (listener != null) {
                        listener.attach();
                    }

                    if (loadMorePending) {
                        fetchNextPage();
                    }
                }
            }
        };

        Log.d(tag, "refresh, start={}, count={}...", pending.start, 50);
        repository.searchAggregated(binder, callback);
    }

    public void cleanup() {
        Log.d(tag, "cleanup...");

        loadMorePending = false;
        refreshPending = false;

        loadingMore = false;
        refreshing = false;

        loadMoreCallbacks.clear();
        refreshCallbacks.clear();

        state.reset();

        // The criteria start is reset here as well, but it is the cleared flags that make replies
        // still in flight be dropped.
        binder.setStartIndex(0);

        if (listener != null) {
            listener.detach();
        }
    }

    public void loadMore(ResultListener<Page> callback) {
        if (callback != null) {
            loadMoreCallbacks.add(callback);
        }

        // A second loadMore during a running load only queues its callback. During a refresh, the
        // load is started after the refresh ends, whether it succeeds or fails.
        if (loadingMore) {
            Log.d(tag, "loadMore, already in-progress, wait for results");
        } else if (refreshing) {
            Log.d(tag, "loadMore, refresh in-progress, mark pending");

            loadMorePending = true;
        } else {
            fetchNextPage();
        }
    }

    public Page retrieve(ResultListener<Page> callback) {
        // The returned page is filtered through listener, whereas the pages later sent to
        // callbacks carry the unfiltered cache.
        List<ItemSearchService.BoardItem> paged = new ArrayList<>(state.items);
        if (listener != null) {
            paged = listener.filter(paged);
        }

        Page p = new Page(paged, state.hasMore);

        Log.d(tag, "retrieve: cache count={}, hasMore={}", state.items.size(), state.hasMore);
        if (callback != null) {
            refreshCallbacks.add(callback);
        }

        // The scheduling mirrors loadMore with the roles swapped: a running refresh is shared, and
        // a running load defers the refresh until that load ends.
        if (refreshing) {
            Log.d(tag, "retrieve, already in-progress, wait for results");
        } else if (loadingMore) {
            Log.d(tag, "retrieve, loadMore in-progress, mark pending");

            refreshPending = true;
        } else {
            refreshFirstPage();
        }

        return p;
    }
}
