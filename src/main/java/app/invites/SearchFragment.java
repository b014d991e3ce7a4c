/*
 * Screen that lists pending invites with a search action and wires a presenter to SearchAdapter.
 * onCreate creates and binds the presenter. onViewCreated builds the list and adapter and then
 * attaches the view, after which the presenter pushes rows through showItems and outcomes through
 * updateItemState or showRemoveConfirm. A row tap first asks the presenter whether to intercept;
 * otherwise the row is marked in progress and handed to the presenter. The searching flag, set
 * while search is expanded, switches the adapter into search mode and blocks incoming item lists.
 */
package app.invites;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.MXNoDataView;

import ids.DialogIds;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import java.util.List;

import app.binder.views.UserEditFragment;
import app.conversation.ResendInviteFragment;
import app.kit.ApplicationDelegate;
import app.model.BizGroupMember;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;
import app.util4.SnackbarUtils;
import app.util5.EdgeToEdgeUtils;
import app.util5.ViewMarginsKt;

public class SearchFragment extends PresenterFragment<ItemPresenter> implements ItemView, SearchAdapter.SelectListener {
    private RecyclerView recyclerView;
    private MXNoDataView noDataView;
    private SearchAdapter adapter;
    /**
     * True while the search action is expanded. It is passed to the adapter as showAll and also
     * picks the empty-state text.
     */
    private boolean searching;
    private Toolbar toolbar;

    private void onQueryChanged(String query) {
        if (adapter != null) {
            adapter.applyFilter(query, searching);
        }
    }

    /**
     * Shows the no-data view instead of the list when nothing is visible, with no-results text
     * while searching and no-invites text otherwise. It reads the adapter and both views, so
     * onViewCreated must have run first.
     */
    private void updateEmptyState() {
        final List<ResultItem> resultItems = adapter.getVisibleItems();
        if (resultItems == null || resultItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            if (searching) {
                noDataView.setTitle(ApplicationDelegate.getStringResource(StringRes.no_results_title));
                noDataView.setInfo(ApplicationDelegate.getStringResource(StringRes.no_results_info));
            } else {
                noDataView.setTitle(ApplicationDelegate.getStringResource(StringRes.no_invites_title));
                noDataView.setInfo(ApplicationDelegate.getStringResource(StringRes.no_invites_info));
            }
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        // Skipped when the fragment is detached; the casts require the host to be an
        // AppCompatActivity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(DrawableResources.toolbar_back);
        }
    }

