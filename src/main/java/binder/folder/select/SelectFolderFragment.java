/*
 * Shows the folders and items of one binder so the user can pick a destination folder for a save,
 * copy or move. The fragment arguments supply the action type, the target binder, the source board
 * id and two flags. onCreate builds the presenter only when a binder is supplied, and
 * onViewCreated attaches it once the views exist. The presenter then pushes contents back through
 * showFolderContents, showSubFolders and setCurrentFolder. Tapping a folder goes down through
 * onFolderSelected, and the toolbar's up button goes back to the parent. A search query is
 * remembered for each folder key, so going up restores that folder's query. The confirm button
 * finishes with a result, either directly or after a confirmation dialog.
 */
package binder.folder.select;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import addfile.AddFileEntry;
import addfile.AddFileUtils;
import addfile.FileImportPresenter;
import addfile.FileImportPresenterImpl;

import app.binder.file.BinderFileItem;
import app.chat.item.FeedKey;
import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Board;
import app.model.BinderEntity;
import app.model.Folder;
import app.model.UserBinder;
import app.ui.base.PresenterFragment;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.util.Log;

import app.sync.MeetFeatures;
import app.sync.SessionManager;

import ids.DialogIds;

import files.ui.ItemListener;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

public class SelectFolderFragment extends PresenterFragment<SelectFolderPresenter> implements SelectFolderView, View.OnClickListener, ItemListener, DividerItemDecoration.DividerFilter, FileImportPresenter.PreloadListener {
    private final static String TAG = "SelectFolderFragment";

    private androidx.appcompat.app.ActionBar actionBar;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private FolderAdapter adapter;

