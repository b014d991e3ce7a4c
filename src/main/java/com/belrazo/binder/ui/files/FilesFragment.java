/*
 * Shows a binder's files and folders in a RecyclerView, driven by a FilesPresenter that pushes
 * data back through the BinderView callbacks such as showBinderList, showItems and showFolder.
 * onCreate builds the Board and the presenter from the fragment arguments. onViewCreated wires the
 * views, the FileAdapter and its data observer, restores the view mode and sort order, and then
 * attaches the presenter; onDestroyView detaches it and onDestroy destroys it. User actions either
 * change the adapter's selection state or open AlertDialogFragments whose tag and argument Bundle
 * carry the target, and onPositiveButtonClick turns those arguments back into model objects for
 * the presenter. Sort order is stored per user and binder, and the view mode goes to PrefsHelper;
 * the view mode and the open folder also go into the saved instance state.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import addfile.FileImportOptionsFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.ContextUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.binder.ui.widget.SignedFileOptionsDialog;
import com.belrazo.util.Log;

import app.binder.file.BinderFileItem;
import app.binder.file.BinderItemViewHolder;
import app.binder.file.BinderItemsView;
import app.binder.file.BinderProvider;
import app.binder.file.BinderView;
import app.binder.file.Lifecycle;
import app.binder.file.FileDetailFragment;
import app.binder.file.FilesPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.util4.BoardMeetUtil;
import app.util4.ChatPermissions;
import app.util4.DownloadHelper;
import app.util4.ChatFileUtils;
import app.util.FileNameUtils;
import app.util4.PostActivityUtil;
import app.util4.FileUriUtils;
import app.util4.FragmentUtil;
import util.MentionUtils;
import app.util4.PageDrawUtils;
import app.util4.SnackbarUtils;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;
import app.model.Bot;
import app.model.UserProfile;

import app.res.AnimRes;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.IntegerRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import res.StyleRes;

import app.meet3.MyProfileInteractorImpl;

import app.util5.SortOrderPersistentUtils;
import app.util5.BinderOrderStore;

import app.chat3.Chat;
import app.chat3.ChatController;

import app.invite.ui.InviteActionView;

import app.kit.ApplicationDelegate;
import app.ui.base.BaseViewFragment;
import app.boardlist.SelectBinderFragment;
import app.branding.OrgBranding;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.ui.listener.ResultCallback;
import app.chatconfig.ChatConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.meetings.model.BusEvent;
import app.meetings.model.MeetingEvent;
import share.ExportManager;
import feature.FeatureToggles;
import app.util6.FileHelper;
import binder.folder.select.SelectFolderFragment;
import files.ui.ItemListener;
import files.ui.ViewMode;
import app.meet.config.MeetConfig;
import app.mention2.MentionAdapter;
import notice.ChatNotice;
import org.parceler.Parcels;
import permission.PermissionRequester;
import app.core.KeyValueCache;
import notify.SdkManager;
import app.signature.ui.DeclineSignFragment;
import app.signature.ui.SignStatusFragment;
import icepick.Icepick;
import theme.ThemeUtils;

/**
 * Acts as the presenter's view, the click listener for every button wired in onViewCreated, the
 * adapter's item listener, the popup listener for the move/copy menu, and the divider filter used
 * in list mode.
 */
