/*
 * Keeps a local list of regular boards, filtered to archived or non-archived ones, from an initial
 * repository load and from add, update and remove events, and reports each change to the attached
 * SectionView. Searching combines a case-insensitive title match over that local list with a paged
 * server search. Server hits that map to local boards and are not already among the local matches
 * collect in pendingBoards, and both lists reach the view through showMerged. bindModel must run
 * before attachView, which uses the repository it creates, and setEnabled before attachView.
 */
package app.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import session.ServiceLocator;

import app.model.UserBinder;

import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.GlobalSearchInteractor;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;

import app.sync.SessionManager;

import app.util4.BoardMeetUtil;

public class BoardSearchPresenter implements SettingsView, BoardApi.ItemListener {
    /**
     * Local boards that passed isRegularBoard and the archive filter; every search reads from it.
     */
    private List<UserBinder> boards = new ArrayList<>();
    /**
     * Identifies the current server search so it can be cancelled when a new one starts.
     */
    private String requestId = "";
    /**
     * Sent as the page number of the next server request.
     */
    private int offset = 0;
    /**
     * Marks a follow-up fetch of the same search, which keeps pendingBoards and the request.
     */
    private Boolean resetPending = false;

    private BoardApi repository;
    private ItemSearchService.SearchCriteria requestBuilder;

    private GlobalSearchInteractor api = new GlobalSearchInteractor();
    private List<UserBinder> pendingBoards = new ArrayList<>();
    private SectionView view;
    private boolean archivedOnly = false;

    private void handleBoards(List<UserBinder> list) {
        // A null or empty load is ignored and keeps the previous list; otherwise the list is
        // rebuilt from scratch.
        if (list == null || list.isEmpty()) return;
        boards.clear();
        for (UserBinder userBinder : list) {
            if (userBinder.isRegularBoard()) {
                if (matchesFilter(userBinder))
                    boards.add(userBinder);
            }
        }
        if (view != null)
            view.showOverdueList(boards);
    }

    @Override
    public void onItemsUpdated(List<UserBinder> set) {
        List<UserBinder> found = new ArrayList<>();
        List<UserBinder> notFound = new ArrayList<>();
        for (UserBinder userBinder : set) {
            if (userBinder.isRegularBoard()) {
                if (!boards.contains(userBinder)) {
                    if (matchesFilter(userBinder)) {
                        boards.add(userBinder);
                        found.add(userBinder);
                    }
                } else {
                    if (!matchesFilter(userBinder)) {
                        boards.remove(userBinder);
                        notFound.add(userBinder);
                    }
                }
            }
        }
        if (view != null) {
            if (!found.isEmpty()) {
                view.showRecent(found);
            } else {
                view.showDoneList(set);
            }

            if (!notFound.isEmpty()) {
                view.showPendingList(notFound);
            }
        }
    }

    @Override
    public void onItemsAdded(List<UserBinder> set) {
        List<UserBinder> found = new ArrayList<>();

        for (UserBinder userBinder : set) {
            if (userBinder.isRegularBoard()) {
                if (matchesFilter(userBinder)) {
                    found.add(userBinder);
                    boards.add(userBinder);
                }
            }
        }

        if (view != null)
            view.showRecent(found);
    }

    @Override
    public void onItemsRemoved(List<UserBinder> set) {
        for (UserBinder userBinder : set) {
            if (userBinder.isRegularBoard()) {
                boards.remove(userBinder);
            }
        }
        if (view != null)
            view.showPendingList(set);
    }

    private boolean matchesFilter(UserBinder userBinder) {
        // Exactly one side passes: archive mode keeps only archived boards, otherwise only
        // non-archived ones.
        if (archivedOnly) {
            return userBinder.isArchive();
        } else {
            return !userBinder.isArchive();
        }
    }