    private TextView emptyView;
    private Button newFolderButton;
    private Button confirmButton;
    /**
     * Null means the binder's root, which getCurrentKey maps to "root_directory".
     */
    private Folder currentFolder = null;
    private Handler handler = new Handler();
    /**
     * Maps each folder key to its last non-empty search query, so going back up to a folder can
     * reopen its search.
     */
    private final Map<String, String> queries = new HashMap<String, String>();
    /**
     * True while the search action view is expanded. With an empty query it keeps the list hidden.
     */
    private boolean searchActive = false;
    /**
     * Set just before going up to a parent. The next showFolderContents reads it and clears it,
     * applying the parent's saved query as the adapter filter.
     */
    private boolean restoreSearch = false;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {

        }
    };
    /**
     * Read from the arguments. At the root it makes the up button finish the activity instead of
     * going back.
     */
    private boolean jumpToSelect = false;
    /**
     * Exists only when folder creation was not ruled out and a binder argument is present.
     * onDestroy releases it.
     */
    private FileImportPresenterImpl fileLoader;

    /**
     * These three actions get the confirmBeforeAction dialog in performAction and share the same
     * confirm-button label.
     */
    private boolean isSaveAction(String actionType) {
        return ("action_save".equals(actionType) || "action_snap_screen".equals(actionType)
                || "action_snap_page".equals(actionType));
    }

    /**
     * Copy actions, like move-files, make the presenter's second constructor argument false and
     * get the name confirmation dialog.
     */
    private boolean isCopyAction(String actionType) {
        return ("action_copy".equals(actionType) || "action_copy_pages".equals(actionType)
                || "action_copy_feed_resource".equals(actionType));
    }

    @Deprecated
    private boolean isMovePagesAction(String actionType) {
        return ("action_move_pages".equals(actionType));
    }

    private boolean isMoveFilesAction(String actionType) {
        return ("action_move_files".equals(actionType));
    }

    /**
     * Casts the item's target to Folder, so callers must pass folder items, as onItemChosen does.
     * The action view is collapsed even for a null item, so the search closes whenever a folder is
     * entered.
     */
    private void openFolderItem(BinderFileItem item) {
        if (item != null) {
            onFolderSelected((Folder) item.getTarget());
        }

        toolbar.collapseActionView();
    }

    /**
     * In both branches finishWithResult runs only after the user accepts the dialog. Any action
     * type outside these groups does nothing here.
     */
    private void performAction() {
        final String actionType = getActionType();
        final UserBinder binder = getUserBinder();

        if (isSaveAction(actionType)) {
            AndroidUtils.confirmBeforeAction(getContext(), true, binder, currentFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult();
                }
            });
        } else if (isCopyAction(actionType) || isMoveFilesAction(actionType) || isMovePagesAction(actionType)) {
            AndroidUtils.showConfirmWithName(getContext(), binder, currentFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult();
                }
            });
        }
    }

    /**
     * The fragment is both the listener and the button handler, so onCreateCustomView,
     * onPositiveButtonClick and onNegativeButtonClick receive the callbacks, keyed by the
     * "create_folder_dlg" tag. The dialog cannot be cancelled, so only its buttons close it.
     */
    private void showCreateFolderDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getHostActivity());
        builder.setTitle(StringRes.Ca);
        builder.setListener(this);
        builder.setPositiveButton(StringRes.o7, this);
        builder.setNegativeButton(StringRes.B3, this);

        builder.setCancelable(false);
        AlertDialogFragment dialog = builder.build();
        super.showDialogFragment(dialog, "create_folder_dlg");
    }

    private void updateTitle(Folder currentFolder) {
        if (actionBar != null) {
            // Falls back to a fixed string both at the root and for a folder with an empty name.
            if (currentFolder == null || TextUtils.isEmpty(currentFolder.getName()))
                actionBar.setTitle(StringRes.Em);
            else
                actionBar.setTitle(currentFolder.getName());
        }
    }

    private void filterFolders(String query) {
        adapter.getFilter().filter(query);
        // Empty queries remove the saved entry, so going back to this folder leaves the search
        // collapsed.
        if (!TextUtils.isEmpty(query))
            queries.put(getCurrentKey(), query);
        else
            queries.remove(getCurrentKey());
    }

    private void finishWithResult() {
        if (presenter != null) {
            // The presenter gets the binder and the whole argument bundle. The activity is
            // finished even when there is no presenter, in which case no selection is reported.
            presenter.finishSelection(getUserBinder(), super.getArguments());
        }

        UiUtils.finishActivity(this.getHostActivity());
    }

    private String getActionType() {
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("action_type");
    }

    private String getCurrentKey() {
        // A folder with sequence 42 maps to "42". The root uses a fixed key, so it has its own
        // saved query.
        return currentFolder != null ? String.valueOf(currentFolder.getSequence()) : "root_directory";
    }

    private String getSourceBoardId() {
        if (getArguments() == null)
            return null;

        return getArguments().getString("sourceBoardId");
    }

    private UserBinder getUserBinder() {
        // Returns null when the parcel unwraps to null. Callers check the result before using it.
        UserBinderVO parcelable = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (parcelable != null) {
            return parcelable.toUserBinder();
        }
        return null;
    }

    private void setupDialog(AlertDialogFragment dialog) {
        // Runs on the negative button of the new-folder dialog so the keyboard it opened is
        // hidden.
        if ("create_folder_dlg".equals(dialog.getTag())) {
            EditText folderName = (EditText) dialog.getContentView().findViewById(IdRes.R8);
            UiUtils.hideKeyboardForView(this.getHostActivity(), folderName);
        }
    }

    /* -----------------------------------------------------------------------------------------
     *  Callbacks
     * -----------------------------------------------------------------------------------------
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The presenter is created only when a binder parcel is present. Without one it stays
        // null, and every presenter call in this fragment is skipped. The Board passed to
        // bindModel carries only the binder's board id. The second argument is false for copy and
        // move-files actions and true otherwise.
        if (super.getArguments() != null) {
            this.jumpToSelect = super.getArguments().getBoolean("arg_jump_to_select_folder_fragment", false);

            UserBinderVO parcelable = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (parcelable != null) {
                UserBinder binder = parcelable.toUserBinder();

                Board model = new Board();
                model.setId(binder.getBoardId());

                String actionType = getActionType();
                presenter = new SelectFolderPresenterImpl(
                        super.getArguments().getBoolean("lazy_unload_board", false),
                        !isCopyAction(actionType) && !isMoveFilesAction(actionType));
                presenter.bindModel(model);
            }
        }

        // The adapter is built here, before the view exists, so onViewCreated and the presenter
        // callbacks can use it at once.
        adapter = new FolderAdapter(this);
        adapter.registerAdapterDataObserver(adapterObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.U2, container, false);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items other parts of the screen added, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(MenuRes.Q, menu);

        searchMenuItem = menu.findItem(IdRes.rm);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Keeps the query field open inside the action view. clearFocus afterwards stops the
        // keyboard from appearing on its own.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView searchIcon = searchView.findViewById(IdRes.rt);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        View closeButton = searchView.findViewById(DialogIds.C);
        if (closeButton != null) {
            closeButton.setBackground(null);
        }
        searchView.setQueryHint(this.getString(StringRes.rm));
        searchView.clearFocus();

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding hides the list until something is typed. Collapsing shows it again.
                searchActive = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                recyclerView.setVisibility(View.VISIBLE);
                searchActive = false;
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The list stays hidden only while search is active and the query is empty.
                // Returning false leaves the default handling to SearchView.
                recyclerView.setVisibility(searchActive && TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);
                filterFolders(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                recyclerView.setVisibility(searchActive && TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);
                filterFolders(query);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == IdRes.um) {
            // This option cancels the pick with RESULT_CANCELED and no transition, so no result is
            // delivered.
            UiUtils.finishActivityWithResultNoTransition(this.getHostActivity(), Activity.RESULT_CANCELED, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Detaches from the adapter registered in onCreate and releases the preload loader so
            // no callback reaches a destroyed fragment.
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        if (fileLoader != null) {
            fileLoader.destroy();
            fileLoader = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.fragment.app.FragmentActivity activity = this.getHostActivity();
        // The toolbar, action bar and up navigation are set up only when the host is an
        // AppCompatActivity.
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            toolbar = (Toolbar) view.findViewById(IdRes.Sx);
            ((androidx.appcompat.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
            actionBar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Enabling the options menu is what makes onCreateOptionsMenu build the search
                // view.
                setHasOptionsMenu(true);
                updateTitle(currentFolder);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside a folder, going up opens the parent. restoreSearch is set before the
                    // call so the reload uses the parent's saved query. getCurrentKey is read
                    // afterwards, once onFolderSelected has moved currentFolder to the parent, so
                    // the parent's query is the one looked up. At the root, jumpToSelect picks
                    // between finishing the activity and going back.
                    if (currentFolder != null) {
                        restoreSearch = true;
                        onFolderSelected(currentFolder.getParent());
                        if (searchMenuItem != null) {
                            if (queries.containsKey(getCurrentKey())) {
                                String query = queries.get(getCurrentKey());
                                searchMenuItem.expandActionView();
                                searchView.setQuery(query, false);
                            } else
                                searchMenuItem.collapseActionView();
                        }
                    } else {
                        if (!jumpToSelect) UiUtils.goBack(getHostActivity());
                        else UiUtils.finishActivity(getHostActivity());
                    }
                }
            });
        }

        recyclerView = (RecyclerView) view.findViewById(IdRes.Ir);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);

        newFolderButton = (Button) view.findViewById(IdRes.S2);
        newFolderButton.setOnClickListener(this);
        confirmButton = (Button) view.findViewById(IdRes.n2);
        confirmButton.setOnClickListener(this);

        // Tags and labels the confirm button to match the action. Both move actions share one
        // label. Any other action hides the button.
        String actionType = getActionType();
        if (isCopyAction(actionType)) {
            confirmButton.setTag(actionType);
            confirmButton.setText(StringRes.b5);
        } else if (isMovePagesAction(actionType)) {
            confirmButton.setTag("action_move_pages");
            confirmButton.setText(StringRes.rg);
        } else if (isMoveFilesAction(actionType)) {
            confirmButton.setTag("action_move_files");
            confirmButton.setText(StringRes.rg);
        } else if (isSaveAction(actionType)) {
            confirmButton.setTag(actionType);
            confirmButton.setText(StringRes.em);
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getHostActivity());
        final DividerItemDecoration dividerDecoration = new DividerItemDecoration(this.getHostActivity(), null);
        // The fragment acts as the divider filter, and its shouldDraw answers false for every
        // position.
        dividerDecoration.setFilter(this);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setLayoutManager(layoutManager);

        // The picker starts outside selection mode, since tapping a row opens it instead of
        // selecting it.
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll hides the soft keyboard, for example one left open by the search
                // field.
                AndroidUtils.hideSoftKeyboard2(getHostActivity(), recyclerView);
            }
        });

        MeetFeatures mgr = SessionManager.getInstance().getMessageManager();
        // A missing manager does not hide the button. In that case the else branch runs and the
        // file entries are preloaded. onEntriesPreloaded may hide the button later.
        if (mgr != null && !mgr.canShareMeet()) {
            Log.d(TAG, "onViewCreated: folder disabled");
            newFolderButton.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "onViewCreated: check file entries");
            UserBinderVO binderVO = super.getArguments() != null
                    ? Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO")) : null;
            if (binderVO != null) {
                fileLoader = new FileImportPresenterImpl(requireContext(), binderVO.toUserBinder().getBoardId(), "FILES");
                fileLoader.bindModel("FILES");
                fileLoader.addPreloadListener(this);
            }
        }

        if (presenter != null) {
            // The presenter is attached last, so every view it may update through its callbacks
            // already exists.
            presenter.attachView(this);
        }
    }

    @Override
    public void onNegativeButtonClick(AlertDialogFragment dialog) {
        super.onNegativeButtonClick(dialog);
        setupDialog(dialog);
    }

    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        if ("create_folder_dlg".equals(dialog.getTag())) {
            View view = this.getHostActivity().getLayoutInflater().inflate(LayoutRes.y0, null);
            EditText folderName = (EditText) view.findViewById(IdRes.R8);
            folderName.setHint(StringRes.M8);
            folderName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0)
                        dialog.setConfirmEnabled(true);
                    else
                        dialog.setConfirmEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            return view;
        }

        return null;
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText folderName = (EditText) dialog.getContentView().findViewById(IdRes.R8);
            // The title is passed on untrimmed. An empty field creates nothing, but the keyboard
            // is hidden either way.
            String title = folderName.getText().toString();
            if (!TextUtils.isEmpty(title)) {
                if (presenter != null) {
                    presenter.createFolder(title);
                }
            }

            UiUtils.hideKeyboardForView(this.getHostActivity(), folderName);
        } else if ("action_confirm_dlg".equals(tag)) {
            finishWithResult();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Confirmation is shown only when a binder is present and its board differs from the
        // source board. For example, target "B" and source "A" show a dialog, while "A" and "A"
        // finish at once. A missing binder also finishes at once.
        if (id == IdRes.n2) {
            final UserBinder binder = getUserBinder();
            final String boardId = getSourceBoardId();
            if (binder != null && !TextUtils.equals(binder.getBoardId(), boardId)) {
                performAction();
            } else {
                finishWithResult();
            }
        } else if (id == IdRes.S2) {
            showCreateFolderDialog();
        }
    }

    @Override
    public boolean shouldDraw(RecyclerView recyclerView, int position, long id) {
        return false;
    }

    @Override
    public void onItemTapped(View view, int position, long id) {
    }

    @Override
    public void onItemHeld(View view, int position, long id) {

    }

    @Override
    public void onItemSelectionChanged(View view, int position, long id, boolean selected) {

    }

    @Override
    public void onPositionSelected(int position) {

    }

    @Override
    public void onPositionUnselected(int positionStart) {

    }

    @Override
    public void onItemDoubleTapped(View view, int position, long id) {
    }

    /**
     * Of the item callbacks, only this one acts. It opens folder rows and ignores file rows and
     * positions with no item.
     */
    @Override
    public void onItemChosen(View view, int position, long id) {
        if (adapter == null)
            return;

        BinderFileItem fileItem = adapter.getItem(position);
        if (fileItem == null)
            return;

        if (fileItem.isFolder()) {
            openFolderItem(fileItem);
        }
    }

    @Override
    public void onFolderChanged(Folder oldFolder, Folder newFolder) {

    }

    @Override
    public void showSubFolders(List<Folder> folders) {
        if (folders != null && adapter != null) {
            for (Folder item : folders) {
                if (item != null) {
                    adapter.addFolder(item);
                    adapter.applySort();
                }
            }
        }
    }

    @Override
    public void showFolderContents(List<Folder> folders, List<BinderItem> feeds) {
        // Re-enables both buttons once contents arrive. cleanup empties the adapter before the new
        // folder's rows are added.
        newFolderButton.setEnabled(true);
        confirmButton.setEnabled(true);

        if (adapter != null) {
            adapter.cleanup();

            // The saved query is applied as the filter before the new rows are added, then the
            // rows are sorted once at the end.
            if (restoreSearch) {
                String query = queries.get(getCurrentKey());
                adapter.setFilterText(query);
                restoreSearch = false;
            }

            if (folders != null) {
                for (Folder p : folders)
                    adapter.addFolder(p);
            }

            if (feeds != null) {
                for (BinderItem f : feeds)
                    adapter.addFeedItem(f);
            }

            adapter.applySort();
        }
    }

    @Override
    public void setCurrentFolder(Folder folder) {
        // Only the title changes here. currentFolder itself is set in onFolderSelected.
        updateTitle(folder);
    }

    @Override
    public void onFolderSelected(Folder folder) {
        // currentFolder changes only when a presenter exists, so with no presenter, going up or
        // down leaves the key and title unchanged. A null folder opens the root.
        if (presenter != null) {
            this.currentFolder = folder;
            presenter.openFolder(folder);
        }
    }

    @Override
    public void onEntriesPreloaded(List<FeedKey> entries) {
        Log.d(TAG, "onEntriesPreloaded: entries={}", entries);
        // Null or empty results leave the button as it is. The sort reorders the caller's list in
        // place before each entry is converted.
        if (entries != null && !entries.isEmpty()) {
            Collections.sort(entries, AddFileUtils.entryComparator);

            List<AddFileEntry> list = new ArrayList<>(entries.size());
            for (FeedKey entry : entries) {
                list.add(AddFileUtils.toAddFileEntry(entry, null));
            }

            if (AddFileUtils.shouldHideFolderEntry(list)) {
                if (newFolderButton != null) {
                    Log.d(TAG, "onEntriesPreloaded: hide new folder button");
                    newFolderButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
