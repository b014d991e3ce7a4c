/*
 * Presents pages of board items from one of three pagers, chosen by an integer source index: 0 is
 * the local pager, 1 the cache pager, and any other value (including the starting -1) the remote
 * pager. Item clicks change the index and call loadMore. loadMore and clearSelection take a page
 * straight from retrieve and take a later one through a listener. refresh asks the pager for more
 * through its own listener and guards against overlapping calls. The attached view is shared state
 * that may become null, so every callback checks it before use. bindModel opens an EventBus
 * subscription and destroy closes it.
 */
package app.overview.adapter;

import java.util.Iterator;
import java.util.List;

import app.binder.file.Lifecycle;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Element;
import app.model.Folder;
import app.model.Page;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.meetings.model.BusEvent;

final class FilesListPresenter implements PagedPresenter, Lifecycle {
    /**
     * The three pagers are fixed at construction; only sourceIndex decides which one serves a
     * request.
     */
    private final Pager cacheSource;
    private final Pager localSource;
    private final Pager remoteSource;
    private PagedView view;
    /**
     * Set while a refresh request is pending, so further refresh calls are ignored until its
     * listener reports success or error.
     */
    private boolean loading = false;
    /**
     * Stays -1 until the first item click; sourceFor maps -1 to the remote pager, so calls made
     * before any click go there.
     */
    private int sourceIndex = -1;

    FilesListPresenter(Pager remote, Pager local, Pager cache) {
        remoteSource = remote;
        localSource = local;
        cacheSource = cache;
    }

    /**
     * Only 0 and 1 count as non-remote, matching the local and cache cases in sourceFor; for
     * example, 2 or -1 returns true.
     */
    private static boolean isRemoteSource(int pos) {
        switch (pos) {
            case 0:
            case 1:
                return false;
        }
        return true;
    }

    private Pager sourceFor(int sourceIndex2) {
        switch (sourceIndex2) {
            case 0:
                return this.localSource;
            case 1:
                return this.cacheSource;
            default:
                return this.remoteSource;
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Clicking the source that is already active does nothing, so its pager is neither cleaned
        // up nor reloaded.
        if (sourceIndex == pos) {
            return;
        }
        // When leaving a source, only the local and cache pagers are cleaned up; the remote pager
        // is left as it is.
        if (!isRemoteSource(sourceIndex)) {
            // clean up current pager
            sourceFor(sourceIndex).cleanup();
        }
        sourceIndex = pos;
        // Without a view the index still changes, so the next load uses the new source.
        if (view == null) {
            return;
        }
        loadMore();
    }

    @Override
    public int getItemCount() {
        return this.sourceIndex;
    }

    @Override
    public List<Element> subscribeElements(Page page) {
        return null;
    }

    @Override
    public void loadMore() {
        // Held in a final local so the listener acts on the kind of source that was active when
        // the request started, even if the index changes before it reports.
        final boolean remote = isRemoteSource(this.sourceIndex);
        Pager.Page result = sourceFor(sourceIndex).retrieve(new ResultListener<Pager.Page>() {
            @Override
            public void onSuccess(Pager.Page page) {
                if (view == null) {
                    return;
                }
                if (!remote) {
                    view.hideProgress();
                }
                view.showPage(page.items, page.hasMore);
            }

            @Override
            public void onError2(int code, String message) {
                // Errors from the remote pager are not shown; for local and cache the error code
                // is passed to showTotal.
                if (!remote && view != null) {
                    view.hideProgress();
                    view.showTotal(code);
                }
            }
        });
        // A remote page returned by retrieve is shown at once; for the local and cache pagers a
        // progress indicator shows until onSuccess or onError2 hides it.
        if (remote) {
            view.showPage(result.items, result.hasMore);
        } else {
            view.showProgress();
        }
    }

    @Override
    public void bindModel(Void view2) {
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(PagedView view2) {
        this.view = view2;
    }

    @Override
    public void refresh() {
        if (loading) {
            return;
        }
        // Both callbacks clear the flag, so a pager that never reports would block every later
        // refresh.
        loading = true;
        sourceFor(sourceIndex).loadMore(new ResultListener<Pager.Page>() {
            @Override
            public void onSuccess(Pager.Page page) {
                loading = false;
                if (view == null) {
                    return;
                }
                view.showPage(page.items, page.hasMore);
            }

            @Override
            public void onError2(int code, String message) {
                loading = false;
                if (view == null) {
                    return;
                }
                view.showEmpty();
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent e) {
        // Only events of type 233 dismiss the progress indicator; all other events are ignored.
        if (e.getType() == 233 && view != null) {
            view.dismissProgress();
        }
    }

    @Override
    public void destroy() {
        // Only the local and cache pagers are cleaned up here; the unregister call pairs with the
        // register call in bindModel.
        localSource.cleanup();
        cacheSource.cleanup();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void clearSelection() {
        if (view == null) {
            return;
        }
        // The page returned at once is shown unfiltered at the end of this method, and the page
        // passed to onSuccess is filtered in place before it replaces that one.
        Pager.Page result = sourceFor(sourceIndex).retrieve(new ResultListener<Pager.Page>() {
            @Override
            public void onSuccess(Pager.Page page) {
                if (view == null) {
                    return;
                }
                // An iterator is used so entries can be removed from page.items during the walk;
                // entities that are not BinderItems, or that have no parent, are kept.
                Iterator<ItemSearchService.BoardItem> iter = page.items.iterator();
                while (iter.hasNext()) {
                    ItemSearchService.BoardItem item = iter.next();
                    BinderEntity entity = item.toEntity();
                    if (entity instanceof BinderItem) {
                        Folder parent = ((BinderItem) entity).getParent();
                        if (parent != null && parent.getFolderType() == 20) {
                            // drop items whose parent folder has type 20
                            iter.remove();
                        }
                    }
                }
                view.showPage(page.items, page.hasMore);
            }

            @Override
            public void onError2(int code, String message) {
            }
        });
        view.showPage(result.items, result.hasMore);
    }

    @Override
    public void detachView() {
        // Pending listeners check for null, so results that arrive after detach are dropped.
        this.view = null;
    }
}