public class FilesFragment extends BaseViewFragment implements BinderView, View.OnClickListener,
        AdapterView.OnItemClickListener, ItemListener, PopupMenu.OnMenuItemClickListener,
        DividerItemDecoration.DividerFilter {
    private static final String TAG = "FilesFragment";

    private TextView folderTitleView;
    private View folderInfoView;
    private ImageView viewModeIcon;
    private Animation slideInAnim;
    private Animation slideOutAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAnim;
    private ViewFlipper contentFlipper;
    private ProgressBar progressBar;
    private TextView emptyMessageView;
    private View emptyStateView;
    private ImageView sortIcon;
    private TextView sortLabelView;
    private View bottomBar;
    private Button addButton;
    private Button selectButton;
    private Button cancelButton;
    private MaterialButton deleteButton;
    private MaterialButton moveButton;
    private MaterialButton shareButton;
    private MaterialButton doneButton;
    private Button selectAllToggle;
    private ContextThemeWrapper themeWrapper;
    private FileImportOptionsFragment bottomSheet;
    private TextView selectedCountView;
    private View emptyView;
    private View contextMenuView;
    private RecyclerView recyclerView;
    /**
     * Package-private so the Icepick injector can reach it. Holds the Parceler-wrapped
     * BinderFolderVO of the open folder, or null when no folder is open; showFolder keeps it
     * current and onViewCreated reopens that folder when it is set.
     */
    Parcelable mParcelable;
    private FileAdapter filesAdapter;
    private MentionAdapter listAdapter;
    /**
     * Created in onCreate or setBinder. Several methods cast it to Lifecycle or BinderProvider, so
     * any object stored here must also implement those interfaces.
     */
    private BinderItemsView presenter;
    private Board binder;
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * True while multi-selection is on. While it is set, shouldShowFile and shouldShowFolder
     * reject every item, so incremental presenter updates are not applied to the adapter.
     */
    private boolean selecting;
    /**
     * Cleared through setEmptyViewEnabled(false). canAddFiles requires it, so clearing it hides
     * the add button and the empty view.
     */
    private boolean emptyAllowed = true;
    /**
     * File whose download or open is in progress. Menu id 12 sets it, and every DownloadHelper
     * callback in showSignFileDialog clears it.
     */
    private BinderItem pendingFile = null;
    /**
     * Set by onPositionSelected and onPositionUnselected; onActivityResult for request 125 reads
     * it back, so it must still point at the file being declined when that result arrives.
     */
    private SignDocument pendingSignFile;
    private SignDocument contextSignFile;
    /**
     * Divider decoration filtered by shouldDraw. showListView adds it and showGridView removes it,
     * so dividers appear in list mode only.
     */
    private DividerItemDecoration selectionHelper;

    /**
     * Cancel-upload dialog, held so showItems can dismiss it when the matching upload completes.
     * onDestroy clears it.
     */
    private AlertDialogFragment pendingDialog;
    private boolean fromWorkflow;

    private InviteActionView callback;

    private ChatController chatController;
    private ChatConfig chatConfig;

    /**
     * Base name of the last sign file opened or declined; showEmptyState puts it in its alert
     * text.
     */
    private String signatureName;
    /**
     * Both sort fields are package-private for Icepick. They default to date, descending, until
     * loadSortOrder or a saved state replaces them.
     */
    FileAdapter.SortField mSortType = FileAdapter.SortField.DATE;
    FileAdapter.SortOrder mOrdering = FileAdapter.SortOrder.DESC;

    /**
     * Runs after each adapter change through the data observer, and from resetState. The empty
     * view needs both an adapter of only special items and canAddFiles, while the list and its
     * header take the opposite visibility. The select button needs a writable folder, at least one
     * file, a non-empty list and a closed add menu. For example, a read-only folder with two files
     * shows the list but keeps select hidden.
     */
    private void updateEmptyState() {
        if (emptyView != null && filesAdapter != null) {
            boolean emptyViewVisible = filesAdapter.isEveryItemSpecial();
            Log.d(TAG, "checkIfEmpty: emptyViewVisible={}", emptyViewVisible);
            emptyView.setVisibility(emptyViewVisible && canAddFiles() ? View.VISIBLE : View.GONE);
            if (recyclerView != null) {
                recyclerView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (selectButton != null) {
                boolean readOnlyFolder = presenter.isReadOnlyFolder();
                boolean hasSelectable = filesAdapter.hasFiles();
                selectButton.setVisibility(
                        (!readOnlyFolder && !emptyViewVisible && contextMenuView.getVisibility() == View.GONE && hasSelectable) ? View.VISIBLE : View.GONE);
            }
            if (emptyStateView != null) {
                emptyStateView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (presenter != null && emptyMessageView != null) {
                emptyMessageView.setText(getString(StringRes.empty_files_message));
            }
        }
    }

    /**
     * Child 1 is shown on entering selection mode and child 0 on leaving it. Buttons are refreshed
     * before the flip, so the bar that fades in already shows current counts and enabled states.
     */
    private void showFlipperChild(int child) {
        updateButtons();
        if (contentFlipper != null) {
            contentFlipper.setInAnimation(getActivity(), AnimRes.fade_in);
            contentFlipper.setOutAnimation(getActivity(), AnimRes.fade_out);
            contentFlipper.setDisplayedChild(child);
        }
    }

    /**
     * Recomputes the selection bar from the adapter's selected list. When the adapter or its
     * selected list is missing, move, share and delete are all disabled.
     */
    private void updateButtons() {
        if (presenter != null) {
            presenter.hasItems();
        }
        boolean enabled;
        List<BinderItem> binderFiles = null;
        if (filesAdapter != null && (binderFiles = filesAdapter.getSelectedFiles()) != null) {
            if (binderFiles.size() > 0) {
                selectedCountView.setTextColor(ThemeUtils.getColor(selectedCountView, ColorRes.count_text_active));
                // A LightingColorFilter with multiplier 0xFF000000 zeroes the drawable's RGB and
                // then adds the given colour, so the badge background becomes exactly that colour.
                selectedCountView.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, ThemeUtils.getColor(selectedCountView, ColorRes.count_background_active)));
            } else {
                selectedCountView.setTextColor(ThemeUtils.getColor(selectedCountView, ColorRes.count_text_inactive));
                selectedCountView.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, ThemeUtils.getColor(selectedCountView, ColorRes.count_background_inactive)));
            }
            selectedCountView.setText(ApplicationDelegate.formatString(StringRes.selected_count_format, binderFiles.size()).toUpperCase());

            // Move and share are enabled only when at least one item is selected.
            enabled = !binderFiles.isEmpty();
            hasNoFinishedFiles(binderFiles);
            binderFiles.isEmpty();
        } else {
            enabled = false;
        }

        // With no SDK config, copying counts as allowed. Move stays visible when copying is
        // allowed or presenter.hasItems() is true.
        boolean canCopyFiles = SdkManager.getInstance().getConfig() != null ? SdkManager.getInstance().getConfig().isCopyEnabled() : true;
        if (moveButton != null) {
            moveButton.setEnabled(enabled);
            moveButton.setVisibility(canCopyFiles || presenter.hasItems() ? View.VISIBLE : View.GONE);
        }
        if (shareButton != null) {
            shareButton.setEnabled(enabled);
        }
        if (deleteButton != null) {
            // Delete also needs every selected file to pass canSelectFile. When the rule fails the
            // button is only disabled, so once shown it stays visible.
            if (allSelectable(binderFiles) && enabled) {
                deleteButton.setEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setEnabled(false);
            }
        }

        if (selectAllToggle != null) {
            final boolean allSelected = (filesAdapter != null && filesAdapter.isAllSelected());
            // onSelectAllClick decides what to do from the tag, not the label, so the text and the
            // tag must always be set together.
            selectAllToggle.setText(allSelected ? StringRes.deselect_all : StringRes.select_all);
            selectAllToggle.setTag(allSelected ? "deselect" : "select_all");
        }
    }

    /**
     * Updates the progress bar only when the file's row is on screen, because only bound rows have
     * a view holder. GridLayoutManager is a subclass of LinearLayoutManager, so grid mode also
     * takes the first branch. For example, with rows 4 to 11 visible, a file at position 12 gets
     * no update.
     */
    public void updateProgress(BinderItem binderFile) {
        ProgressBar progressBar = null;
        if (recyclerView != null && filesAdapter != null) {
            int position = filesAdapter.indexOfFile(binderFile);
            int firstVisiblePosition = 0;
            int lastVisiblePosition = 0;

            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                firstVisiblePosition = llm.findFirstVisibleItemPosition();
                lastVisiblePosition = llm.findLastVisibleItemPosition();
            } else if (lm instanceof GridLayoutManager) {
                LinearLayoutManager glm = (GridLayoutManager) lm;
                firstVisiblePosition = glm.findFirstVisibleItemPosition();
                lastVisiblePosition = glm.findLastVisibleItemPosition();
            }

            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null && holder instanceof BinderItemViewHolder) {
                    BinderItemViewHolder itemHolder = (BinderItemViewHolder) holder;
                    progressBar = itemHolder.progressBar;
                }
            }
        }
        if (progressBar != null) {
            // The bar's tag holds the BinderFileItem it was last bound to. The identity comparison
            // makes sure a recycled holder now showing a different file is not updated.
            BinderEntity data = ((BinderFileItem) progressBar.getTag()).getTarget();
            if (data instanceof BinderItem && data == binderFile) {
                progressBar.setProgress((int) binderFile.getProgressPercent());
            }
        }
    }

    /**
     * Takes one of three paths. If the controller has an add-file handler, that handler takes over
     * after MeetConfig.setCallbacks(binder, null). Otherwise, if the controller has a loading
     * handler, the add menu opens only when it reports true. With neither, the menu opens at once.
     * A false result or onError leaves the screen unchanged.
     */
    private void onAddFileClick() {
        if (chatController != null && chatController.getAddFileHandler() != null) {
            MeetConfig.setCallbacks(binder, null);
            chatController.getAddFileHandler().onEvent(null, null);
        } else if (chatController != null && chatController.getLoading() != null) {
            chatController.getLoading().onEvent(addButton, new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) showAddButtons();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddButtons();
        }
    }

    /**
     * Uses the same loading-handler gate as onAddFileClick, without the add-file handler branch.
     * Selection mode starts only on a true result, or at once when there is no handler.
     */
    private void onSelectFileClick() {
        if (chatController != null && chatController.getLoading() != null) {
            chatController.getLoading().onEvent(selectButton, new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) enterSelectionMode();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectionMode();
        }
    }

    /**
     * Swaps the add and select buttons for the add menu and its done button. resetState reverses
     * this, and updateEmptyState reads contextMenuView so that select stays hidden while the menu
     * is open.
     */
    private void showAddButtons() {
        if (contextMenuView != null) {
            contextMenuView.setVisibility(View.VISIBLE);
        }
        if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }
        if (doneButton != null) {
            doneButton.setVisibility(View.VISIBLE);
        }
        if (selectButton != null) {
            selectButton.setVisibility(View.GONE);
        }
    }

    /**
     * When mSortType is null or matches no branch, the label keeps its previous text.
     */
    private void updateSortLabel() {
        if (mSortType == FileAdapter.SortField.DATE) {
            sortLabelView.setText(StringRes.sort_by_date);
        } else if (mSortType == FileAdapter.SortField.NAME) {
            sortLabelView.setText(StringRes.sort_by_name);
        } else if (mSortType == FileAdapter.SortField.TYPE) {
            sortLabelView.setText(StringRes.sort_by_type);
        }
    }

    /**
     * Any value other than ASC, including null, becomes ASC.
     */
    private void toggleSortOrder() {
        if (mOrdering == FileAdapter.SortOrder.ASC) {
            mOrdering = FileAdapter.SortOrder.DESC;
        } else {
            mOrdering = FileAdapter.SortOrder.ASC;
        }
    }

    /**
     * Forces selection mode on, including when it was off, and sets selecting, which blocks
     * incremental presenter updates. The view's tag comes from updateButtons: "select_all" selects
     * everything, "deselect" clears, and any other tag changes nothing.
     */
    private void onSelectAllClick(View v) {
        final String tag = (String) v.getTag();
        selecting = true;
        if (filesAdapter != null) {
            filesAdapter.setSelectionMode(true);
            if ("select_all".equals(tag)) {
                filesAdapter.selectAll();
            } else if ("deselect".equals(tag)) {
                filesAdapter.clearSelection();
            }
        }
        updateButtons();
    }

    // view mode 0 is the list, 1 the grid
    private void toggleViewMode() {
        // Passing true stores the new mode in PrefsHelper, so onViewCreated uses it as the default
        // on the next start without saved state.
        if (mLastViewMode == 0) {
            mLastViewMode = 1;
            showGridView(true);
        } else {
            mLastViewMode = 0;
            showListView(true);
        }
    }

    /**
     * Closes the add menu and shows the add button again when canAddFiles allows it.
     * updateEmptyState must run after contextMenuView is hidden, because it shows the select
     * button only while that view is gone.
     */
    private void resetState() {
        if (contextMenuView != null) {
            contextMenuView.setVisibility(View.GONE);
        }
        if (addButton != null) {
            addButton.setVisibility(canAddFiles() ? View.VISIBLE : View.GONE);
        }
        updateEmptyState();
        if (doneButton != null) {
            doneButton.setVisibility(View.GONE);
        }
        if (bottomSheet != null) {
            bottomSheet.scrollToTop();
        }
    }

    /**
     * Does nothing without a selection. Only the ids of each selected file go into the dialog, as
     * BinderFileVOs wrapped by Parceler under "files", so the arguments can live in a Bundle. The
     * confirm click is handled by onPositiveButtonClick under the same tag that single deletes
     * use.
     */
    private void showDeleteDialog() {
        if (filesAdapter == null) {
            return;
        }
        List<BinderItem> binderFiles = filesAdapter.getSelectedFiles();
        if (binderFiles == null || binderFiles.isEmpty()) {
            return;
        }

        AlertDialogFragment.Builder b = new AlertDialogFragment.Builder(getActivity());
        b.setTitle(ApplicationDelegate.getString(StringRes.delete));
        b.setMessage(ApplicationDelegate.getString(StringRes.delete_files_confirm));
        b.setPositiveButton(ApplicationDelegate.getString(StringRes.confirm_delete), this);
        b.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);

        Bundle data = new Bundle();
        List<EntityVO> list = new ArrayList<>();
        for (BinderItem binderFile : binderFiles) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(binderFile.getId());
            fileVO.setObjectId(binderFile.getObjectId());
            list.add(fileVO);
        }
        data.putParcelable("files", Parcels.wrap(list));
        b.setArguments(data);

        AlertDialogFragment dialog = b.create();
        super.showDialogFragment(dialog, "delete_file_dlg");
    }

    /**
     * Besides the presenter, onRenameClick, onDeleteClick and the confirm handler call this to
     * refuse an action on a failed item or a status2 30 sign file.
     */
    @Override
    public void finish2() {
        Toast.makeText(getContext(), StringRes.network_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets selecting before the adapter switches, so presenter updates are already filtered out
     * when rows redraw.
     */
    private void enterSelectionMode() {
        selecting = true;
        selectedCountView.setVisibility(View.VISIBLE);
        if (filesAdapter != null) {
            filesAdapter.setSelectionMode(true);
        }

        showFlipperChild(1);
    }

    /**
     * Resets the add menu and then leaves selection. cancel calls presenter.showLoading, so
     * hideLoading runs last and is the final loading call.
     */
    private void dismissAll() {
        resetState();
        cancel();
        if (presenter != null) {
            presenter.hideLoading();
        }
    }

    /**
     * Clears selecting so presenter updates reach the adapter again, turns adapter selection off
     * and flips the bar back to child 0. It also calls presenter.showLoading.
     */
    @Override
    public void cancel() {
        selecting = false;
        selectedCountView.setVisibility(View.GONE);
        if (filesAdapter != null) {
            filesAdapter.setSelectionMode(false);
        }
        if (presenter != null) {
            presenter.showLoading();
        }
        showFlipperChild(0);
    }

    /**
     * Adds each shown file that findItem cannot locate, so a file already in the adapter is not
     * added twice, then re-sorts once at the end. While selecting, nothing is added.
     */
    @Override
    public void showSearchResults(List<? extends BinderItem> files) {
        if (files != null && filesAdapter != null) {
            for (BinderItem binderFile : files) {
                if (shouldShowFile(binderFile) && filesAdapter.findItem(binderFile) == null) {
                    filesAdapter.addFile(binderFile);
                }
            }
            filesAdapter.refreshSort();
        }
    }

    /**
     * Replaces all folders and files at once; editability follows presenter.hasItems(). The select
     * button shows when the folder is not read-only, or there is no presenter, and the files list
     * is non-empty.
     */
    @Override
    public void showBinderList(List<Folder> folders, List<BinderItem> files) {
        if (filesAdapter != null) {
            boolean hasUploadPermission = presenter != null && presenter.hasItems();
            filesAdapter.setEditable(hasUploadPermission);
            filesAdapter.setItems(folders, files);
            boolean hasPosition = (null == presenter || !presenter.isReadOnlyFolder());
            selectButton.setVisibility((hasPosition && files != null && files.size() != 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies per-file changes. A file with status 10 gets only a progress update until the first
     * file of any other status appears; from then on, every later shown file also goes to
     * onItemChanged. For example, statuses 10, 0, 10 give progress for the first file,
     * onItemChanged for the second, and both for the third.
     */
    @Override
    public void showItems(List<? extends BinderItem> files) {
        if (files != null && filesAdapter != null) {
            // once set, stays set for the rest of the list
            boolean addable = false;
            for (BinderItem binderFile : files) {
                if (shouldShowFile(binderFile)) {
                    if (binderFile.getStatus() == 10) {
                        updateProgress(binderFile);
                    } else {
                        addable = true;
                    }
                    if (addable) {
                        filesAdapter.onItemChanged(binderFile);
                    }
                }

                // dismiss the uploading progress dialog, might have multiple files
                if (pendingDialog != null && pendingDialog.isAdded()) {
                    Bundle args = pendingDialog.getArguments();
                    String objectId = args.getString("objectId");
                    String itemId = args.getString("itemId");
                    // Matches on a completed upload whose objectId and itemId equal the dialog's
                    // arguments. Clearing the field afterwards makes later files skip this check.
                    if (binderFile.isUploadCompleted() && binderFile.getObjectId().equals(objectId) && binderFile.getId().equals(itemId)) {
                        pendingDialog.dismiss();
                        pendingDialog = null;
                    }
                }
            }
        }
    }

    /**
     * Shows an alert naming signatureName, which is last set when a sign file is opened or
     * declined; OK does nothing more.
     */
    @Override
    public void showEmptyState() {
        MXAlertDialog.showAlert(getContext(), getString(StringRes.sign_file_unavailable, signatureName),
                StringRes.ok, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDone() {
                    }
                });
    }

    /**
     * Needs pendingFile and an attached activity, otherwise it returns. When the permission
     * callback runs, it downloads the signed document if isDownload is true, so pendingFile must
     * then be a SignDocument, and the plain file otherwise. Each result goes to the presenter and
     * clears pendingFile, so only one such download is tracked at a time.
     */
    public void showSignFileDialog(final boolean isDownload) {
        if (null == pendingFile) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        permissionHelper.requestPermission(activity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (isDownload) {
                    DownloadHelper.downloadSignedFile(getActivity(), (Lifecycle) presenter, (SignDocument) pendingFile, new DownloadHelper.DownloadCallback() {
                        @Override
                        public void onResourceReady(String signatureUrl, Resource filePath) {
                            if (presenter != null) {
                                presenter.fetchPublicViewUrlForShare(signatureUrl, filePath, pendingFile);
                            }
                            pendingFile = null;
                        }

                        @Override
                        public void onPagesReady(String signatureUrl, List<Page> originalPages, boolean noSignatureEntry) {
                            if (presenter != null) {
                                presenter.showPages(signatureUrl, originalPages, noSignatureEntry);
                            }
                            pendingFile = null;
                        }
                    });
                } else {
                    DownloadHelper.downloadFile(getActivity(), (Lifecycle) presenter, pendingFile, new DownloadHelper.DownloadCallback() {
                        @Override
                        public void onResourceReady(String signatureUrl, Resource filePath) {
                            if (presenter != null) {
                                presenter.fetchPublicViewUrlForShare(signatureUrl, filePath, pendingFile);
                            }
                            pendingFile = null;

                        }

                        @Override
                        public void onPagesReady(String signatureUrl, List<Page> originalPages, boolean noSignatureEntry) {
                            if (presenter != null) {
                                presenter.showPages(signatureUrl, originalPages, noSignatureEntry);
                            }
                            pendingFile = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes each shown file. notifyDataSetChanged runs once per removed file, so the observer
     * and updateEmptyState also run once per file.
     */
    @Override
    public void showFiles(List<? extends BinderItem> files) {
        if (files != null && filesAdapter != null) {
            for (BinderItem binderFile : files) {
                if (shouldShowFile(binderFile)) {
                    filesAdapter.removeFile(binderFile);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Folders are refreshed in place through onItemChanged, with a full notify after each one;
     * nothing changes while selecting.
     */
    @Override
    public void showFolders(List<? extends Folder> folders) {
        if (folders != null && filesAdapter != null) {
            for (Folder folder : folders) {
                if (shouldShowFolder(folder)) {
                    filesAdapter.onItemChanged(folder);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The bottom bar is visible only while loading. The add button is recomputed on each call.
     */
    @Override
    public void setLoadingState(boolean isLoading) {
        addButton.setVisibility(canAddFiles() ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the download URL together with the service URL and records the download for the file.
     */
    @Override
    public void showFileDetails(String downloadUrl, String serviceUrl, BinderItem file) {
        DownloadHelper.openFile(getActivity(), Uri.parse(downloadUrl.toString()), serviceUrl);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void dismissDialog() {
        UiUtils.showShortToastRes(ApplicationDelegate.getAppContext(), StringRes.export_succeeded);
    }

    /**
     * A refresh closes the add menu and recomputes the empty state through resetState.
     */
    @Override
    public void onDataRefreshed() {
        resetState();
    }

    /**
     * Shows the refresh-unavailable alert; OK does nothing more.
     */
    @Override
    public void refresh() {
        MXAlertDialog.showAlert(getContext(), getString(StringRes.refresh_unavailable),
                StringRes.ok, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDone() {
                    }
                });
    }

    @Override
    public void showMessage(int messageCode, String message) {
    }

    /**
     * Both progress methods do nothing before the view exists, because progressBar is null until
     * onViewCreated.
     */
    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the add button again only while the add menu is closed, since showAddButtons hid it on
     * purpose. It then refreshes editability from presenter.hasItems() and rebinds every row.
     */
    @Override
    public void hideProgress3() {
        final boolean addButtonVisible = contextMenuView.getVisibility() == View.GONE;
        if (addButtonVisible) {
            addButton.setVisibility(canAddFiles() ? View.VISIBLE : View.GONE);
        }
        if (filesAdapter != null) {
            boolean hasUploadPermission = presenter != null && presenter.hasItems();
            filesAdapter.setEditable(hasUploadPermission);
            filesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs after a copy succeeds: shows a toast and leaves selection. When the target differs from
     * the binder in the arguments, the controller's copy handler, if any, takes the result and the
     * method returns; otherwise callback gets it when the open_copied_binder flag is on. A copy
     * into the same binder stops after the toast.
     */
    @Override
    public void showBinderInfo(UserBinder binderInfo) {
        UiUtils.showShortToastRes(ApplicationDelegate.getAppContext(), StringRes.copy_success);
        if (selecting) {
            cancel();
        }
        if (!BoardMeetUtil.isSameBinder(binderInfo, getUserBinder())) {
            if (chatController != null && chatController.getCopyHandler() != null) {
                chatController.getCopyHandler().onAction(new Chat(binderInfo));
                return;
            }
            if (callback != null) {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.open_copied_binder)) {
                    callback.onResult(binderInfo);
                }
            }
        }
    }

    /**
     * Points the import sheet at the folder, or at null for the top level, then updates the folder
     * header, the title and mParcelable.
     */
    @Override
    public void showFolder(Folder folder) {
        if (bottomSheet != null) {
            bottomSheet.setBinderFolder(folder);
        }

        if (folderInfoView != null) {
            // The slide-in plays only when the header was not already visible, so moving between
            // nested folders does not replay it; a null folder hides the header.
            if (folder != null && folderInfoView.getVisibility() != View.VISIBLE) {
                folderInfoView.setVisibility(View.VISIBLE);
                folderInfoView.startAnimation(slideInAnim);
            } else if (null == folder) {
                folderInfoView.setVisibility(View.GONE);
                folderInfoView.startAnimation(slideOutAnim);
            }
        }

        if (folderTitleView != null) {
            folderTitleView.setVisibility(folder != null ? View.VISIBLE : View.GONE);
            if (folderTitleView.getVisibility() == View.VISIBLE) {
                folderTitleView.startAnimation(fadeInAnim);
            } else {
                folderTitleView.startAnimation(fadeOutAnim);
            }

            // notes folders only offer the list mode
            boolean showViewModeIcon = true;
            // Type 30 uses the notes label, types 10 and 20 use fixed labels, any other type shows
            // the folder's own name, and no folder clears the title.
            if (folder != null && folder.getFolderType() == 30) {
                showViewModeIcon = false;
                folderTitleView.setText(StringRes.notes_folder);
            } else if (folder != null) {
                if (folder.getFolderType() == 10) {
                    folderTitleView.setText(getString(StringRes.flow_files));
                } else if (folder.getFolderType() == 20) {
                    folderTitleView.setText(getString(StringRes.action_files));
                } else {
                    folderTitleView.setText(folder.getName());
                }
            } else {
                folderTitleView.setText("");
            }
            viewModeIcon.setVisibility(showViewModeIcon ? View.VISIBLE : View.GONE);
        }

        // Stores a BinderFolderVO copy wrapped by Parceler, so a recreated view can reopen this
        // folder from the saved state.
        if (folder != null) {
            BinderFolderVO fvo = new BinderFolderVO();
            fvo.copyFrom(folder);
            mParcelable = Parcels.wrap(fvo);
        } else {
            mParcelable = null;
        }
    }

    /**
     * Passes false so view-mode switches driven by a folder do not overwrite the stored
     * preference. Folder type 30 forces the list without the adapter header; any other folder, or
     * none, uses mLastViewMode with the header.
     */
    @Override
    public void updateViewModeForFolder(Folder folder) {
        if (folder != null && folder.getFolderType() == 30) {
            showListView(false);
            filesAdapter.setShowHeader(false);
        } else {
            if (mLastViewMode == 1) {
                showGridView(false);
            } else {
                showListView(false);
            }
            filesAdapter.setShowHeader(true);
        }
    }

    /**
     * Removes each shown folder with a full notify after each; nothing changes while selecting.
     */
    @Override
    public void showBinderAccess(List<? extends Folder> users) {
        if (users != null && filesAdapter != null) {
            for (Folder folder : users) {
                if (shouldShowFolder(folder)) {
                    filesAdapter.removeFolder(folder);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both mention feeds go to listAdapter, which onCreate created with the binder as its source.
     */
    @Override
    public void showAttachments(List<GroupMembership> attachments) {
        MentionUtils.setMembers(listAdapter, attachments);
    }

    @Override
    public void showMembers(List<Bot> users) {
        MentionUtils.setBots(listAdapter, users);
    }

    /**
     * Runs after a move succeeds: shows a toast, leaves selection, and hands the binder to the
     * controller's move handler when one exists.
     */
    @Override
    public void showDocument(UserBinder binderInfo) {
        UiUtils.showShortToastRes(ApplicationDelegate.getAppContext(), StringRes.move_success);
        if (selecting) {
            cancel();
        }

        if (chatController != null && chatController.getMoveHandler() != null) {
            chatController.getMoveHandler().onAction(new Chat(binderInfo));
        }
    }

    /**
     * Adds each shown folder and re-sorts after each one.
     */
    @Override
    public void showBinders(List<? extends Folder> folders) {
        if (folders != null && filesAdapter != null) {
            for (Folder folder : folders) {
                if (shouldShowFolder(folder)) {
                    filesAdapter.addFolder(folder);
                    filesAdapter.refreshSort();
                }
            }
        }
    }

    /**
     * Does nothing without a presenter. If the controller has a share handler, it gets a
     * ChatNotice built from alert and position and nothing else runs. Otherwise the shared
     * ExportManager is released and re-bound to this activity and presenter before use. Folder and
     * List targets open its share dialog, a BinderItem is opened through ChatFileUtils.openItem,
     * and any other target type does nothing.
     */
    @Override
    public <T> void showAlert(T target, String alert, String title, String position) {
        if (presenter != null) {
            if (chatController != null && chatController.getShareHandler() != null) {
                chatController.getShareHandler().onEvent(null, new ChatNotice(alert, position));
                return;
            }
            ExportManager.getInstance().release();
            ExportManager.getInstance().setActivity(getActivity());
            ExportManager.getInstance().setBinder((Lifecycle) presenter);
            if (target instanceof Folder) {
                ExportManager.getInstance().setTarget((Folder) target);
                ExportManager.getInstance().showShareDialog(true, false, alert, 3);
            } else if (target instanceof BinderItem) {
                ChatFileUtils.openItem((Lifecycle) presenter, (BinderItem) target, alert);
            } else if (target instanceof List) {
                ExportManager.getInstance().setTarget(target);
                ExportManager.getInstance().showShareDialog(true, false, alert, 3);
            }
        }
    }

    @Override
    public void moveBinder(Folder dstFolder, Folder srcFolder) {
    }

    @Override
    public <T> void showActionResult(T target, int actionType, String name) {
    }

    /**
     * Builds one email carrying every file that exists on disk as a stream URI; missing files are
     * skipped. The real intent is ACTION_SEND_MULTIPLE, and the ACTION_SENDTO mailto selector
     * limits the chooser to apps that handle mail. The subject uses the binder's display name.
     */
    @Override
    public void uploadFiles(List<File> files) {
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (File file : files) {
            if (file.exists()) {
                fileUris.add(FileUriUtils.getFileUri(requireContext(), file));
            }
        }
        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        emailIntent.setType("*/*");
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringRes.email_subject_format, BoardMeetUtil.getDisplayName(binder)));

        final Intent pickerIntent = new Intent(Intent.ACTION_SENDTO);
        pickerIntent.setData(Uri.parse("mailto:"));
        emailIntent.setSelector(pickerIntent);
        startActivity(Intent.createChooser(emailIntent, getResources().getString(StringRes.send_email_chooser_title)));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Ids 0 and 1 are the move and copy entries added by showActionsMenu. Copy goes through
        // getSelectedFiles and needs a non-empty list; move passes the adapter's selection as it
        // is.
        switch (item.getItemId()) {
        case 0:
            if (filesAdapter != null) {
                moveFiles(filesAdapter.getSelectedFiles());
            }
            break;
        case 1:
            List<BinderItem> binderFiles = getSelectedFiles();
            if (binderFiles != null && !binderFiles.isEmpty()) {
                copyFiles(binderFiles);
            }
            break;
        }
        return false;
    }

    /**
     * Divider filter: a divider is drawn only for rows whose item is neither named nor a folder. A
     * missing adapter or item draws nothing.
     */
    @Override
    public boolean shouldDraw(RecyclerView parent, int itemPosition, long itemId) {
        if (filesAdapter != null) {
            BinderFileItem item = filesAdapter.getItem(itemPosition);
            if (null == item) {
                return false;
            }
            return !item.isNamed() && !item.isFolder();
        }

        return false;
    }

    /**
     * resetState runs first, so tapping any row also closes the add menu. The row then goes to the
     * create-folder dialog, the folder opener or the file opener, in that order of checks.
     */
    @Override
    public void onItemChosen(View itemView, int position, long id) {

        if (null == filesAdapter) {
            return;
        }

        final BinderFileItem item = filesAdapter.getItem(position);
        if (item == null) {
            return;
        }
        resetState();
        if (item.isCreateFolderItem()) {
            showCreateFolderDialog();
        } else if (item.isFolder()) {
            onFolderItemClick(item);
        } else {
            onFileItemClick(item);
        }
    }

    int mLastViewMode;

    /**
     * A long press on a file asks whether to cancel its upload; folder targets and missing items
     * are ignored.
     */
    @Override
    public void onItemHeld(View itemView, int position, long itemId) {
        if (filesAdapter == null) {
            return;
        }
        final BinderFileItem item = filesAdapter.getItem(position);
        if (null == item) {
            return;
        }

        BinderEntity data = item.getTarget();
        if (data instanceof BinderItem) {
            showCancelUploadDialog((BinderItem) data);
        }
    }

    /**
     * Any single tap on an item switches between list and grid, just like the view-mode icon.
     */
    @Override
    public void onItemTapped(View itemView, int position, long itemId) {
        toggleViewMode();
    }

    /**
     * Opens the item menu behind the same loading-handler gate as onAddFileClick. A null item is
     * passed on, and showFileMenu then returns.
     */
    @Override
    public void onItemDoubleTapped(View itemView, int position, long itemId) {
        if (null == filesAdapter) {
            return;
        }
        final BinderFileItem item = filesAdapter.getItem(position);
        if (chatController != null && chatController.getLoading() != null) {
            chatController.getLoading().onEvent(itemView, new ResultCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) showFileMenu(itemView, item);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showFileMenu(itemView, item);
        }
    }

    /**
     * Assumes the item is a SignDocument. It opens the decline screen with request 125, and
     * onActivityResult uses pendingSignFile as it is set here.
     */
    @Override
    public void onPositionSelected(int position) {
        // Returns early when the context is no longer valid, there is no adapter, or there is no
        // item at the position.
        if (!ContextUtils.isValid(getContext())) {
            return;
        }
        if (filesAdapter == null) {
            return;
        }
        BinderFileItem item = filesAdapter.getItem(position);
        if (item == null) {
            return;
        }

        pendingSignFile = (SignDocument) item.getTarget();
        signatureName = FileNameUtils.getBaseName(pendingSignFile.getName());
        // Copies the fragment's arguments so the decline screen also gets the binder identity,
        // then adds the sign file and the binder VO.
        final Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", pendingSignFile);
        BinderObjectVO boVO = new BinderObjectVO();
        boVO.copyFrom(binder);
        args.putParcelable("BinderObjectVO", Parcels.wrap(boVO));

        UiUtils.startStackActivityForResultFromFragmentSimple(getActivity(), this, 125, Navigator.getActivityClass(8), DeclineSignFragment.class.getName(), args);
    }

    /**
     * Opens the signature initials screen with the binder and the file's ids. It uses the
     * application context and expects no result, unlike onPositionSelected.
     */
    @Override
    public void onPositionUnselected(int position) {
        if (!ContextUtils.isValid(getContext())) {
            return;
        }
        if (filesAdapter == null) {
            return;
        }
        BinderFileItem item = filesAdapter.getItem(position);
        if (item == null) {
            return;
        }

        pendingSignFile = (SignDocument) item.getTarget();
        BinderObjectVO boVO = new BinderObjectVO();
        boVO.copyFrom(binder);
        BinderFileVO bfVO = new BinderFileVO();
        bfVO.setObjectId(pendingSignFile.getObjectId());
        bfVO.setItemId(pendingSignFile.getId());
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(boVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(bfVO));
        UiUtils.startStackActivityWithFragmentName(ApplicationDelegate.getAppContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), args);
    }

    /**
     * Does nothing before the view exists, when addButton is null. Passing false makes canAddFiles
     * false, which hides the add button, and a visible empty view is then hidden too, since
     * updateEmptyState shows it only alongside adding.
     */
    public void setEmptyViewEnabled(boolean enabled) {
        this.emptyAllowed = enabled;
        if (addButton != null) {
            addButton.setVisibility(canAddFiles() ? View.VISIBLE : View.GONE);
            if (emptyView != null) {
                if (emptyView.getVisibility() == View.VISIBLE && addButton.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Each selection change recounts the selection and refreshes the bar's enabled states.
     */
    @Override
    public void onItemSelectionChanged(View itemView, int position, long itemId, boolean selected) {
        updateButtons();
    }

    /**
     * Only re-sorts the adapter with its current sort settings.
     */
    @Override
    public void hideMenu() {
        if (filesAdapter != null) {
            filesAdapter.refreshSort();
        }
    }

    /**
     * Rebinds the fragment to another binder. The old presenter is detached and destroyed first,
     * so it stops calling this view. The arguments are rewritten in the form they came in,
     * binder_id if it was present and otherwise UserBinderVO, so a recreated fragment loads the
     * new binder. The new presenter is attached at once, whereas onCreate leaves attaching to
     * onViewCreated.
     */
    private void setBinder(UserBinder binder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
            presenter = null;
        }

        this.binder = new Board();
        this.binder.setObjectId(binder.getBinderId());
        if (getArguments() != null) {
            String binderId = getArguments().getString("binder_id");
            if (!TextUtils.isEmpty(binderId)) {
                getArguments().putString("binder_id", binder.getBinderId());
            } else {
                UserBinderVO userBinderVO = UserBinderVO.fromUserBinder(binder);
                getArguments().putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            }
        }

        presenter = new FilesPresenter();
        presenter.bindModel(this.binder);
        presenter.attachView(this);

        final KeyValueCache kvc = KeyValueCache.getInstance();
        // The chat controller is looked up by binder id in KeyValueCache. chatConfig is replaced
        // only when a controller is found.
        chatController = (ChatController) kvc.get(binder.getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getHandler();
        }
    }

    /**
     * Every MeetingEvent from the EventBus rebinds the fragment to the event's binder. A
     * CREATE_FOLDER event with a non-empty subtitle also passes that subtitle to
     * presenter.showErrorMessage, the same call onCreateFolderConfirmed uses for a typed name.
     */
    @Subscribe
    public void processEvents(MeetingEvent event) {
        final UserBinder binder = event.getTask();
        setBinder(binder);
        if (event.getType() == MeetingEvent.MeetingEventType.CREATE_FOLDER) {
            if (presenter != null) {
                if (!TextUtils.isEmpty(event.getSubtitle())) {
                    presenter.showErrorMessage(event.getSubtitle());
                }
            }
        }
    }

    /**
     * Returns true when it handled back. An open add menu is closed first; otherwise, when the
     * presenter reports an open folder through BinderProvider.getBinder(), dismissAll runs. False
     * lets the host handle back.
     */
    public boolean onBackPressed() {
        if (contextMenuView != null && contextMenuView.getVisibility() == View.VISIBLE) {
            resetState();
            return true;
        }
        if (presenter != null && ((BinderProvider) presenter).getBinder() != null) {
            dismissAll();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // folder_back and folder_title both run dismissAll, and the sort label and sort icon both
        // open the sort menu.
        final int id = v.getId();
        if (id == IdRes.btn_cancel_selection) {
            cancel();
        } else if (id == IdRes.btn_delete) {
            showDeleteSelected();
        } else if (id == IdRes.folder_back) {
            dismissAll();
        } else if (id == IdRes.btn_move) {
            // With no SDK config, copying counts as enabled, as in the other copy checks.
            if (SdkManager.getInstance().getConfig() == null || SdkManager.getInstance().getConfig().isCopyEnabled()) {
                showActionsMenu(v);
            } else {
                if (filesAdapter != null) {
                    moveFiles(filesAdapter.getSelectedFiles());
                }
            }
        } else if (id == IdRes.btn_share) {
            onShareFiles();
        } else if (id == IdRes.folder_title) {
            dismissAll();
        } else if (id == IdRes.btn_select) {
            onSelectFileClick();
        } else if (id == IdRes.btn_select_all) {
            onSelectAllClick(v);
        } else if (id == IdRes.btn_add_file) {
            onAddFileClick();
        } else if (id == IdRes.btn_close_add_menu) {
            resetState();
        } else if (id == IdRes.view_mode_icon) {
            toggleViewMode();
        } else if (id == IdRes.sort_label || id == IdRes.sort_icon) {
            showSortMenu(v);
        }
    }

    /**
     * Each pick re-sorts the adapter, stores the choice for the current user and binder, and
     * updates the label.
     */
    private void showSortMenu(View v) {
        final PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item's order attribute is mapped through SortField.fromValue, so the order
                // values in the files_sort menu must match the enum values.
                FileAdapter.SortField selectedSortField = FileAdapter.SortField.fromValue(item.getOrder());
                // Picking the current field flips its order, and a new field starts at a fixed
                // order: descending for date, ascending for name and type. For example, from name
                // ascending, tapping name gives name descending, and tapping date then gives date
                // descending.
                if (mSortType != selectedSortField) {
                    mSortType = selectedSortField;
                    if (mSortType == FileAdapter.SortField.DATE) {
                        mOrdering = FileAdapter.SortOrder.DESC;
                    } else {
                        mOrdering = FileAdapter.SortOrder.ASC;
                    }
                } else {
                    toggleSortOrder();
                }
                if (filesAdapter != null) {
                    filesAdapter.setSortOrder(mSortType, mOrdering);
                    filesAdapter.refreshSort();
                }

                // The persisted form stores the field as the text "date", "name" or "type", which
                // loadSortOrder reads back with the same strings.
                BinderOrderStore.SortOrder so = new BinderOrderStore.SortOrder();
                if (mSortType == FileAdapter.SortField.DATE) {
                    so.setOrderBy("date");
                } else if (mSortType == FileAdapter.SortField.NAME) {
                    so.setOrderBy("name");
                } else if (mSortType == FileAdapter.SortField.TYPE) {
                    so.setOrderBy("type");
                }
                if (mOrdering == FileAdapter.SortOrder.DESC) {
                    so.setDescending();
                } else {
                    so.setAscending();
                }
                final String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
                SortOrderPersistentUtils.setUserOrder(userId, binder.getObjectId(), so);
                updateSortLabel();

                return false;
            }
        });

        final MenuInflater mi = menu.getMenuInflater();
        final Menu m = menu.getMenu();
        mi.inflate(MenuRes.files_sort, m);

        // Falls back to date so that getValue below cannot be called on null.
        if (mSortType == null) {
            mSortType = FileAdapter.SortField.DATE;
        }

        // mark the current sort item with the ordering arrow
        m.getItem(mSortType.getValue()).setTitle(
                String.format("%s\t%s", m.getItem(mSortType.getValue()).getTitle(),
                        mOrdering == FileAdapter.SortOrder.ASC ? "↑" : "↓"));

        menu.show();
    }

    /**
     * Reads the stored order for the current user and this binder. A missing store, entry or file
     * order keeps the current fields. An unknown orderBy keeps the field but still applies the
     * stored direction. onViewCreated calls it before the adapter takes mSortType and mOrdering.
     */
    private void loadSortOrder() {
        BinderOrderStore store = SortOrderPersistentUtils.getUserOrder(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        if (store != null) {
            BinderOrderStore.BinderOrders entry = store.getOrdersFor(binder.getObjectId());
            if (entry != null) {
                BinderOrderStore.SortOrder so = entry.getFileOrder();
                if (so != null) {
                    mOrdering = so.isAscending() ? FileAdapter.SortOrder.ASC : FileAdapter.SortOrder.DESC;
                    if (so.getOrderBy().equals("name")) {
                        mSortType = FileAdapter.SortField.NAME;
                    } else if (so.getOrderBy().equals("date")) {
                        mSortType = FileAdapter.SortField.DATE;
                    } else if (so.getOrderBy().equals("type")) {
                        mSortType = FileAdapter.SortField.TYPE;
                    }
                }
            }
        }
    }

    /**
     * Folders go to the folder handler and everything else to the file handler, both keyed by the
     * menu ids that showFileMenu added; the click is always reported as consumed.
     */
    private boolean onMenuItemSelected(BinderFileItem item, MenuItem menuItem) {
        if (item.isFolder()) {
            onSelectionMenuItem(item, menuItem.getItemId());
        } else {
            onFileMenuItem(item, menuItem.getItemId());
        }
        return true;
    }

    /**
     * Refused during multi-selection. Create starts disabled, and the watcher enables it only for
     * a name that is non-empty after trimming, so "   " keeps it off. The button is fetched from
     * the result of show(), because AlertDialog buttons exist only once the dialog is shown. The
     * dismiss listener runs on both create and cancel and hides the keyboard.
     */
    public void showCreateFolderDialog() {

        if (filesAdapter != null && filesAdapter.isSelectionMode()) {
            // disable creating folder on selection mode
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }

        final View view = LayoutInflater.from(requireContext()).inflate(LayoutRes.dialog_create_folder, null);
        final EditText nameEdit = (EditText) view.findViewById(IdRes.folder_name_edit);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(IdRes.folder_name_layout);
        inputLayout.setHint(StringRes.folder_name_hint);
        final Button positiveButton = new MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.new_folder).setView(view)
                .setPositiveButton(StringRes.create, (di, which) -> onCreateFolderConfirmed(nameEdit, di, which)).setNegativeButton(StringRes.cancel, null)
                .setOnDismissListener(di -> onCreateFolderCancelled(nameEdit, di)).show().getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveButton.setEnabled(s != null && s.toString().trim().length() > 0);
            }
        });
    }

    /**
     * Sends the trimmed name to presenter.showErrorMessage. A blank name is ignored, though the
     * disabled button already prevents that case.
     */
    private void onCreateFolderConfirmed(EditText nameEdit, DialogInterface self, int which) {
        String name = nameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            if (presenter != null) {
                presenter.showErrorMessage(name);
            }
        }
    }

    private void onCreateFolderCancelled(EditText nameEdit, DialogInterface self) {
        UiUtils.hideKeyboardForView(requireActivity(), nameEdit);
    }

    /**
     * Kept in pendingDialog so showItems can dismiss it once that upload completes. The objectId
     * and itemId arguments are read both there and by the confirm handler.
     */
    private void showCancelUploadDialog(BinderItem binderFile) {
        if (null == binderFile) {
            return;
        }

        AlertDialogFragment.Builder b = new AlertDialogFragment.Builder(getActivity());
        b.setMessage(ApplicationDelegate.getString(StringRes.cancel_upload_confirm));
        b.setPositiveButton(ApplicationDelegate.getString(StringRes.delete), this);
        b.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);

        Bundle data = new Bundle();
        data.putString("objectId", binderFile.getObjectId());
        data.putString("itemId", binderFile.getId());
        b.setArguments(data);

        pendingDialog = b.create();
        super.showDialogFragment(pendingDialog, "cancel_uploading_dlg");
    }

    /**
     * Builds the item's popup from menu ids mapped to labels. SparseIntArray keeps its keys
     * sorted, so entries appear in id order, file info at -10 first and open-for-editing at 12
     * last, whatever the put order. onFileMenuItem and onSelectionMenuItem dispatch on these same
     * ids, so a new entry needs a case there too.
     */
    private void showFileMenu(View v, BinderFileItem item) {
        if (null == item || null == item.getTarget()) {
            return;
        }
        BinderEntity data = item.getTarget();

        ChatPermissions permissions = new ChatPermissions(binder, presenter.canEdit());
        // Deleting a folder needs isWithinTime for the current user's id as well as the
        // delete-folder permission.
        boolean isOwner = ChatFileUtils.isWithinTime(item, BoardMeetUtil.getMyId(chatConfig));

        // add what we have
        SparseIntArray itemArray = new SparseIntArray();
        if (item.isFolder()) {
            // Folders of item type 10 are never offered rename.
            if ((item.getType() != 10) && permissions.canRename()) {
                itemArray.put(9, StringRes.rename_folder);
            }
            if (isOwner && permissions.canDeleteFolder()) {
                itemArray.put(11, StringRes.delete_folder);
            }
        } else if (item.isSignatureItem()) {
            SignDocument signFile = (SignDocument) data;
            contextSignFile = signFile;
            itemArray.put(-10, StringRes.file_info);
            if (ChatFileUtils.isEditable(signFile, false)) {
                itemArray.put(3, StringRes.sign_status);
            }
            if (ChatFileUtils.canShare(signFile) && permissions.canShareSignFile()) {
                itemArray.put(4, StringRes.share);
            }
            if (ChatFileUtils.hasLargeImage(signFile) && permissions.canEditSignFile()) {
                itemArray.put(12, StringRes.open_for_editing);
            }

        } else {
            BinderItem binderFile = (BinderItem) data;
            Folder folder = binderFile.getParent();
            boolean inActionFolder;
            boolean renamable;
            if (folder != null && folder.getFolderType() == 20) {
                inActionFolder = true;
                renamable = !(binderFile.getAttachedTransaction() != null && binderFile.getAttachedTransaction().getStatus() == 0);
            } else {
                inActionFolder = false;
                renamable = true;
            }
            boolean handwritingCommented = PageDrawUtils.hasHandwritingComments(binderFile);
            boolean isPersonal = BoardMeetUtil.isPersonal(binder);
            itemArray.put(-10, StringRes.file_info);
            boolean isPageConvertible = PageDrawUtils.isPageConvertible(binderFile);
            if (isPersonal && isPageConvertible && PageDrawUtils.canAutoSave(binderFile)) {
                itemArray.put(-9, StringRes.note_auto_save);
            }
            if (isPersonal && MyProfileInteractorImpl.getInstance().getCurrentUser().isEditableByEnabled() && isPageConvertible && !inActionFolder) {
                itemArray.put(-8, StringRes.editable_by);
            }
            if (permissions.canMove() && !inActionFolder) {
                itemArray.put(0, StringRes.move);
            }
            if (permissions.canCopy()) {
                itemArray.put(1, StringRes.copy);
            }
            if (PageDrawUtils.canDiscuss(binderFile.getFirstPage()) && permissions.canDiscuss() && !inActionFolder) {
                itemArray.put(2, StringRes.start_chat);
            }
            if (permissions.canShare()) {
                itemArray.put(4, StringRes.share);
            }
            if (permissions.canAddTodo() && !inActionFolder && !isPageConvertible && !handwritingCommented) {
                itemArray.put(5, StringRes.add_todo);
            }
            if (permissions.canCreateAction() && !inActionFolder && !isPageConvertible && !handwritingCommented) {
                itemArray.put(6, StringRes.new_file_action);
            }
            if (permissions.canCreateRequest() && !inActionFolder && !isPageConvertible && !handwritingCommented) {
                itemArray.put(7, StringRes.new_file_request);
            }
            if (permissions.canRename() && renamable) {
                itemArray.put(9, StringRes.rename_file);
            }
            if (permissions.canRequestSignature()) {
                // The same id 10 is labelled as viewing the existing request when the file has a
                // sign request id, and as a new request otherwise.
                itemArray.put(10, !TextUtils.isEmpty(binderFile.getSignRequestId()) ? StringRes.view_signature_request : StringRes.request_signature);
            }
            if (canSelectFile(binderFile) && !inActionFolder) {
                itemArray.put(11, StringRes.delete_file);
            }
            if (permissions.canEdit()) {
                itemArray.put(12, StringRes.open_for_editing);
            }
        }

        // construct PopupMenu
        final PopupMenu menu = new PopupMenu(themeWrapper, v);
        final Menu m = menu.getMenu();
        for (int i = 0; i < itemArray.size(); i++) {
            m.add(Menu.NONE, itemArray.keyAt(i), Menu.NONE, itemArray.valueAt(i));
        }

        // The lambda captures the BinderFileItem, so the handler knows which item the menu belongs
        // to.
        menu.setOnMenuItemClickListener(item1 -> onMenuItemSelected(item, item1));
        menu.show();
    }

    // true unless some file in the non-empty list has state 0
    private boolean hasNoFinishedFiles(List<BinderItem> binderFiles) {
        if (null == binderFiles || binderFiles.isEmpty()) {
            return false;
        }
        for (BinderItem binderFile : binderFiles) {
            if (binderFile != null && binderFile.getStatus() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call builds a new ChatPermissions, so allSelectable builds one per selected file.
     */
    private boolean canSelectFile(BinderItem binderFile) {
        final long myId = BoardMeetUtil.getMyId(chatConfig);
        final ChatPermissions permissions = new ChatPermissions(binder, presenter.canEdit());
        return ChatFileUtils.isItemWithinTime(binderFile, myId) && ChatFileUtils.canPreview(binderFile) && permissions.canDeleteFile();
    }

    /**
     * Returns true for a null or empty list and stops at the first file that fails.
     */
    private boolean allSelectable(List<BinderItem> binderFiles) {
        if (null != binderFiles) {
            for (BinderItem binderFile : binderFiles) {
                if (!canSelectFile(binderFile)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every condition must hold: a presenter with hasItems() true, uploads enabled in the SDK
     * config, uploads allowed by chatConfig, emptyAllowed, not restricted, and the binder not
     * archived. A missing SDK config or chatConfig counts as allowing uploads.
     */
    private boolean canAddFiles() {
        boolean isCompliance = chatConfig != null ? chatConfig.isUploadAllowed() : true;
        boolean hasPermission = SdkManager.getInstance().getConfig() != null ? SdkManager.getInstance().getConfig().isUploadEnabled() : true;
        return presenter != null && presenter.hasItems() && hasPermission && isCompliance && emptyAllowed && !isRestricted()
                && !BoardMeetUtil.isArchived(binder);
    }

    /**
     * For a flow binder viewed by a non-owner, any admin that isHost restricts at once; otherwise
     * the first member that isHost decides through its isRestricted flag. If neither applies, or
     * the viewer is the owner, flow type 20 or 10 restricts and any other binder does not. For
     * example, a non-owner whose host is an unrestricted member gets false even for flow type 20.
     */
    private boolean isRestricted() {
        if (BoardMeetUtil.isFlowBinder(binder) && !binder.getMyself().isOwner()) {
            final List<GroupMembership> admins = binder.getAdmins();
            for (GroupMembership admin : admins) {
                if (admin.isHost()) {
                    return true;
                }
            }

            final List<GroupMembership> members = binder.getMembers();
            for (GroupMembership member : members) {
                if (member.isHost()) {
                    return member.isRestricted();
                }
            }
        }
        return BoardMeetUtil.isFlowBinder(binder)
                && (BoardMeetUtil.getFlowType(binder) == 20 || BoardMeetUtil.getFlowType(binder) == 10);
    }

    private void showActionsMenu(View v) {
        List<BinderItem> binderFiles = filesAdapter.getSelectedFiles();
        long myId = BoardMeetUtil.getMyId(chatConfig);
        if (binderFiles != null && myId >= 0L) {
            Iterator<BinderItem> iterator = binderFiles.iterator();
            while (iterator.hasNext() && !ChatFileUtils.isItemWithinTime(iterator.next(), myId)) {
            }
        }
        // Move is offered when presenter.hasItems() is true, and copy when the SDK config allows
        // it or is missing. This fragment handles the clicks in onMenuItemClick, and an empty menu
        // is never shown.
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), StyleRes.popup_menu_theme);
        final PopupMenu popupMenu = new PopupMenu(wrapper, v);
        popupMenu.setOnMenuItemClickListener(this);

        boolean sdk = SdkManager.getInstance().getConfig() == null || SdkManager.getInstance().getConfig().isCopyEnabled();

        if (presenter != null && presenter.hasItems()) {
            Menu m = popupMenu.getMenu();
            m.add(0, 0, 0, StringRes.move);
        }

        if (sdk) {
            Menu m = popupMenu.getMenu();
            m.add(0, 1, 0, StringRes.copy);
        }

        if (popupMenu.getMenu().size() > 0) {
            popupMenu.show();
        }
    }

    private void onFileMenuItem(BinderFileItem item, int menuId) {
        BinderEntity data = item.getTarget();
        BinderItem binderFile = data instanceof BinderItem ? (BinderItem) data : null;
        switch (menuId) {
        case -10:
            onFileInfoClick(item);
            break;
        case -9:
            data = item.getTarget();
            if (data instanceof BinderItem) {
                BinderItem file = (BinderItem) data;
                Page page = file.getFirstPage();
                startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), page));
            } else {
                Log.w(TAG, "open note auto save settings: unknown file!");
            }
            break;
        case -8:
            onEditableByClick(item);
            break;
        case 0:
            if (binderFile != null) {
                final List<BinderItem> binderFiles = new ArrayList<>();
                binderFiles.add(binderFile);
                moveFiles(binderFiles);
            }
            break;
        case 1:
            if (binderFile != null) {
                final List<BinderItem> binderFiles = new ArrayList<>();
                binderFiles.add(binderFile);
                copyFiles(binderFiles);
            }
            break;
        case 3:
            onSignFileClick(item);
            break;
        case 4:
            onShareClick(item);
            break;
        case 5:
            if (binderFile == null) {
                Log.w(TAG, "MENU_ID_ADD_TODO: invalid file!");
            } else {
                startActivity(NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 79, binderFile));
            }
            break;
        case 6:
        case 7:
            if (binderFile == null) {
                Log.w(TAG, "fileInfoClicked: new action, invalid file!");
            } else {
                startActivity(menuId == 6
                        ? NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 10, binderFile)
                        : NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 20, binderFile));
            }
            break;
        case 9:
            onRenameClick(item);
            break;
        case 10:
            onRequestSignature(item);
            break;
        case 11:
            onDeleteClick(item);
            break;
        case 12:
            if (binderFile != null) {
                // pendingFile is set before either path, because showSignFileDialog reads it. A
                // sign document with a thumbnail lets the user choose how to open it.
                pendingFile = binderFile;
                if (binderFile instanceof SignDocument && ChatFileUtils.hasThumbnail((SignDocument) binderFile)) {
                    showSignOptions();
                } else {
                    showSignFileDialog(false);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opening as a file takes the plain download path, and opening as a signature takes the signed
     * path. Both read pendingFile, which onFileMenuItem set.
     */
    private void showSignOptions() {
        SignedFileOptionsDialog builder = new SignedFileOptionsDialog(getActivity());
        builder.setListener(new SignedFileOptionsDialog.OnOptionSelectedListener() {
            @Override
            public void onOpenAsFile() {
                showSignFileDialog(false);
            }

            @Override
            public void onOpenAsSignature() {
                showSignFileDialog(true);
            }
        });
        builder.show();
    }

    /**
     * Handles folder menu ids; showFileMenu gives folders only rename (9) and delete (11).
     */
    private void onSelectionMenuItem(BinderFileItem item, int menuId) {
        switch (menuId) {
        case 4:
            onShareClick(item);
            break;
        case 9:
            onRenameClick(item);
            break;
        case 11:
            onDeleteFolderClick(item);
            break;
        default:
            break;
        }
    }

    /**
     * Failed items are refused with the error toast. The dialog prefills the name without its
     * extension and carries a VO with the ids and the sign flag, so the confirm handler can
     * rebuild the right model type. onCreateCustomView supplies the body for the rename_file_dlg
     * tag.
     */
    private void onRenameClick(BinderFileItem item) {
        if (null == item) {
            return;
        }
        if (item.isFailed()) {
            finish2();
        } else {
            Context context = requireContext();
            AlertDialogFragment.Builder b = new AlertDialogFragment.Builder(context);
            if (item.isFolder()) {
                b.setTitle(ApplicationDelegate.getString(StringRes.rename_folder));
            } else {
                b.setTitle(ApplicationDelegate.getString(StringRes.rename_file));
            }
            b.setPositiveButton(ApplicationDelegate.getString(StringRes.rename), this);
            b.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);

            Bundle data = new Bundle();
            data.putString("defaultText", FileHelper.removeExtension(item.getName()));
            BinderEntity entity = item.getTarget();
            if (entity instanceof Folder) {
                BinderFolderVO vo = new BinderFolderVO();
                vo.setItemId(entity.getId());
                vo.setObjectId(entity.getObjectId());
                data.putParcelable("entity", Parcels.wrap(vo));
            } else if (entity instanceof BinderItem) {
                BinderFileVO vo = new BinderFileVO();
                vo.setItemId(entity.getId());
                vo.setObjectId(entity.getObjectId());
                if (item.isSignatureItem()) {
                    vo.setSignFile(true);
                }
                data.putParcelable("entity", Parcels.wrap(vo));
            }
            b.setArguments(data);

            AlertDialogFragment dialog = b.create();
            super.showDialogFragment(dialog, "rename_file_dlg");
        }
    }

    /**
     * Only the rename dialog has a custom body; any other tag gets null. The watcher is added
     * before setText, so the prefilled name immediately enables confirm, or disables it when the
     * name is empty. selectAll lets typing replace the whole name.
     */
    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        if ("rename_file_dlg".equals(dialog.getTag())) {
            View view = LayoutInflater.from(requireContext()).inflate(LayoutRes.dialog_rename, null);
            EditText editText = (EditText) view.findViewById(IdRes.rename_edit_text);
            editText.setSingleLine();
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setConfirmEnabled(true);
                    } else {
                        dialog.setConfirmEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editText.setText(dialog.getArguments().getString("defaultText"));
            editText.selectAll();
            return view;
        }
        return null;
    }

    /**
     * Routes by target type: folders go to presenter.showBinderDetails and files to
     * presenter.showFileRemoved. Any other target does nothing.
     */
    private void onShareClick(BinderFileItem item) {
        if (null == item) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }
        if (presenter == null) {
            return;
        }
        BinderEntity data = item.getTarget();
        if (data instanceof Folder) {
            presenter.showBinderDetails((Folder) data);
        } else if (data instanceof BinderItem) {
            presenter.showFileRemoved((BinderItem) data);
        }
    }

    /**
     * Folder delete from the folder menu calls the presenter directly, without the confirm dialog
     * that onDeleteClick shows.
     */
    private void onDeleteFolderClick(BinderFileItem item) {
        BinderEntity data = item.getTarget();
        if (presenter != null && data instanceof Folder) {
            presenter.showBinderArchived((Folder) data);
        }
    }

    /**
     * Sign documents record signatureName and open through Navigator.openSignFile. Other files
     * open in the page view with the current sort, and inside a folder of type 20 they also get
     * the view-only and position-comment extras.
     */
    private void onFileItemClick(BinderFileItem item) {
        if (item != null) {
            BinderEntity data = item.getTarget();
            if (item.isSignatureItem()) {
                signatureName = FileNameUtils.getBaseName(((SignDocument) item.getTarget()).getName());
                Navigator.openSignFile(getActivity(), binder, (SignDocument) item.getTarget(), false);
                return;
            }
            if (data instanceof BinderItem) {
                BinderItem binderFile = (BinderItem) data;
                Bundle extras = null;
                if (presenter != null) {
                    Folder folder = ((BinderProvider) presenter).getBinder();
                    if (folder != null && folder.getFolderType() == 20) {
                        extras = new Bundle();
                        Log.d(TAG, "onFileItemClick: legacy action folders mode");
                        extras.putBoolean("extra_is_view_only", true);
                        extras.putBoolean("extra_can_do_position_comments", true);
                    }
                }
                Navigator.navigateToPageView(getActivity(), binder, binderFile, mSortType, mOrdering, true, extras);
            }
        }
    }

    /**
     * Folder taps are ignored during multi-selection.
     */
    private void onFolderItemClick(BinderFileItem item) {
        if (filesAdapter != null && filesAdapter.isSelectionMode()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
        } else if (item != null) {
            openFolder((Folder) item.getTarget());
        }
    }

    /**
     * Builds a single-item confirm with the same tag as showDeleteDialog. The confirm handler
     * tells them apart by the "entity" key here versus "files" there. Failed items are refused
     * with the error toast.
     */
    private void onDeleteClick(BinderFileItem item) {
        if (null == item) {
            return;
        }
        if (item.isFailed()) {
            finish2();
        } else {
            AlertDialogFragment.Builder b = new AlertDialogFragment.Builder(getActivity());
            if (item.isFolder()) {
                b.setTitle(ApplicationDelegate.getString(StringRes.delete));
                b.setMessage(ApplicationDelegate.getString(StringRes.delete_folder_confirm));
            } else {
                b.setTitle(ApplicationDelegate.getString(StringRes.delete_file_title));
                b.setMessage(ApplicationDelegate.getString(item.isSignatureItem() ? StringRes.delete_signature_file_confirm : StringRes.delete_file_confirm));
            }
            b.setPositiveButton(ApplicationDelegate.getString(StringRes.confirm_delete), this);
            b.setNegativeButton(ApplicationDelegate.getString(StringRes.cancel), this);

            Bundle data = new Bundle();
            BinderEntity entity = item.getTarget();
            if (entity instanceof Folder) {
                BinderFolderVO vo = new BinderFolderVO();
                vo.setItemId(entity.getId());
                vo.setObjectId(entity.getObjectId());
                data.putParcelable("entity", Parcels.wrap(vo));
            } else if (entity instanceof BinderItem) {
                BinderFileVO vo = new BinderFileVO();
                vo.setItemId(entity.getId());
                vo.setObjectId(entity.getObjectId());
                if (item.isSignatureItem()) {
                    vo.setSignFile(true);
                }
                data.putParcelable("entity", Parcels.wrap(vo));
            }
            b.setArguments(data);

            AlertDialogFragment dialog = b.create();
            super.showDialogFragment(dialog, "delete_file_dlg");
        }
    }

    /**
     * Opens editable-by settings for the file's first page; folders and other targets are only
     * logged.
     */
    private void onEditableByClick(BinderFileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }

        BinderEntity data = item.getTarget();
        if (data instanceof BinderItem) {
            BinderItem file = (BinderItem) data;
            Page page = file.getFirstPage();
            startActivity(EditableByActivity.createIntentForPage(getContext(), page));
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * The sign flag is set before copyFrom. For a non-file target the bundle stays empty, and the
     * detail screen opens without a "vo".
     */
    private void onFileInfoClick(BinderFileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }
        Bundle bundle = new Bundle();
        BinderEntity data = item.getTarget();
        if (data instanceof BinderItem) {
            BinderFileVO vo = new BinderFileVO();
            vo.setSignFile(data instanceof SignDocument);
            vo.copyFrom((BinderItem) data);
            bundle.putParcelable("vo", Parcels.wrap(vo));
        }

        UiUtils.startStackActivityWithFragmentClass(getContext(), MXStackActivity.class, FileDetailFragment.class, bundle);
    }

    /**
     * Returns a new empty list when there is no adapter; with an adapter, the result is whatever
     * the adapter gives.
     */
    private List<BinderItem> getSelectedFiles() {
        if (filesAdapter != null) {
            return filesAdapter.getSelectedFiles();
        }
        return new ArrayList<>();
    }

    /**
     * Hands the files to presenter.showDownloads, then opens a target picker that carries the
     * source binder, the copy action and the UserBinderVO from the arguments. Offline it opens the
     * binder picker; online it opens the folder picker with the jump flag.
     */
    private void copyFiles(List<BinderItem> binderFiles) {
        if (presenter != null) {
            if (binderFiles != null) {
                presenter.showDownloads(binderFiles);
                Bundle data = new Bundle();
                data.putString("sourceBoardId", getBinderId());
                data.putString("action_type", "action_copy");
                data.putBoolean("only_show_folders", true);
                data.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.copy_to_new_binder));
                data.putBoolean("show_current_binder", true);
                data.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
                data.putInt("action_id", 125);
                if (presenter != null && presenter.isOffline()) {
                    UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                            SelectBinderFragment.class.getName(), data, "select_binder_fragment");
                } else {
                    data.putBoolean("arg_jump_to_select_folder_fragment", true);
                    UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                            SelectFolderFragment.class.getName(), data, "SelectFolderFragment");
                }
            }

        }
    }

    /**
     * A selection of exactly one file takes the same presenter call as a single-item share; any
     * other count, including zero, goes to presenter.shareFiles.
     */
    private void onShareFiles() {
        final List<BinderItem> binderFiles = getSelectedFiles();
        if (binderFiles != null && binderFiles.size() == 1) {
            if (presenter != null) {
                presenter.showFileRemoved(binderFiles.get(0));
            }
            return;
        }
        if (presenter != null) {
            presenter.shareFiles(binderFiles, requireContext());
        }
    }

    /**
     * Assumes the item's target is a BinderItem; showFileMenu offers id 3 only for sign documents.
     */
    private void onSignFileClick(BinderFileItem item) {
        BinderItem binderFile = (BinderItem) item.getTarget();
        BinderFileVO bfVO = new BinderFileVO();
        bfVO.copyFrom(binderFile);
        bfVO.setSignFile(true);
        final Bundle args = new Bundle(getArguments());
        args.putParcelable("BinderFileVO", Parcels.wrap(bfVO));
        UiUtils.startStackActivityWithFragmentClass(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, args);
    }

    /**
     * Registers the files with the presenter before opening the folder picker, which receives the
     * move action, action id 126 and module 5.
     */
    private void moveFiles(List<BinderItem> binderFiles) {
        if (presenter != null && binderFiles != null) {
            presenter.setFilesToMove(binderFiles);
            Bundle data = new Bundle();
            data.putString("sourceBoardId", getBinderId());
            data.putBoolean("only_show_folders", true);
            data.putString("action_type", "action_move_files");
            data.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            data.putInt("action_id", 126);
            data.putInt("action_module", 5);
            data.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), data, "SelectFolderFragment");
        }
    }

    /**
     * SignDocument is tested first because a SignDocument is also a BinderItem and would otherwise
     * take the plain-file branch. The last argument is true when the file has no sign request id
     * yet.
     */
    private void onRequestSignature(BinderFileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }

        BinderEntity data = item.getTarget();
        if (data instanceof SignDocument) {
            presenter.showDialog("signature", data.getId(), TextUtils.isEmpty(
                    ((BinderItem) data).getSignRequestId()));
        } else if (data instanceof BinderItem) {
            presenter.showDialog("file", data.getId(),
                    TextUtils.isEmpty(((BinderItem) data).getSignRequestId()));
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * Shows the export-failed toast.
     */
    @Override
    public void showEmptyView() {
        UiUtils.showShortToastRes(ApplicationDelegate.getAppContext(), StringRes.export_failed);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Only the rename dialog gets this handling: its keyboard is hidden whenever a dialog button
     * is clicked or the dialog is attached.
     */
    private void onDialogShown(AlertDialogFragment dialog) {
        if ("rename_file_dlg".equals(dialog.getTag())) {
            final EditText editText = (EditText) dialog.getContentView().findViewById(IdRes.rename_edit_text);
            UiUtils.hideKeyboardForView(getActivity(), editText);
        }
    }

    public void onDialogButtonClicked(AlertDialogFragment dialog) {
        onDialogShown(dialog);
    }

    public void onDialogAttached(AlertDialogFragment dialog) {
        onDialogShown(dialog);
    }

    /**
     * Rebuilds model objects from the dialog arguments by tag and hands them to the presenter. All
     * three branches need the presenter; without it nothing happens beyond the superclass call
     * and, for rename, hiding the keyboard.
     */
    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if ("delete_file_dlg".equals(tag)) {
            if (presenter != null) {
                // A single delete from onDeleteClick carries "entity": a sign file with status2 30
                // is refused with the error toast, and otherwise a one-item list goes to
                // showSearchResults. A folder is rebuilt from its ids and passed to
                // showBinderArchived.
                if (dialog.getArguments().containsKey("entity")) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        BinderFileVO vo = (BinderFileVO) entity;
                        if (vo.isSignFile()) {
                            if (vo.toSignatureFile().getStatus2() == 30) {
                                finish2();
                                return;
                            }
                            presenter.showSearchResults(Arrays.asList(new BinderItem[]{vo.toSignatureFile()}));
                        } else {
                            presenter.showSearchResults(Arrays.asList(new BinderItem[]{vo.toBinderFile()}));
                        }
                    } else if (entity instanceof BinderFolderVO) {
                        Folder folder = new Folder();
                        BinderFolderVO vo = (BinderFolderVO) entity;
                        folder.setItemId(vo.getItemId());
                        folder.setObjectId(vo.getObjectId());
                        presenter.showBinderArchived(folder);
                    }
                } else if (dialog.getArguments().containsKey("files")) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (entity instanceof ArrayList) {
                        List<BinderItem> files = new ArrayList<>();
                        for (BinderFileVO fileVO : (ArrayList<BinderFileVO>) entity) {
                            if (fileVO.isSignFile()) {
                                files.add(fileVO.toSignatureFile());
                                continue;
                            }
                            files.add(fileVO.toBinderFile());
                        }
                        presenter.showSearchResults(files);
                    }
                    cancel();
                }
            }
        } else if ("rename_file_dlg".equals(tag)) {
            // Uses the text as typed, without trimming, but a blank name is ignored. The keyboard
            // is hidden in every case.
            EditText editText = (EditText) dialog.getContentView().findViewById(IdRes.rename_edit_text);
            String text = editText.getText().toString();
            if (text.trim().length() > 0 && presenter != null) {
                Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                if (entity instanceof BinderFileVO) {
                    BinderFileVO vo = (BinderFileVO) entity;
                    if (vo.isSignFile()) {
                        if (vo.toSignatureFile().getStatus2() == 30) {
                            finish2();
                            return;
                        }
                        presenter.showFileRenamed(vo.toSignatureFile(), text);
                    } else {
                        presenter.showFileRenamed(vo.toBinderFile(), text);
                    }
                } else if (entity instanceof BinderFolderVO) {
                    Folder folder = new Folder();
                    BinderFolderVO vo = (BinderFolderVO) entity;
                    folder.setItemId(vo.getItemId());
                    folder.setObjectId(vo.getObjectId());
                    presenter.showBinderRenamed(folder, text);
                }
            }
            UiUtils.hideKeyboardForView(getActivity(), editText);
        } else if ("cancel_uploading_dlg".equals(tag) && presenter != null) {
            Bundle data = dialog.getArguments();
            String objectId = data.getString("objectId");
            String itemId = data.getString("itemId");
            BinderItem binderFile = new BinderItem();
            binderFile.setObjectId(objectId);
            binderFile.setItemId(itemId);
            presenter.showFileAdded(binderFile);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 125 is the decline screen from onPositionSelected. On RESULT_OK its reason is
        // sent together with pendingSignFile, which must still be the file that was declined.
        switch (requestCode) {
        case 125:
            if (resultCode == android.app.Activity.RESULT_OK) {
                final String reason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    presenter.showFolderPicked(pendingSignFile, reason);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the Icepick fields before anything reads them, then builds the Board from
        // binder_id or, failing that, from the wrapped UserBinderVO. The presenter is created and
        // bound here but attached only in onViewCreated.
        Icepick.restoreInstanceState(this, savedInstanceState);

        super.onCreate(savedInstanceState);

        if (super.getArguments() != null) {
            String binderId = super.getArguments().getString("binder_id");
            fromWorkflow = super.getArguments().getBoolean("is_from_workflow");
            if (!TextUtils.isEmpty(binderId)) {
                binder = new Board();
                binder.setObjectId(binderId);
            } else {
                UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                if (userBinderVO != null) {
                    final UserBinder userBinder = userBinderVO.toUserBinder();
                    binder = new Board();
                    binder.setObjectId(userBinder.getBinderId());
                }
            }

            if (binder != null) {
                presenter = new FilesPresenter();
                presenter.bindModel(binder);
                final KeyValueCache kvc = KeyValueCache.getInstance();
                chatController = (ChatController) kvc.get(binder.getUserBinder().getBinderId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getHandler();
                }
            }
        }

        // listAdapter later receives members and bots through showAttachments and showMembers.
        listAdapter = new MentionAdapter<>(getActivity(), new ArrayList<>());
        listAdapter.setSource(binder);

        // Matched by the unregister in onDestroy; processEvents receives the posted MeetingEvents.
        EventBus.getDefault().register(this);
    }

    /**
     * Reads only UserBinderVO, so it returns null when the arguments hold just binder_id.
     */
    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO == null) {
            return null;
        }
        return userBinderVO.toUserBinder().getBinderId();
    }

    /**
     * Returns null when there are no arguments or no UserBinderVO; showBinderInfo compares against
     * this value.
     */
    private UserBinder getUserBinder() {
        UserBinder userBinder = null;
        if (super.getArguments() != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                userBinder = userBinderVO.toUserBinder();
            }
        }
        return userBinder;
    }

    /**
     * Returns the folder to open first, from "BinderFolderVO" in the arguments; onViewCreated uses
     * it only when no saved state exists.
     */
    private Folder getBinderFolder() {
        if (getArguments() == null) {
            return null;
        }
        BinderFolderVO fvo = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
        return (fvo != null) ? fvo.toBinderFolder() : null;
    }

    /**
     * Once onCreateView has run, callers get the branded theme wrapper, so dialogs and inflaters
     * built from getContext() use the organisation theme; before that they get the plain context.
     */
    @Override
    public Context getContext() {
        if (themeWrapper != null) {
            return themeWrapper;
        }
        return super.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built from super.getContext(), since the overridden getContext would return the previous
        // wrapper instead.
        themeWrapper = new ContextThemeWrapper(super.getContext(),
                OrgBranding.getInstance().getThemeRes(super.getContext()));

        // The layout is inflated through a cloned inflater so it picks up the wrapper's theme.
        // contentView is the base-class field that setSearchMode uses for its snackbar.
        return contentView = inflater.cloneInContext(themeWrapper).inflate(LayoutRes.fragment_files, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves first, and Icepick then adds the four package-private fields.
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModeIcon = (ImageView) view.findViewById(IdRes.view_mode_icon);
        viewModeIcon.setOnClickListener(this);

        sortLabelView = (TextView) view.findViewById(IdRes.sort_label);
        sortLabelView.setOnClickListener(this);

        emptyStateView = view.findViewById(IdRes.list_header);
        // Applies the stored sort before the adapter is created, so the adapter starts with it.
        loadSortOrder();
        updateSortLabel();
        super.registerForContextMenu(sortLabelView);
        sortIcon = (ImageView) view.findViewById(IdRes.sort_icon);
        sortIcon.setOnClickListener(this);

        slideInAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.slide_in);
        slideOutAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.slide_out);
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), AnimRes.fade_out);

        emptyView = view.findViewById(IdRes.empty_view);
        contentFlipper = (ViewFlipper) view.findViewById(IdRes.bottom_flipper);
        bottomBar = view.findViewById(IdRes.bottom_bar);
        // Runs before the buttons are looked up; with no adapter yet, updateButtons only updates
        // the views that already exist.
        showFlipperChild(0);

        contextMenuView = view.findViewById(IdRes.add_file_menu);
        contextMenuView.setVisibility(View.GONE);
        folderInfoView = view.findViewById(IdRes.folder_back);
        folderInfoView.setOnClickListener(this);
        folderTitleView = (TextView) view.findViewById(IdRes.folder_title);
        folderTitleView.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
        selectionHelper = new DividerItemDecoration(getContext(), null);
        selectionHelper.setFilter(this);
        recyclerView = (RecyclerView) view.findViewById(IdRes.files_list);
        filesAdapter = new FileAdapter(this, this, BoardMeetUtil.isPersonal(binder), binder);
        filesAdapter.setSortOrder(mSortType, mOrdering);
        // Only full changes, inserts and removals recompute the empty state; range updates and
        // moves do not.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        };
        filesAdapter.registerAdapterDataObserver(adapterDataObserver);

        // On a start without saved state, the stored preference is used, with grid (1) as the
        // default; otherwise the saved fields are restored again. Only the value is set here, and
        // the layout manager is installed by updateViewModeForFolder or toggleViewMode.
        if (null == savedInstanceState) {
            mLastViewMode = PrefsHelper
                    .getInt("file_view_mode", 1);
        } else {
            Icepick.restoreInstanceState(this, savedInstanceState);
        }

        // On the first creation the import sheet is built with the parent fragment as its
        // listener. The parent must implement FileImportListener, or the cast throws.
        if (null == savedInstanceState && null == bottomSheet) {
            final Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "FILES");
            bottomSheet = FileImportOptionsFragment.newInstance(
                    (FileImportOptionsFragment.FileImportListener) getParentFragment(),
                    binder.getUserBinder().getBinderId(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), bottomSheet,
                    null, IdRes.file_import_container);
        } else {
            // retrieve it back from fragment manager
            bottomSheet = (FileImportOptionsFragment) FragmentUtil.findFragmentById(getChildFragmentManager(),
                    IdRes.file_import_container);
            if (null != bottomSheet) {
                // register the parent fragment as file import listener
                bottomSheet.setListener((FileImportOptionsFragment.FileImportListener) getParentFragment());
            }
        }

        addButton = (Button) view.findViewById(IdRes.btn_add_file);
        addButton.setText(ApplicationDelegate.formatString(StringRes.add_format, getString(StringRes.files_label)));
        addButton.setOnClickListener(this);

        emptyMessageView = (TextView) view.findViewById(IdRes.empty_message);

        selectButton = (Button) view.findViewById(IdRes.btn_select);
        selectButton.setOnClickListener(this);
        doneButton = (MaterialButton) view.findViewById(IdRes.btn_close_add_menu);
        doneButton.setOnClickListener(this);
        selectAllToggle = (Button) view.findViewById(IdRes.btn_select_all);
        selectAllToggle.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(IdRes.btn_cancel_selection);
        cancelButton.setOnClickListener(this);
        deleteButton = (MaterialButton) view.findViewById(IdRes.btn_delete);
        deleteButton.setOnClickListener(this);
        moveButton = (MaterialButton) view.findViewById(IdRes.btn_move);
        moveButton.setOnClickListener(this);
        shareButton = (MaterialButton) view.findViewById(IdRes.btn_share);
        shareButton.setOnClickListener(this);
        selectedCountView = (TextView) view.findViewById(IdRes.selected_count);

        // When chatConfig exists and presenter.isLoading() is true, chatConfig is switched to
        // read-only before the adapter receives it.
        final boolean isFinal = presenter != null && presenter.isLoading();
        if (chatConfig != null && isFinal) {
            chatConfig.enableReadOnly();
        }

        filesAdapter.setImageLoader(chatConfig);
        recyclerView.setAdapter(filesAdapter);
        shareButton.setVisibility(View.VISIBLE);
        // The presenter is attached only after the adapter and buttons are wired, so its first
        // callbacks find them ready.
        if (presenter != null) {
            presenter.attachView(this);
        }

        // A restored folder takes precedence. Otherwise, on a start without saved state, the
        // folder from the arguments is opened and a bus event announces it; neither happens when
        // there is saved state but no restored folder.
        if (mParcelable != null) {
            BinderFolderVO fvo = Parcels.unwrap(mParcelable);
            openFolder(fvo.toBinderFolder());
        } else if (savedInstanceState == null) {
            Folder folder = getBinderFolder();
            Log.i(TAG, "onViewCreated: open folder={}", folder);
            if (folder != null) {
                openFolder(folder);
                notifyFolderOpened();
            }
        }
    }

    /**
     * Posts BusEvent 204 carrying this binder's id from UserBinderVO, which can be null.
     */
    private void notifyFolderOpened() {
        final BusEvent event = new BusEvent(204);
        event.setData(getBinderId());
        EventBus.getDefault().post(event);
    }

    /**
     * Opening a folder is left to the presenter, which then calls back through the view methods.
     */
    private void openFolder(Folder folder) {
        if (presenter != null) {
            presenter.showBinderSelected(folder);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops presenter callbacks to views that are going away; the presenter
        // itself lives until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }

        super.unregisterForContextMenu(sortLabelView);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Tears down in this order: the adapter observer, the presenter, the shared ExportManager,
        // the held upload dialog, and finally the EventBus registration made in onCreate.
        if (filesAdapter != null) {
            filesAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        ExportManager.getInstance().release();
        pendingDialog = null;

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Rejects null, and rejects every file while selecting, so updates are dropped during
     * multi-selection.
     */
    private boolean shouldShowFile(BinderItem binderFile) {
        if (binderFile == null) {
            return false;
        }
        return !selecting;
    }

    /**
     * Same rule as shouldShowFile, applied to folders.
     */
    private boolean shouldShowFolder(Folder folder) {
        if (folder == null) {
            return false;
        }
        return !selecting;
    }

    /**
     * Passing true stores the list mode as the preference. The divider is removed before it is
     * added, so repeated calls leave exactly one copy. A new layout manager is created on every
     * call.
     */
    private void showListView(boolean save) {
        if (save) {
            PrefsHelper.putInt("file_view_mode", 0);
        }
        listLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.removeItemDecoration(selectionHelper);
        recyclerView.addItemDecoration(selectionHelper);
        recyclerView.setLayoutManager(listLayoutManager);
        if (viewModeIcon != null) {
            viewModeIcon.setImageResource(DrawableResources.ic_tile_mode);
            viewModeIcon.setContentDescription("Switch to tiled mode");
        }
        if (filesAdapter != null) {
            filesAdapter.setViewMode(ViewMode.LIST);
        }
    }

    private void showGridView(boolean save) {
        if (save) {
            PrefsHelper.putInt("file_view_mode", 1);
        }

        // Regular items take one column and special items span the full row; for example, with 3
        // columns a header takes all 3 and files fill them one by one.
        int columns = ApplicationDelegate.getInteger(IntegerRes.file_grid_columns);
        gridLayoutManager = new GridLayoutManager(getActivity(), columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if ((filesAdapter != null) && !filesAdapter.isSpecialItem(position)) {
                    return 1;
                } else {
                    return gridLayoutManager.getSpanCount();
                }
            }
        });
        // Grid mode removes the list divider, since shouldDraw assumes the one-column list.
        recyclerView.removeItemDecoration(selectionHelper);
        recyclerView.setLayoutManager(gridLayoutManager);
        if (viewModeIcon != null) {
            viewModeIcon.setImageResource(DrawableResources.ic_list_mode);
            viewModeIcon.setContentDescription("Switch to list mode");
        }
        if (filesAdapter != null) {
            filesAdapter.setViewMode(ViewMode.TILE);
        }
    }

    /**
     * Opens the batch delete confirm for the current selection.
     */
    private void showDeleteSelected() {
        showDeleteDialog();
    }

    @Override
    public void setSearchMode(boolean activated) {
        // Shows a snackbar on contentView saying whether search mode is on or off.
        SnackbarUtils.showStringRes(contentView, activated ? StringRes.search_mode_on
                : StringRes.search_mode_off, 0);
    }

    /**
     * Returns a fragment with no arguments. onCreate reads binder_id or UserBinderVO, plus
     * BinderFolderVO and is_from_workflow, from the arguments, so a binder loads only when those
     * are set before the fragment is created.
     */
    public static FilesFragment newInstance() {
        FilesFragment fragment = new FilesFragment();
        return fragment;
    }
}
