/*
 * Shows the user's mentions in a RecyclerView and mirrors three view-model results into the UI:
 * the paged list load, removal of one row, and removal of all rows. onViewCreated builds the
 * toolbar, adapter, dividers, context menu, endless scroll and options menu, and obtains the view
 * model last. onStart then attaches the observers, fetches the first page and saves the last
 * timestamp, and onStop detaches them again. The adapter's contents decide, through
 * updateEmptyState, both the empty view's visibility and whether the dismiss-all button is
 * enabled. Tapping a row opens its chat and finishes the hosting activity.
 */
package app.mention;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;

import com.google.android.material.divider.MaterialDividerItemDecoration;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.kit.ApplicationDelegate;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.MepError;
import app.res.StringRes;
import app.resource.LoadResult;
import theme.ThemeUtils;
import analytics.EventTrackManager;
import app.ui.base.BaseViewFragment;
import app.ui.listener.ResultCallback;
import app.util4.AppViewModelFactory;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import app.util5.EndlessScrollListener;

public class MentionsListFragment extends BaseViewFragment {

    /**
     * Toggled only by itemsObserver; the single-removal and remove-all observers use showProgress
     * and hideProgress instead.
     */
    private ProgressBar loadingView;

    private MentionListAdapter adapter;
    /**
     * Null until onCreateMenu runs, which can happen after observers have already fired;
     * setDismissAllEnabled guards for that.
     */
    private Button dismissAllButton;
    private View emptyView;

    /**
     * Assigned at the end of onViewCreated; onStart and every listener built earlier in
     * onViewCreated rely on it being set by the time they run.
     */
    private MentionsViewModel viewModel;

    /**
     * Handles the paged list: REQUESTING shows the spinner, COMPLETED and FAILED settle the first
     * page and the empty state, and LOAD_MORE_COMPLETED appends a further page.
     */
    private final Observer<LoadResult<List<BinderFeedWrapper>>> itemsObserver = new Observer<LoadResult<List<BinderFeedWrapper>>>() {
        @Override
        public void onChanged(LoadResult<List<BinderFeedWrapper>> listLoadResult) {
            if (listLoadResult != null) {
                LoadResult.LoadState state = listLoadResult.getState();
                if (state == LoadResult.LoadState.REQUESTING) {
                    loadingView.setVisibility(View.VISIBLE);
                } else if (state == LoadResult.LoadState.FAILED || state == LoadResult.LoadState.COMPLETED) {
                    List<BinderFeedWrapper> items = listLoadResult.getData();
                    // A completed load replaces the rows, and a null result (an empty page) clears
                    // them; a failed one leaves them untouched. The empty state is still recomputed
                    // from whatever the adapter holds.
                    if (state == LoadResult.LoadState.COMPLETED || (items != null && items.size() > 0)) {
                        // The hasMore flag is read from the view model at this moment, not from
                        // the result. For example, a COMPLETED result with null data passes an
                        // empty list, which leaves the adapter empty, and updateEmptyState then
                        // shows the empty view.
                        adapter.setItems(items != null ? items : Collections.<BinderFeedWrapper>emptyList(),
                                viewModel.getHasMore().get());
                        adapter.notifyDataSetChanged();
                    }
                    loadingView.setVisibility(View.GONE);
                    updateEmptyState();
                } else if (state == LoadResult.LoadState.LOAD_MORE_COMPLETED) {
                    List<BinderFeedWrapper> items = listLoadResult.getData();
                    // The page goes after the existing rows. The spinner and the empty state are
                    // left as they were, so if a REQUESTING state came before this page,
                    // loadingView stays visible until a later COMPLETED or FAILED.
                    adapter.appendItems(items, viewModel.getHasMore().get());
                }
            }
        }
    };

