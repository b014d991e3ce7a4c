/*
 * Runs paged item searches for a GlobalSearchView and loads a single task once the client reports
 * an online change. bindModel must run first to create searchService. searchFiles then builds or
 * extends currentRequest, tracking sessionId and offset across pages. Its result listener shows
 * results, appends them, or reports errors on the view while it is attached.
 */
package ui.filter;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.GlobalSearchInteractor;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;
import app.model.BinderTransaction;
import app.model.GroupMembership;
import app.model.Task;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

/***
 * Implementation of {@link SearchPresenter}
 */
public class SearchPresenterImpl implements SearchPresenter {
    private static final String TAG = "i";
    private GlobalSearchView view;
    private ItemSearchService searchService;
    private int offset = 0;
    private String sessionId;
    ItemSearchService.SearchCriteria currentRequest;

    @Override
    public void loadInitialData(BinderTransaction transaction) {
        // Every listener callback except onOnlineChanged is empty, so the task page is fetched
        // only after an online-status change, in addition to the fetchDetails request below.
        final ApiClient client = new BinderActionsFactory();
        client.setEventListener(new ApiClient.EventListener2() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onLogin() {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onItemsLoaded(List<GroupMembership> items) {

            }

            @Override
            public void onItemChanged(ApiClient.ItemRecord item) {

            }

            @Override
            public void onItemsUpdated(List<GroupMembership> items) {

            }

            @Override
            public void onItemsRemoved(List<GroupMembership> items) {
            }

            @Override
            public void onErrorCode(int i, String s) {

            }

            @Override
            public void onOnlineChanged(boolean bool) {
                client.fetchPage(transaction, new ResultListener<Task>() {
                    @Override
                    public void onSuccess(Task task) {
                        // The view may have been detached by the time the fetch returns.
                        if (task != null && view != null)
                            view.showTask(task);
                    }

                    @Override
                    public void onError2(int i, String s) {

                    }
                });
            }

            @Override
            public void onProgress(GroupMembership item, long progress) {

            }

            @Override
            public void onStatus(int i) {

            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onSyncFinished() {

            }


            @Override
            public void onWarning(int i, String s) {

            }

            @Override
            public void onReset() {

            }

            @Override
            public void onFailure(int i, String s) {

            }
        });
        client.fetchDetails(transaction.getObjectId(), null);
    }

    @Override
    public void searchFiles(final String keyword, String category, List<String> binderIds, List<String> userIds,
                            ItemSearchService.DateRange dateRange, final boolean nextPage) {

        // A first-page search resets offset, cancels the previous session, and starts fresh
        // criteria under a new random session id, showing progress.
        if (!nextPage) {
            offset = 0;
            searchService.cancelSearch(sessionId);
            sessionId = UUID.randomUUID().toString();
            currentRequest = new ItemSearchService.SearchCriteria(sessionId).withCategory(category);
            if (view != null) {
                view.showProgress();
            }
        }

        // Covers a next-page call made before any first-page search has created criteria.
        if (currentRequest == null) {
            currentRequest = new ItemSearchService.SearchCriteria(sessionId).withCategory(category);
        }

        // The same criteria object is reused across pages. First pages request 60 items and later
        // pages request 40.
        currentRequest.withKeyword(keyword).withPageNumber(offset);
        currentRequest.withPageSize(nextPage ? 40 : 60);
        // Ids are joined with a trailing comma, e.g. ["b1", "b2"] becomes "b1,b2,"; ids is cleared
        // again before the creator filter is built.
        String ids = "";
        if (binderIds != null && binderIds.size() > 0) {
            for (String id : binderIds) {
                ids += (id + ",");
            }
            currentRequest.addFilter("board_id", ids);
        }

        if (userIds != null && userIds.size() > 0) {
            ids = "";
            for (String id : userIds) {
                ids += (id + ",");
            }
            currentRequest.addFilter("creator", ids);
        }

        if (dateRange != null) {
            currentRequest.withDateRange(dateRange);
        }

        searchService.searchItems(currentRequest, new ResultListener<ItemSearchService.SearchResult>() {

            @Override
            public void onSuccess(ItemSearchService.SearchResult result) {
                if (view != null) {
                    view.hideProgress();
                }
                // Progress is hidden even when the result is null.
                if (result == null) {
                    return;
                }
                if (view != null) {
                    offset += (result.getItems().size() == 0 ? result.getItems().size() : result.getTotalCount());
                    // A first page replaces the shown results; later pages are appended.
                    if (!nextPage) {
                        view.showKeyword(keyword);
                        view.showResults(result.getItems());
                    } else {
                        view.showKeyword(keyword);
                        view.appendResults(result.getItems());
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // On a later page an error only hides progress; the load error is shown only for a
                // first page.
                if (view != null) {
                    view.hideProgress();
                    if (!nextPage) {
                        view.showLoadError();
                    }
                }
                Log.e(TAG, "errorCode==" + errorCode + ",message=" + message);
            }
        });
    }

    @Override
    public void destroy() {
        if (searchService != null) {
            searchService.cleanup();
        }
    }

    /**
     * Must be called before searchFiles, which uses searchService without a null check.
     */
    @Override
    public void bindModel(Void args) {
        searchService = new GlobalSearchInteractor();
    }

    @Override
    public void attachView(GlobalSearchView v) {
        this.view = v;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

}
