/*
 * Fragment that shows file items in a horizontal row and, unless the session's group hides
 * recents, board items in a vertical list below, both driven by an OverviewHomePresenterImpl made
 * in onCreate. onCreate builds and binds the presenter, then onCreateViewLazy inflates the layout,
 * creates the adapters and finally attaches this fragment as the presenter's view. The presenter
 * reports back through ItemListView: showProgress and hideProgress swap the lists with the
 * placeholder, appendItems fills the file row and showItems fills the recent list. Visibility
 * hints and lazy resume switch the presenter's active state, and a context menu offers copy and
 * share for the file adapter's selected item.
 */
package app.overview.adapter;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.boardlist.SelectBinderFragment;
import app.kit.ApplicationDelegate;
import app.meet3.ItemSearchService;
import app.model.BinderEntity;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.ui.base.BaseListFragment;
import app.ui.base.ScopedPresenterFragment;
import app.util4.SnackbarUtils;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.ItemSpacingDecoration;
import com.belrazo.util.Log;
import org.parceler.Parcels;
import analytics.EventTrackManager;
import share.ExportManager;

import java.util.List;

/**
 * Shows files in a horizontal list and recent items in a vertical secondary list, with a
 * placeholder that takes their place while loading.
 */
public class OverviewFilesFragment extends ScopedPresenterFragment<FilesPresenter> implements ItemListView {
    /**
     * Adapter of the horizontal row, built with the argument 1; it exists only after
     * onCreateViewLazy, so appendItems checks it for null.
     */
    private OverviewAdapter filesAdapter;
    /**
     * Adapter of the vertical list; it stays null when the session's group hides recents, and
     * every use below checks it before filling or showing that list.
     */
    private OverviewAdapter secondaryAdapter;
    /**
     * Read back from saved state in onCreate and set to false on a later visible hint while the
     * placeholder is hidden.
     */
    private boolean activityStatusChanged;
    /**
     * True until the first visible hint clears it; onResumeLazy hands its current value to
     * presenter.setActive.
     */
    private boolean firstVisit = true;
    private RecyclerView filesList;
    private AppCompatTextView headerText;
    private Button viewAllButton;
    /**
     * The header (files_header) holding the title and the view-all button; hidden on creation and
     * shown whenever appendItems delivers files.
     */
    private ConstraintLayout emptyLayout;
    /**
     * The placeholder (files_placeholder); setUserVisibleHint reads its GONE state as the sign
     * that the lists are showing.
     */
    private ConstraintLayout contentLayout;
    private View divider;

    private RecyclerView secondaryList;