    /**
     * Handles removal of a single row. On COMPLETED, the result's data is the wrapper to drop from
     * the adapter, after which the empty state is recomputed.
     */
    private final Observer<LoadResult<BinderFeedWrapper>> itemObserver = new Observer<LoadResult<BinderFeedWrapper>>() {
        @Override
        public void onChanged(LoadResult<BinderFeedWrapper> bfw) {
            if (bfw != null) {
                LoadResult.LoadState state = bfw.getState();
                if (state == LoadResult.LoadState.REQUESTING) {
                    MentionsListFragment.this.showProgress();
                } else if (state == LoadResult.LoadState.COMPLETED) {
                    MentionsListFragment.this.hideProgress();
                    adapter.removeItem(bfw.getData());
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else if (state == LoadResult.LoadState.FAILED) {
                    MentionsListFragment.this.hideProgress();
                    // Error code 3000 gets the plain error dialog, and every other failure code
                    // gets the retry dialog; both are shown with a null second argument.
                    if (bfw.getErrorCode() == 3000) {
                        AndroidUtils.showErrorDialog(MentionsListFragment.this.getContext(), null);
                    } else {
                        AndroidUtils.showRetryDialog(MentionsListFragment.this.getContext(), null);
                    }
                }
            }
        }
    };

    /**
     * Handles remove-all. REQUESTING disables dismiss-all so the button cannot be tapped again
     * while the request runs. On COMPLETED the adapter is cleared, so updateEmptyState keeps the
     * button disabled. On FAILED the rows are still there, so the button is enabled again.
     */
    private final Observer<LoadResult<Boolean>> statusObserver = new Observer<LoadResult<Boolean>>() {
        @Override
        public void onChanged(LoadResult<Boolean> booleanLoadResult) {
            if (booleanLoadResult != null) {
                LoadResult.LoadState state = booleanLoadResult.getState();
                if (state == LoadResult.LoadState.REQUESTING) {
                    MentionsListFragment.this.showProgress();
                    setDismissAllEnabled(false);
                } else if (state == LoadResult.LoadState.COMPLETED) {
                    MentionsListFragment.this.hideProgress();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else if (state == LoadResult.LoadState.FAILED) {
                    MentionsListFragment.this.hideProgress();
                    setDismissAllEnabled(true);
                    if (booleanLoadResult.getErrorCode() == 3000) {
                        AndroidUtils.showErrorDialog(MentionsListFragment.this.getContext(), null);
                    } else {
                        AndroidUtils.showRetryDialog(MentionsListFragment.this.getContext(), null);
                    }
                }
            }
        }
    };

    /**
     * The given context builds the dialog, while the positive button's colour comes from
     * requireContext, using theme colour ColorRes.b with 0 as the fallback. Only the positive
     * button starts the removal, through onDismissAllConfirmed; the negative button just closes
     * the dialog.
     */
    private void showDismissAllDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(StringRes.w6)
                .setMessage(StringRes.qp)
                .setPositiveButton(AndroidUtils.colorText(getString(StringRes.v6), ThemeUtils.getColorOrDefault(requireContext(), ColorRes.b, 0)),
                        (dialog, which) -> MentionsListFragment.this.onDismissAllConfirmed(dialog, which))
                .setNegativeButton(StringRes.B3, null);
        builder.show();
    }

    /**
     * Built from the activity handed in by the pending-action queue rather than from this
     * fragment, whose activity has already been finished when this runs.
     */
    private void showNotFoundDialog(Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(ApplicationDelegate.getStringResource(StringRes.ii))
                .setMessage(ApplicationDelegate.getStringResource(StringRes.tp))
                .setNegativeButton(StringRes.u6, null)
                .show();
    }

    private void setDismissAllEnabled(boolean enabled) {
        if (dismissAllButton != null) {
            dismissAllButton.setEnabled(enabled);
        }
    }

    /**
     * For example, an adapter holding 0 items shows emptyView and disables dismiss-all, while 3
     * items hide emptyView and enable it. Before onViewCreated has created the adapter, this does
     * nothing.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            boolean hasData = !adapter.getItems().isEmpty();
            if (emptyView != null) {
                emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
            }
            setDismissAllEnabled(hasData);
        }
    }

    /**
     * Item id 1 is the only id added in onCreateContextMenu. If the menu info is null, the case
     * breaks out and the item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (id) {
            case 1:
                if (info != null) {
                    BinderFeedWrapper feed = adapter.getItem(info.position);
                    // The outcome arrives asynchronously through itemObserver, which removes the
                    // row only once the request has COMPLETED.
                    viewModel.removeMention3(feed);
                    EventTrackManager.getInstance().trackClick("mention_list",
                            "dismiss_item");
                    return true;
                }
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The list observer is attached before the fetch, so the states emitted by
     * fetchMentionsList2(false) reach itemsObserver; the scroll listener passes true instead for
     * further pages. Because this runs on every start, returning to the screen reloads the first
     * page.
     */
    @Override
    public void onStart() {
        super.onStart();

        viewModel.getMentionsResult().observe(this, itemsObserver);
        viewModel.fetchMentionsList2(false);
        viewModel.saveLastTimestamp();

        viewModel.getRemoveMentionResult().observe(this, itemObserver);
        viewModel.getRemoveAllResult().observe(this, statusObserver);
    }

    /**
     * Each observer is detached here, so no results are delivered to the UI between stop and the
     * next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        viewModel.getMentionsResult().removeObserver(itemsObserver);
        viewModel.getRemoveMentionResult().removeObserver(itemObserver);
        viewModel.getRemoveAllResult().removeObserver(statusObserver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(IdRes.Gx);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity mxActivity = (AppCompatActivity) activity;
            mxActivity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = mxActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Up navigation is routed through the activity's back handling when the fragment is still
        // attached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MentionsListFragment.this.getActivity() != null) {
                    MentionsListFragment.this.getActivity().onBackPressed();
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(IdRes.fs);

        adapter = new MentionListAdapter(new MentionListAdapter.OnMentionClickListener() {
            @Override
            public void onMentionClick(BinderFeedWrapper feedWrapper) {
                // On success the hosting activity finishes, so the mention list closes once the
                // chat is opened.
                MepClientInternal.openChatWithWarning(feedWrapper.getText(), feedWrapper.getTimestamp(), true,
                        new ResultCallback<Void>() {
                            @Override
                            public void onCompleted(Void unused) {
                                if (MentionsListFragment.this.getActivity() != null) {
                                    MentionsListFragment.this.getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                // Only the not-found error is handled; any other error leaves this
                                // screen as it is. The dialog is queued as a PendingAction so it
                                // can be shown on an Activity supplied later, after this activity
                                // has finished.
                                if (code == MepError.MEPObjectNotFoundError.getCode()) {
                                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                                        @Override
                                        public void run(Activity activity) {
                                            showNotFoundDialog(activity);
                                        }
                                    });
                                    if (MentionsListFragment.this.getActivity() != null) {
                                        MentionsListFragment.this.getActivity().finish();
                                    }
                                }
                            }
                        });
                EventTrackManager.getInstance().trackClick("mention_list",
                        "mention_item");
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        MaterialDividerItemDecoration dividerItemDecoration = new MaterialDividerItemDecoration(requireContext(), RecyclerView.VERTICAL);
        // The divider is inset 24dp from the start edge and is half a dp thick.
        dividerItemDecoration.setDividerInsetStart(UiUtils.dpToPx(getContext(), 24));
        dividerItemDecoration.setDividerThickness(UiUtils.dpToPx(getContext(), .5f));
        dividerItemDecoration.setDividerColor(ThemeUtils.getColor(recyclerView, ColorRes.r));

        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Id 1 is the value onContextItemSelected switches on, and the title reuses
                // StringRes.u6, the same string as the not-found dialog's button.
                menu.add(Menu.NONE, 1, Menu.NONE, StringRes.u6);
            }
        });

        // Reaching the last row asks for the next page, but never while the list result is
        // REQUESTING, so a scroll during a load does not start a duplicate request.
        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onSlideToLastPosition() {
                Log.v("MentionsListFragment", "onSlideToLastPosition()");
                LoadResult<List<BinderFeedWrapper>> rl = viewModel.getMentionsResult().getValue();
                LoadResult.LoadState ls = rl.getState();

                if (ls != LoadResult.LoadState.REQUESTING) {
                    if (viewModel != null) {
                        viewModel.fetchMentionsList2(true);
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);

        loadingView = view.findViewById(IdRes.Vq);
        emptyView = view.findViewById(IdRes.Cc);

        // Tied to the view's lifecycle and shown from RESUMED. Each time the menu is created, the
        // dismiss-all button is fetched again from the action view and its enabled state is
        // recomputed from the adapter, because the observers may have run before the menu existed.
        requireActivity().addMenuProvider(new MenuProvider() {

            private void onDismissAllClicked(View v) {
                EventTrackManager.getInstance().trackClick("mention_list",
                        "dismiss_all");
                showDismissAllDialog(getContext());
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(MenuRes.X, menu);
                MenuItem dismissAllItem = menu.findItem(IdRes.fm);
                View dismissAllView = dismissAllItem.getActionView();
                dismissAllButton = dismissAllView.findViewById(IdRes.G3);
                dismissAllButton.setText(StringRes.v6);
                dismissAllButton.setOnClickListener(view1 -> onDismissAllClicked(view1));
                if (adapter != null) {
                    setDismissAllEnabled(!adapter.getItems().isEmpty());
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every menu selection to other handlers; dismiss-all is
                // driven by its button's click listener instead.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // Scoped to this fragment through ViewModelProvider(this, ...). It is created only after
        // the listeners above, which read viewModel when they fire and not when they are built.
        AppViewModelFactory factory = AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance());
        ViewModelProvider provider = new ViewModelProvider(this, factory);
        viewModel = provider.get(MentionsViewModel.class);
    }

    private void onDismissAllConfirmed(DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; the result comes back through
        // statusObserver.
        viewModel.removeAllMentions3();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; views are looked up later in onViewCreated.
        return inflater.inflate(LayoutRes.o2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