    /**
     * The view argument is the content root, not the list field it shadows. The top inset becomes
     * the toolbar's top margin and the bottom inset becomes the content root's bottom margin, and
     * every other margin is kept.
     */
    private void applyInsets(final View recyclerView, int top, int bottom) {
        ViewMarginsKt.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), top, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginsKt.setMargins(recyclerView, ViewKt.getMarginLeft(recyclerView), ViewKt.getMarginTop(recyclerView), ViewKt.getMarginRight(recyclerView), bottom);
    }

    /**
     * Shows the row's spinner before the presenter acts. The spinner stays until updateItemState
     * reports success (3) or failure (2, which clears the state).
     */
    private void selectItem(ResultItem resultItem) {
        if (adapter != null) {
            adapter.setItemState(resultItem, 1);
        }

        if (presenter != null) {
            presenter.onItemClick(resultItem);
        }
    }

    /**
     * Error 3000 gets the blocked text and any other code gets the generic failure text. Retry
     * goes straight to the presenter and does not set the row back to the spinner state.
     */
    private void showConfirmDialog(final ResultItem resultItem, int errorCode) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        if (errorCode == 3000) {
            builder.setTitle(StringRes.blocked_title).setMessage(StringRes.blocked_message);
        } else {
            builder.setTitle(StringRes.failed_title).setMessage(StringRes.failed_message);
        }

        builder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.onItemClick(resultItem);
            }
        }).show();
    }

    @Override
    public void showRelations(List<BizGroupMember> relations) {
        if (adapter != null) {
            adapter.setRelations(relations);
        }
    }

    @Override
    public void onPicked(UserProfile contact) {
        EntityVO cellVO = new UserObjectVO();
        cellVO.setObjectId(contact.getObjectId());
        cellVO.setItemId(contact.getId());

        Bundle bundle = new Bundle();
        bundle.putParcelable("UserObjectVO", Parcels.wrap(cellVO));
        UiUtils.startStackActivityForResultFromFragment(getContext(), this, 1002, Navigator.getActivityClass(8), UserEditFragment.class.getName(), bundle, UserEditFragment.class.getSimpleName());
    }

    @Override
    public void openRelationDetail(UserRelation relation) {
        Bundle bundle = new Bundle();

        UserRelationVO out = new UserRelationVO();
        out.copyFrom(relation);
        bundle.putParcelable("UserRelationVO", Parcels.wrap(out));

        UiUtils.startStackActivityForResultFromFragmentSimple(getActivity(), this, 141, MXStackActivity.class, ResendInviteFragment.class.getName(), bundle);
    }

    @Override
    public void updateItemState(ResultItem resultItem, boolean isSuccessful) {
        if (adapter != null) {
            adapter.setItemState(resultItem, isSuccessful ? 3 : 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 141:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                } else {

                    // An OK result is expected to carry extras, but either VO extra may be absent.
                    UserBinderVO panelVO = (UserBinderVO) Parcels.unwrap(data.getExtras().getParcelable("UserBinderVO"));

                    ResultItem resultItem = null;


                    if (panelVO != null) {
                        UserBinder binder = panelVO.toUserBinder();
                        resultItem = new ResultItem(binder, null);
                    }

                    UserRelationVO item = (UserRelationVO) Parcels.unwrap(data.getExtras().getParcelable("UserRelationVO"));
                    if (item != null) {
                        UserRelation relation = item.toUserRelation();
                        resultItem = new ResultItem(relation);
                    }

                    if (adapter != null && resultItem != null) {
                        boolean isSuccessful = data.getBooleanExtra("isSuccess", false);
                        adapter.setItemState(resultItem, isSuccessful ? 3 : 2);
                    }
                }
                return;

            // For 1002, only an OK result shows the profile-updated snackbar.
            case 1002:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                } else {
                    SnackbarUtils.showStringResAtBottom(
                            super.getView(),
                            StringRes.profile_updated,
                            0);
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        presenter = new PendingInvitesPresenter();
        presenter.bindModel(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.search, menu);
        MenuItem menuItem = menu.findItem(IdRes.menu_search);
        // The search view stays expanded, with its icon hidden and the plate background removed.
        androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView) menuItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView searchIcon = (ImageView) searchView.findViewById(IdRes.search_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        View closeButton = searchView.findViewById(DialogIds.search_plate);
        if (closeButton != null) {
            closeButton.setBackground(null);
        }

        searchView.setQueryHint(getString(StringRes.search_hint));

        // Expanding or collapsing search flips the mode and reruns the filter with an empty query.
        // Returning true lets the action expand or collapse.
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                searching = true;
                onQueryChanged("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                onQueryChanged("");
                return true;
            }
        });

        // Submit and every text change refilter. Returning false leaves the SearchView's default
        // handling in place.
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onQueryChanged(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onQueryChanged(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes the host activity.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_invites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        setupToolbar();
        // Edge-to-edge insets are applied only on Lollipop and above.
        if (AndroidUtils.isLollipopOrAbove()) {
            final View recyclerView = view.findViewById(IdRes.content_root);
            EdgeToEdgeUtils.enableEdgeToEdge(requireActivity(), (top, bottom) -> {
                applyInsets(recyclerView, top, bottom);
            });
        }

        recyclerView = (RecyclerView) view.findViewById(IdRes.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SearchAdapter();
        adapter.setSelectListener(this);
        // After each filter pass, decides whether to show the list or the no-data view.
        adapter.setResultListener(new ResultListener() {
            @Override
            public void onResultsUpdated(int count, boolean isFiltered) {
                // A non-empty query with no matches shows the no-results state.
                if (isFiltered) {
                    updateEmptyState();
                } else if (!searching) {
                    if (count == 0) {
                        updateEmptyState();
                    } else {
                        noDataView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    noDataView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemClick(ResultItem resultItem) {
                if (presenter != null) {
                    // When the presenter intercepts, it handles the tap itself and the row gets no
                    // spinner.
                    boolean shouldIntercept = presenter.shouldIntercept(resultItem);
                    if (shouldIntercept) {
                        return;
                    }
                }

                selectItem(resultItem);
            }
        });

        noDataView = view.findViewById(IdRes.no_data_view);
        recyclerView.setAdapter(adapter);

        // The view is attached last so that presenter calls into the view find the adapter and
        // views ready.
        presenter.attachView(this);
    }

    @Override
    public void showItems(List<ResultItem> items) {
        // Ignored while searching so that search results are not replaced. setItems refilters
        // asynchronously, and the immediate notify only redraws the rows visible now.
        if (searching) {
            return;
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showRemoveConfirm(int errorCode, ResultItem resultItem) {
        showConfirmDialog(resultItem, errorCode);
    }

    /**
     * Callbacks from SearchAdapter: the result count after each filter pass, and taps on a row's
     * invite button.
     */
    public interface ResultListener {
        void onResultsUpdated(int count, boolean isFiltered);

        void onItemClick(ResultItem resultItem);
    }

}