    /**
     * contentLayout always has the opposite visibility of the two lists: hiding the content shows
     * the placeholder.
     */
    private void setContentVisible(boolean visible) {
        // Every view is null-checked, so a call before onCreateViewLazy has found the views
        // changes nothing.
        if (filesList != null) {
            filesList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (secondaryList != null) {
            // Needs both a visible request and an existing adapter, so with recents hidden the
            // list stays GONE even after loading ends.
            secondaryList.setVisibility(visible && secondaryAdapter != null ? View.VISIBLE : View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showItems(List<ItemSearchService.BoardItem> boardItems, int total) {
        // The total is passed to the adapter along with the items; with recents hidden the call is
        // dropped.
        if (secondaryAdapter != null) {
            this.secondaryAdapter.setItems(boardItems, total);
        }
    }

    @Override
    public void appendItems(List<ItemSearchService.BoardItem> items) {
        // The header is shown whenever this is called, even for an empty list.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        if (filesAdapter != null) {
            // Files are given a total of 0, unlike showItems, which passes the presenter's total
            // on.
            filesAdapter.setItems(items, 0);
        }
        // divider and secondaryList are used without null checks, so initViews must have run
        // first.
        divider.setVisibility(View.VISIBLE);
        secondaryList.setVisibility(secondaryAdapter != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dismissProgress() {
        // Shows the files_event_notice snackbar at the bottom of files_root, passing -1 as its
        // last argument; nothing appears if that view is missing.
        View parent = findView(IdRes.files_root);
        if (parent != null) {
            SnackbarUtils.showStringResAtBottom(parent, StringRes.files_event_notice, -1);
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // The layout must be set before any findView call, since every lookup below reads from it.
        setContentLayout(LayoutRes.files_fragment);
        contentLayout = (ConstraintLayout) findView(IdRes.files_placeholder);
        divider = findView(IdRes.files_divider);
        emptyLayout = (ConstraintLayout) findView(IdRes.files_header);
        // Starts hidden until appendItems shows it.
        emptyLayout.setVisibility(View.GONE);

        headerText = (AppCompatTextView) findView(IdRes.files_header_title);
        headerText.setText(ApplicationDelegate.getStringResource(StringRes.files_header_text));

        viewAllButton = (Button) findView(IdRes.files_view_all);
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the overview screen and then records the click under "overview" /
                // "files_view_all".
                startActivity(OverviewActivity.newOverviewIntent(getContext()));
                EventTrackManager.getInstance().trackClick("overview", "files_view_all");
            }
        });

        // create list for files
        filesList = (RecyclerView) findView(IdRes.files_list);
        // Horizontal and not reversed, so items run from the start edge.
        filesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filesList.addItemDecoration(new ItemSpacingDecoration(getContext(), DimenIds.files_item_spacing,
                DimenIds.files_item_spacing, DimenIds.files_edge_spacing));
        filesAdapter = new OverviewAdapter(1, getContext());
        filesList.setAdapter(filesAdapter);

        secondaryList = (RecyclerView) findView(IdRes.files_secondary_list);
        // When the recent list is hidden, secondaryAdapter stays null and showItems does nothing.
        if (SessionManager.getInstance().getMessageCache().getGroup().isRecentListHidden()) {
            // Besides hiding it now, leaving secondaryAdapter null keeps setContentVisible and
            // appendItems from ever showing it.
            secondaryList.setVisibility(View.GONE);
        } else {
            secondaryList.setVisibility(View.VISIBLE);

            secondaryList.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    // Exceptions thrown while laying out rows are logged and swallowed, so one bad
                    // layout pass does not crash the screen.
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception Ex) {
                        Log.e(BaseListFragment.TAG, "IndexOutOfBoundsException");
                    }
                }
            });

            secondaryAdapter = new OverviewAdapter(2, getContext());
            secondaryList.setAdapter(secondaryAdapter);
            ((SimpleItemAnimator) secondaryList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Attached last, once both lists and adapters exist, so the presenter's callbacks find the
        // views ready.
        presenter.attachView(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 123 holds the items added in onCreateContextMenu; other groups go to the default
        // handling.
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The target is the file adapter's current selection; with nothing selected the item goes
        // to default handling.
        ItemSearchService.BoardItem bi = filesAdapter.getSelectedItem();
        if (bi == null) {
            return super.onContextItemSelected(item);
        }

        // The entity supplies the object id and item id copied into the value object below.
        BinderEntity be = bi.toEntity();
        switch (item.getItemId()) {
            // 100 is Copy to. It opens the binder picker with folders only, carrying the source
            // board id and the file's ids.
            case 100:
                Bundle args = new Bundle();
                args.putString("sourceBoardId", bi.getBoardId());
                args.putBoolean("only_show_folders", true);
                args.putInt("action_module", 6);
                args.putString("action_type", "action_copy");
                args.putInt("action_id", 124);
                EntityVO vo = new BinderFileVO();
                vo.setObjectId(be.getObjectId());
                vo.setItemId(be.getId());
                // Wrapped with Parceler so the value object can travel inside the Bundle.
                args.putParcelable("entity", Parcels.wrap(vo));
                // Opens Navigator.getActivityClass(8) as a stack activity hosting
                // SelectBinderFragment, tagged "select_binder_fragment", with the arguments above.
                UiUtils.startStackActivityWithName(
                        getActivity(),
                        Navigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(),
                        args,
                        "select_binder_fragment");
                return true;
            case 200:
                // The shared ExportManager is released before its activity and target are set
                // again for this item.
                ExportManager.getInstance().release();
                ExportManager.getInstance().setActivity(getActivity());
                ExportManager.getInstance().setTarget(be);
                ExportManager.getInstance().showShareDialog(true, false, null, 0);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key reads as false.
            activityStatusChanged = savedInstanceState.getBoolean("activity_status_changed", false);
        }
        // The presenter is created and bound here, before initViews attaches the view to it.
        presenter = new OverviewHomePresenterImpl();
        // The presenter is bound with a null model.
        this.presenter.bindModel(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SessionManager mgr = SessionManager.getInstance();
        MeetFeatures features = mgr.getMessageManager();
        // Each entry is added only when its feature check passes, so the menu may be empty; ids
        // 100 and 200 are the cases onContextItemSelected switches on.
        if (features.canRecord()) {
            menu.add(123, 100, 0, StringRes.copy_to);
        }
        if (features.canSeeHistory()) {
            menu.add(123, 200, 0, StringRes.share);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saved as true, so a recreated fragment starts with activityStatusChanged set.
        outState.putBoolean("activity_status_changed", true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The first time the fragment becomes visible, firstVisit is only cleared. Later
            // visits deactivate the presenter while the placeholder is hidden.
            if (!firstVisit) {
                if (contentLayout != null && contentLayout.getVisibility() == View.GONE) {
                    activityStatusChanged = false;
                    if (presenter != null) {
                        presenter.setActive(false);
                    } else {
                        Log.w(BaseListFragment.TAG, "setUserVisibleHint: mPresenter is invalid!");
                    }
                }
                return;
            }
            firstVisit = false;
        }
    }

    @Override
    public void showLoading() {
        // Only shows a short toast; hiding the lists behind the placeholder is done by
        // showProgress.
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.files_load_notice);
    }

    @Override
    public void showProgress() {
        // Hides both lists and shows the placeholder.
        setContentVisible(false);
    }

    @Override
    public void hideProgress() {
        // Shows the file row, shows the recent list only if its adapter exists, and hides the
        // placeholder.
        setContentVisible(true);
    }

    @Override
    public void showError(int code, String message) {
        // Every error gives the same files_error toast, whatever the code and message are.
        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), StringRes.files_error);
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        // Passes true only before the first visible hint has cleared firstVisit.
        presenter.setActive(firstVisit);
    }
}