    private List<UserBinder> filterBoards(String criteria) {
        // Works on a copy so the local list is untouched. Matching is a lowercase substring test
        // on the built title, so an empty query keeps every board. Example: query Ops matches the
        // title DevOps Sync.
        List<UserBinder> result = new ArrayList<>(boards);
        Iterator<UserBinder> iterator = result.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            String title = BoardMeetUtil.buildMeetTitle(binder).toLowerCase();
            if (!title.contains(criteria.toLowerCase())) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Returns, in search-item order, the first local board whose board id equals each item's id;
     * items with no local board are left out. Each matched board gets the current user id set on
     * it, which changes the shared object in the local list.
     */
    private List<UserBinder> mapMemberBoards(List<ItemSearchService.BoardItem> items) {
        List<UserBinder> result = new ArrayList<>();
        if (items == null || items.isEmpty()) return result;

        List<UserBinder> filtered = new ArrayList<>(this.boards);
        for (ItemSearchService.BoardItem boardResult : items) {
            for (UserBinder userBinder : filtered) {
                if (boardResult.getBoardId().equals(userBinder.getBoardId())) {
                    UserBinder boardItem = new UserBinder();
                    boardItem.setItemId(boardResult.getUserBoardId());
                    String userId = ServiceLocator.getInstance().getUserId();
                    userBinder.setUserId(userId);

                    result.add(userBinder);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void bindModel(Void model) {
        // Must run before attachView, which loads through this repository.
        this.repository = new BinderInteractorImpl();
        this.repository.addListener(this);
    }

    @Override
    public void attachView(SectionView view) {
        // Keeps the view and starts the initial load, which ends in handleBoards or in a toast
        // with the error message.
        this.view = view;
        ResultListener<Collection<UserBinder>> loaded = new ResultListener<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> set) {
                ArrayList<UserBinder> list = new ArrayList<>(set);
                handleBoards(list);
            }

            @Override
            public void onError2(int code, String message) {
                if (view != null)
                    view.showToast(message);
            }
        };
        if (archivedOnly) {
            this.repository.listArchivedItems(true, loaded);
        } else {
            this.repository.listItems(true, loaded);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        // Clears the repository cache and drops the reference.
        if (this.repository != null) {
            this.repository.clearCache();
            this.repository = null;
        }
    }

    @Override
    public void showTitle(String query) {
        // Re-runs the local filter and removes pending boards whose board id already appears in
        // those results, so no board is listed twice.
        List<UserBinder> results = filterBoards(query);
        List<UserBinder> pending = new ArrayList<>(pendingBoards);
        Iterator<UserBinder> iterator = pending.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            for (UserBinder board : results) {
                if (binder.getBoardId().equals(board.getBoardId())) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (view != null)
            view.showMerged(results, pending);
    }

    @Override
    public void showToggle(String query, Boolean nextPage) {
        if (this.api == null) return;
        // A fresh search, neither next page nor follow-up, clears pending results, restarts at
        // offset zero, cancels the previous request and opens a new one under a random id.
        // Next-page and follow-up calls reuse the request and add to pendingBoards.
        if (!resetPending && !nextPage)
            pendingBoards.clear();
        List<UserBinder> result = filterBoards(query);
        if (!nextPage && !resetPending) {
            offset = 0;
            api.cancelSearch(requestId);
            requestId = UUID.randomUUID().toString();
            requestBuilder = new ItemSearchService.SearchCriteria(requestId)
                    .withCategory("member");
        }
        resetPending = false;
        // Covers a next-page call made before any fresh search built the criteria.
        if (requestBuilder == null) {
            requestBuilder = new ItemSearchService.SearchCriteria(requestId)
                    .withCategory("member");
        }
        requestBuilder.withKeyword(query)
                .withPageNumber(offset).withPageSize(20);
        // Archive mode points the server search at archived boards.
        if (archivedOnly) {
            requestBuilder.withDataSource("archived_boards");
        }
        api.searchItems(requestBuilder, new ResultListener<ItemSearchService.SearchResult>() {
            @Override
            public void onSuccess(ItemSearchService.SearchResult data) {
                if (data != null) {
                    // offset grows by the reported total count and becomes the page number of the
                    // next request.
                    offset += data.getTotalCount();
                    List<ItemSearchService.BoardItem> items = data.getItems();
                    if (items != null) {
                        // An item is dropped when its board is known locally but is not regular,
                        // or when it is already among the local matches. Items unknown locally
                        // stay here, but mapMemberBoards leaves them out because it only takes
                        // local boards.
                        Iterator<ItemSearchService.BoardItem> iterator = data.getItems().iterator();
                        while (iterator.hasNext()) {
                            ItemSearchService.BoardItem item = iterator.next();
                            UserBinder binder = SessionManager.getInstance().getSyncManager().getBinder(
                                    item.getBoardId());
                            if (binder != null) {
                                if (!binder.isRegularBoard()) {
                                    iterator.remove();
                                } else {
                                    if (result != null) {
                                        for (UserBinder board : result) {
                                            if (item.getBoardId().equals(board.getBoardId())) {
                                                iterator.remove();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    pendingBoards.addAll(mapMemberBoards(items));
                    // Keep fetching further pages until a full page of extra boards is collected
                    // or the server returns nothing more.
                    if ((pendingBoards.isEmpty() || pendingBoards.size() < 20
                            || items.isEmpty()) && data.getTotalCount() > 0) {
                        // Example: 5 pending boards with a total count of 20 fetches again as a
                        // follow-up. 20 or more pending boards with a non-empty page, or a total
                        // count of zero, ends the loop and shows the merge.
                        resetPending = true;
                        showToggle(query, nextPage);
                    } else {
                        if (view != null)
                            view.showMerged(result, pendingBoards);
                    }
                }
            }

            @Override
            public void onError2(int code, String message) {
                // A failed search makes the view retry after its one-second delay.
                if (view != null)
                    view.showNoResults();
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only stored here; it takes effect at the next attachView, search or repository event.
        this.archivedOnly = enabled;
    }
}
