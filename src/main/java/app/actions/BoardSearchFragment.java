/*
 * Shows a searchable list of boards. At first the list holds the presenter's local boards, and
 * typing in the toolbar search view swaps in a result adapter filled from the presenter's merged
 * local and server matches. Query changes are debounced through a main-thread Handler, which also
 * retries a search after a server error. Which adapter the ConcatAdapter holds decides whether
 * presenter callbacks update the plain list or re-run the local filter. The presenter is bound in
 * onCreate and gets its archive flag before attachView in onViewCreated, since attaching starts
 * the initial load.
 */
package app.actions;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.CreateChatActivity;

import java.util.List;

import app.ui.base.PresenterFragment;

import app.model.UserBinder;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.sync.SessionManager;

import ids.DialogIds;

public class BoardSearchFragment extends PresenterFragment<SettingsView> implements SectionView {
    public static final String TAG = BoardSearchFragment.class.getSimpleName();

    private RecyclerView boardList;
    private ChatListAdapter boardAdapter;
    private BinderListAdapter resultAdapter;
    private ConcatAdapter concatAdapter;
    private SearchView searchView;
    private ConstraintLayout emptyView;
    private ConstraintLayout loadingView;
    private MenuItem createItem;

    /**
     * Any message, whatever its content, runs a first-page search with the query typed at that
     * moment; the query listener clears queued messages first, so rapid typing leads to one search
     * 500 ms after the last change.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (searchView != null) {
                final String query = searchView.getQuery().toString();
                performSearch(query, false);
            }
        }
    };

    /**
     * Without fragment arguments the flag is false, so the screen searches regular boards and may
     * offer chat creation.
     */
    private boolean isArchivedModel() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    /**
     * An empty query restores the local board list and returns without asking the presenter.
     * Otherwise a first page hides the list behind the loading view, while a next page keeps the
     * current results visible. nextPage is unboxed, so it must not be null.
     */
    private void performSearch(String query, Boolean nextPage) {
        resultAdapter.setFilterText(query);
        if (TextUtils.isEmpty(query)) {
            concatAdapter.removeAdapter(resultAdapter);
            concatAdapter.addAdapter(boardAdapter);

            boardList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            return;
        } else if (nextPage) {
            boardList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            boardList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        presenter.showToggle(query, nextPage);
    }

    /**
     * While search results are on screen, a repository change re-runs the local filter for the
     * current query instead of touching the plain list.
     */
    @Override
    public void showRecent(List<UserBinder> board) {
        if (concatAdapter.getAdapters().contains(resultAdapter)) {
            presenter.showTitle(searchView.getQuery().toString());
        } else {
            if (boardAdapter != null) {
                boardAdapter.addBinders(board);
                boardAdapter.sortBinders();
                boardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same switch as showRecent, but the plain list is only re-sorted and redrawn; the passed list
     * is not added.
     */
    @Override
    public void showDoneList(List<UserBinder> board) {
        if (concatAdapter.getAdapters().contains(resultAdapter)) {
            presenter.showTitle(searchView.getQuery().toString());
        } else {
            if (boardAdapter != null) {
                boardAdapter.sortBinders();
                boardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the given boards from the plain list, and closes the hosting activity once that list
     * is empty.
     */
    @Override
    public void showPendingList(List<UserBinder> board) {
        if (concatAdapter.getAdapters().contains(resultAdapter)) {
            presenter.showTitle(searchView.getQuery().toString());
        } else {
            if (boardAdapter != null) {
                boardAdapter.removeBinders(board);
                boardAdapter.sortBinders();
                boardAdapter.notifyDataSetChanged();
                if (boardAdapter.isEmpty()) {
                    // Close the screen once no board is left in the list.
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Called on a server error: one second later the handler re-runs a first-page search with
     * whatever query is typed then.
     */
    @Override
    public void showNoResults() {
        if (searchView != null) {
            searchHandler.sendMessageDelayed(new Message(), 1000);
        }
    }

    /**
     * A late result is dropped when the query has been cleared meanwhile, so it cannot replace the
     * restored local list.
     */
    @Override
    public void showMerged(List<UserBinder> result, List<UserBinder> pending) {
        if (searchView != null && TextUtils.isEmpty(searchView.getQuery())) return;
        // Both lists null or empty shows the empty view; otherwise the result adapter replaces the
        // plain list and its loading-more state is cleared.
        if ((result == null || result.isEmpty())
                && (pending == null || pending.isEmpty())) {
            boardList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            boardList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            concatAdapter.removeAdapter(boardAdapter);
            concatAdapter.addAdapter(resultAdapter);
            resultAdapter.setLoadingMore(false);
            resultAdapter.setBinders(result, pending);
        }
    }

    /**
     * Receives the initial local load; an empty load hides the list rather than showing the empty
     * view.
     */
    @Override
    public void showOverdueList(List<UserBinder> board) {
        if (board == null || board.isEmpty()) {
            boardList.setVisibility(View.GONE);
        } else {
            this.boardAdapter.setBinders(board);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding creates the presenter's repository and registers it as listener; the view is
        // attached only later, in onViewCreated.
        presenter = new BoardSearchPresenter();
        presenter.bindModel(null);

        boardAdapter = new ChatListAdapter(this.getActivity());
        boardAdapter.setShowHeader(true);

        resultAdapter = new BinderListAdapter(this.requireActivity());
        // The plain list is shown first; searching swaps adapters inside this ConcatAdapter.
        concatAdapter = new ConcatAdapter(boardAdapter);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.menu_board_search, menu);

        createItem = menu.findItem(IdRes.menu_create_chat);
        // Create chat is offered only when the message manager allows it and the screen is not in
        // archive mode.
        createItem.setVisible(SessionManager.getInstance().getMessageManager().canCreateChat() && !isArchivedModel());

        MenuItem item = menu.findItem(IdRes.menu_search);
        searchView = (SearchView) item.getActionView();
        // The search field's own background is removed when that child view exists.
        View view = searchView.findViewById(DialogIds.search_field);
        if (view != null) view.setBackground(null);
        searchView.setQueryHint(getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke cancels the queued search and schedules a new one 500 ms later.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.sendMessageDelayed(new Message(), 500);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(final String s) {
                // Submit skips the delay and cancels any queued search, so the same query is not
                // sent twice.
                searchHandler.removeCallbacksAndMessages(null);
                performSearch(searchView.getQuery().toString(), false);
                return false;
            }
        });
        // Expanding search hides create chat; collapsing invalidates the menu so
        // onCreateOptionsMenu runs again and restores its visibility.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (createItem != null) {
                    createItem.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                requireActivity().invalidateOptionsMenu();
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued searches so none fires after the fragment is destroyed.
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Up closes the activity, and create chat starts the chat creation screen with a null
        // argument; both still fall through to the super call.
        if (id == android.R.id.home) {
            getActivity().finish();
        } else if (id == IdRes.menu_create_chat) {
            startActivity(CreateChatActivity.createIntent(getContext(), null));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_board_search, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);

        AppCompatActivity appActivity = (AppCompatActivity) getActivity();
        if (appActivity != null) {
            appActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the search view, is only requested when an action
                // bar was set up.
                setHasOptionsMenu(true);
            }
        }

        boardList = (RecyclerView) view.findViewById(IdRes.board_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        boardList.setLayoutManager(layoutManager);
        boardList.setAdapter(concatAdapter);
        boardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView != null) {
                    searchView.clearFocus();
                }

                // Paging applies only to search results; while the plain list is shown the
                // listener stops here.
                if (concatAdapter.getAdapters().contains(boardAdapter)) return;

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops with the last row visible, the next page is requested
                    // and the result adapter shows its loading-more state. Example: with 25 rows,
                    // reaching position 24 triggers it.
                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                        performSearch(searchView.getQuery().toString(), true);
                        resultAdapter.setLoadingMore(true);
                    }
                }
            }
        });

        emptyView = (ConstraintLayout) view.findViewById(IdRes.empty_view);
        loadingView = (ConstraintLayout) view.findViewById(IdRes.loading_view);

        if (presenter != null) {
            // The archive flag must be set before attachView, because attaching picks the archived
            // or the regular load.
            presenter.setEnabled(isArchivedModel());

            presenter.attachView(this);
        }
    }
}
