/*
 * Lets the user browse the folders of one binder and pick files from them; the binder id, the
 * page-type white and black lists and the select flags all come from the fragment arguments.
 * onCreate builds and initializes the presenter. onViewCreated wires the toolbar, list and
 * adapter, then attaches this fragment to the presenter, which pushes each folder's content back
 * through showFolderContent. Moving between folders goes through navigateTo, which updates the
 * title and asks the presenter to open the folder; back and up move to the parent and restore that
 * folder's saved search query. The confirm item appears once something is selected, and confirming
 * hands the selection to the presenter and finishes the host activity.
 */
package files.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.file.BinderFileItem;
import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ColorRes;
import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.PresenterFragment;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserFragment extends PresenterFragment<FileBrowserView> implements View.OnClickListener, ItemListener, DividerItemDecoration.DividerFilter, BaseFragmentHostActivity.BackInterceptor, FolderView {

    /**
     * Visible only while the adapter reports at least one selected item, and hidden again on every
     * folder change.
     */
    private MenuItem confirmItem;
    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Null stands for the binder's root folder.
     */
    private Folder currentFolder = null;
    private Board binder;
    private RequestBuilder<Drawable> thumbnailRequest;
    private ActionBar actionBar;
    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Per-folder search text keyed by currentFolderKey; an entry is removed when its query becomes
     * empty, so containsKey means a non-empty query was saved.
     */
    private final Map<String, String> searchQueries = new HashMap<>();
    /**
     * Set just before moving to a parent folder so the next showFolderContent reapplies that
     * folder's saved query; cleared once used.
     */
    private boolean restoreSearch = false;
    private boolean searchExpanded = false;
    /**
     * Both lists come straight from the arguments; null means no restriction of that kind.
     */
    private ArrayList<Integer> pageTypeWhiteList;
    private ArrayList<Integer> pageTypeBlackList;

    /**
     * Filters the visible rows and records or forgets the query for the current folder. Example:
     * typing "rep" in the folder with sequence 7 stores "7" -> "rep"; clearing the field removes
     * that entry.
     */
    private void applySearchQuery(String query) {
        adapter.getFilter().filter(query);
        if (!TextUtils.isEmpty(query)) {
            searchQueries.put(currentFolderKey(), query);
        } else {
            searchQueries.remove(currentFolderKey());
        }
    }

    /**
     * Does nothing when no binder was built from the arguments. The selection is cleared and
     * confirm hidden because selected rows belong to the folder being left; presenter.openFolder
     * then leads back to showFolderContent.
     */
    private void navigateTo(Folder folder) {
        if (binder == null) {
            return;
        }

        currentFolder = folder;
        if (adapter != null) {
            adapter.clearSelection();
        }
        if (confirmItem != null) {
            confirmItem.setVisible(false);
        }
        updateTitle(currentFolder);
        presenter.openFolder(currentFolder);
    }

    @Override
    public boolean shouldDraw(RecyclerView parent, int position, long id) {
        if (adapter == null) {
            return false;
        }

        BinderFileItem item = adapter.getItemAt(position);
        if (item == null) {
            return false;
        }

        return !item.isFlagged() && !item.isNamed() && !item.isFolder();
    }

    @Override
    public void onItemSelectionChanged(View view, int position, long id, boolean selected) {
        // The adapter returns its live selection list, so confirm visibility follows the result of
        // each change.
        List<BinderFileItem> selectedItems = adapter != null ? adapter.updateSelection(position, selected) : null;
        if (confirmItem != null) {
            confirmItem.setVisible(selectedItems != null && !selectedItems.isEmpty());
        }
    }

    @Override
    public void onPositionSelected(int position) {

    }

    @Override
    public void onPositionUnselected(int position) {

    }

    @Override
    public void onItemTapped(View view, int position, long id) {

    }

    @Override
    public void onItemDoubleTapped(View view, int position, long id) {

    }

    @Override
    public void onItemHeld(View view, int position, long id) {

    }

    /**
     * Uses the folder's sequence as the key, for example "42" for sequence 42; the root uses a
     * fixed literal so it gets its own entry.
     */
    private String currentFolderKey() {
        if (currentFolder != null) {
            return String.valueOf(currentFolder.getSequence());
        }
        return "root_directory";
    }

    /**
     * True when the first page's type is in the black list, except that a type-20 page with an
     * original resource is never excluded. A null page is not blacklisted.
     */
    private boolean isInBlackList(Page page) {
        if (page == null) {
            return false;
        }
        for (Integer type : pageTypeBlackList) {
            if (page.getPageType() == 20 && page.getOriginalResource() != null || type != page.getPageType()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * A null page fails this check, so while a white list is set, files without a first page are
     * dropped.
     */
    private boolean isInWhiteList(Page page) {
        if (page == null) {
            return false;
        }
        for (Integer type : pageTypeWhiteList) {
            if (type == page.getPageType()) return true;
        }
        return false;
    }

    // a missing list means no restriction of that kind
    private boolean isFileAllowed(BinderItem file) {
        // Both checks look only at the file's first page, and a null file is always rejected.
        // Example: white list [5], first page type 5, no black list -> allowed.
        return file != null
                && (pageTypeWhiteList == null || isInWhiteList(file.getFirstPage()))
                && (pageTypeBlackList == null || !isInBlackList(file.getFirstPage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get current binder from arguments
        String binderId = getArguments().getString("binder_id", null);
        pageTypeWhiteList = getArguments().getIntegerArrayList("page_type_white_list");
        pageTypeBlackList = getArguments().getIntegerArrayList("page_type_black_list");
        if (binderId != null) {
            binder = new Board();
            binder.setBoardId(binderId);
        }
        presenter = new FileBrowserPresenter();
        presenter.initialize(binder, true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fileBrowserLayout, container, false);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so only this fragment's items remain. The confirm
        // title is tinted with a theme color attribute (0 if unresolved) and starts hidden.
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(MenuRes.fileBrowserMenu, menu);

        // 1: update confirm menu's title with color
        confirmItem = menu.findItem(IdRes.menuConfirm);
        SpannableString spanString = new SpannableString(ApplicationDelegate.getStringResource(StringRes.confirmMenuTitle));
        spanString.setSpan(new ForegroundColorSpan(com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.confirmTextColor, 0)), 0, spanString.length(), 0);
        confirmItem.setTitle(spanString);
        confirmItem.setVisible(false);

        // 2: implement search for the folder content
        searchItem = menu.findItem(IdRes.menuSearch);
        // The search field is kept expanded, with its magnifier icon and plate background removed.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchMagIcon = (ImageView) searchView.findViewById(IdRes.searchMagIcon);
        searchMagIcon.setVisibility(View.GONE);
        searchMagIcon.setImageDrawable(null);
        View searchCloseIcon = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchCloseIcon != null) {
            searchCloseIcon.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.searchHint));
        searchView.clearFocus();
        // While search is expanded the list is hidden until text is typed; collapsing shows it
        // again.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                recyclerView.setVisibility(View.VISIBLE);
                searchExpanded = false;
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The list stays hidden only while search is expanded and the text is empty;
                // returning false leaves the SearchView's default handling in place.
                recyclerView.setVisibility(searchExpanded && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                applySearchQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                recyclerView.setVisibility(searchExpanded && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                applySearchQuery(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.menuConfirm) {
            confirmSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(IdRes.toolbar);

        FragmentActivity activity = getHostActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            setHasOptionsMenu(true);
            updateTitle(currentFolder);

            // Mirrors handleBackPressed: inside a folder, move to its parent and restore that
            // folder's saved query or collapse search; at the root, hand the press to the host
            // activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentFolder != null) {
                        // Set before navigateTo because the presenter can call showFolderContent
                        // during that call.
                        restoreSearch = true;
                        navigateTo(currentFolder.getParent());
                        if (searchItem != null) {
                            if (searchQueries.containsKey(currentFolderKey())) {
                                String query = searchQueries.get(currentFolderKey());
                                searchItem.expandActionView();
                                searchView.setQuery(query, false);
                            } else {
                                searchItem.collapseActionView();
                            }
                        }
                    } else if (getHostActivity() != null) {
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        adapter = new FileListAdapter(binder, this);

        recyclerView = view.findViewById(IdRes.recyclerView);
        thumbnailRequest = Glide.with(ApplicationDelegate.getContext())
                .asDrawable()
                .apply(RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .placeholder(DrawableResources.thumbnailPlaceholder))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());

        // Rows use a vertical list; a null item animator turns off change animations, and ids from
        // the adapter are declared stable.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getHostActivity());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ApplicationDelegate.getContext(), null);
        dividerItemDecoration.setFilter(this);

        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);

        // setSingleSelect(true) only redraws when the flag changes; setSingleSelectMode then
        // writes the "single_select" argument, which decides the final mode.
        adapter.setSingleSelect(true);
        adapter.setSingleSelectMode(isSingleSelect());
        adapter.setUploadingSelectMode(isUploadingSelect());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state hides the soft keyboard.
                AndroidUtils.hideSoftKeyboard2(getHostActivity(), recyclerView);
            }
        });

        View loadingView = view.findViewById(IdRes.loadingView);
        loadingView.setVisibility(View.GONE);

        presenter.attachView(this);
    }

    /**
     * The whole argument bundle travels with the selection; the presenter reads "action_id" from
     * it. The host activity is finished right after.
     */
    private void confirmSelection() {
        if (adapter != null) {
            List<BinderFileItem> items = adapter.getSelectedItems();
            presenter.dispatchAction(items, getArguments());
            UiUtils.finishActivity(getHostActivity());
        }
    }

    private boolean isSingleSelect() {
        return getArguments().getBoolean("single_select", false);
    }

    private boolean isUploadingSelect() {
        return getArguments().getBoolean("uploading_select", false);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Does nothing until the action bar exists, which is why onViewCreated calls it again. Type-20
     * folders get a fixed title, named folders their name, and the root or unnamed folders the
     * default string resource.
     */
    private void updateTitle(Folder folder) {
        if (actionBar != null) {
            if (folder != null && folder.getFolderType() == 20) {
                actionBar.setTitle(getString(StringRes.specialFolderTitle));
            } else if (folder != null && !TextUtils.isEmpty(folder.getName())) {
                actionBar.setTitle(folder.getName());
            } else {
                actionBar.setTitle(StringRes.defaultTitle);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (currentFolder != null) {
            restoreSearch = true;
            navigateTo(currentFolder.getParent());
            if (searchItem != null) {
                if (searchQueries.containsKey(currentFolderKey())) {
                    String query = searchQueries.get(currentFolderKey());
                    searchItem.expandActionView();
                    searchView.setQuery(query, false);
                } else {
                    searchItem.collapseActionView();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void showFolderContent(List<Folder> folders, List<BinderItem> files) {
        if (adapter != null) {
            adapter.cleanup();
            adapter.setSingleSelect(true);
            adapter.setSingleSelectMode(isSingleSelect());
            if (restoreSearch) {
                String query = searchQueries.get(currentFolderKey());
                adapter.setFilterText(query);
                restoreSearch = false;
            }
            if (folders != null) {
                for (Folder folder : folders) {
                    adapter.addFolder(folder);
                }
            }
            if (files != null) {
                for (BinderItem file : files) {
                    if (isFileAllowed(file)) {
                        adapter.addFile(file);
                    }
                }
            }
            adapter.commitChanges();
        }
    }

    @Override
    public void onItemChosen(View view, int position, long id) {
        if (adapter == null) {
            return;
        }

        BinderFileItem item = adapter.getItemAt(position);

        if (item != null && item.isFolder()) {
            Folder currentFolder = (Folder) item.getTarget();
            navigateTo(currentFolder);
        }

        searchItem.collapseActionView();
    }

}
