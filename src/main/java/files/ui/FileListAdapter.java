/*
 * Adapter for the folder browser list. It wraps folders and files as BinderFileItem rows, sorted
 * by date with the newest first, filtered by name, and shown as folder, flagged or file rows.
 * Selection is kept in two places: an ItemSelection shared with every view holder for row state,
 * and selectedItems, the list updateSelection returns to the fragment. Rows added with addFile and
 * addFolder are sorted and shown by commitChanges.
 */
package files.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import app.binder.file.BinderFileItem;
import app.binder.file.BinderItemViewHolder;
import app.binder.file.ItemSelection;
import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.SelectableAdapter;

import com.belrazo.binder.ui.common.UiConstants;
import com.belrazo.binder.ui.files.FileAdapter;
import com.belrazo.binder.ui.files.FileSorter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends SelectableAdapter<BinderFileItem, BinderItemViewHolder> {

    private FileSorter sorter;
    /**
     * Shared with every view holder created below.
     */
    private ItemSelection selection = new ItemSelection(true);
    /**
     * The files the fragment confirms; it never holds two entries with the same target.
     */
    private List<BinderFileItem> selectedItems = new ArrayList<>();
    private ItemListener listener;

    public FileListAdapter(Board board, ItemListener listener) {
        super();
        this.listener = listener;
        sorter = new FileSorter(board);
        sorter.setSort(FileAdapter.SortField.DATE, FileAdapter.SortOrder.DESC);
    }

    /**
     * Row height is the second entry of the card size array for the device layout times screen
     * density, and the width matches the parent. Example: 160 at density 2.0 gives 320 px.
     */
    private void applyGridSize(Context context, View view) {

        float scale = UiUtils.getDensity(context);

        float size;
        if (AndroidUtils.isTabletLayout(context)) {
            size = UiConstants.cardSizeLarge[1];
        } else {
            size = UiConstants.cardSizeSmall[1];
        }

        GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (size * scale));
        view.setLayoutParams(params);
    }

    /**
     * Matches either the same instance or an item pointing at the same target.
     */
    private boolean containsDuplicate(BinderFileItem other) {

        if (selectedItems != null) {
            for(BinderFileItem item: selectedItems) {
                if (item == other || item.isTarget(other.getTarget())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first match and returns at once, so iteration never continues over a list that
     * has just changed.
     */
    private void removeDuplicate(BinderFileItem other) {
        if (selectedItems != null) {
            for(BinderFileItem item: selectedItems) {
                if (item == other || item.isTarget(other.getTarget())) {
                    selectedItems.remove(item);
                    return;
                }
            }
        }
    }

    /**
     * Acts only when the flag changes; switching to multi-select clears the current selection
     * first, then all rows are redrawn.
     */
    public void setSingleSelect(boolean singleSelect) {
        if (selection != null && selection.isSingleSelect() != singleSelect) {
            if (!singleSelect) {
                selection.clear();
            }
            selection.setSingleSelect(singleSelect);
            super.notifyDataSetChanged();
        }
    }

    /**
     * position indexes the visible, filtered rows. Items that are null, have no target or are
     * folders are never added. Example: selecting A then B gives [B] in single-select mode and [A,
     * B] otherwise. The returned list is the adapter's own list.
     */
    public List<BinderFileItem> updateSelection(int position, boolean select) {

        BinderFileItem item = items.get(position);

        if (select) {
            if (item == null || item.getTarget() == null) {
                return selectedItems;
            }

            if (item.isFolder()) {
                return selectedItems;
            }

            // Reselecting an item already in the list leaves the list unchanged.
            if (!containsDuplicate(item)) {
                if (selection.isSingleSelect()) {
                    // in single select mode, clear all first
                    selectedItems.clear();
                }
                selectedItems.add(item);
            }
        } else {
            if (containsDuplicate(item)) {
                removeDuplicate(item);
            }
        }
        return selectedItems;
    }

    public void commitChanges() {
        // Sorts both the full and the visible list, then redraws everything.
        sorter.sort(allItems);
        sorter.sort(items);
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        BinderFileItem item = getItemAt(position);
        if (item != null) {
            return item.getModifiedTime();
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        BinderFileItem item = items.get(position);
        if (item.isFlagged() || item.isNamed()) {
            return 1;
        } else if (item.isFolder()) {
            return 2;
        } else {
            return 9;
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (selection != null) {
            selection.clear();
        }
    }

    @Override
    protected boolean matchesFilter(BinderFileItem item) {
        if (item == null) {
            return false;
        } else if (TextUtils.isEmpty(filterText)) {
            return true;
        }

        String name;
        if (item.getType() == 10) {
            name = ApplicationDelegate.getStringResource(StringRes.specialItemName);
        } else {
            name = item.getName();
        }

        if (TextUtils.isEmpty(name)) {
            return false;
        }

        String target = name.toString();
        return target.toLowerCase(Locale.ENGLISH)
                .contains(filterText.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(BinderItemViewHolder holder, int position) {
        // Every row is bound in LIST mode with its progress bar hidden.
        BinderFileItem item = items.get(position);
        holder.bindDefault(item, position, true, ViewMode.LIST);
        holder.hideProgressBar();
    }

    @Override
    public BinderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.flaggedItemRow, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.folderItemRow, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.gridTileViewThree, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.gridTileViewFour, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.gridTileViewFive, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            case 6:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.gridTileViewSix, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            case 7:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.gridTileViewSeven, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            case 8:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.listRowViewEight, parent, false);
                break;
            case 9:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fileItemRow, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fileItemRow, parent, false);
        }

        // Every holder gets the shared selection and the fragment's listener.
        BinderItemViewHolder holder = new BinderItemViewHolder(v, selection, false, listener, true);
        holder.setHighlighted(true);
        return holder;
    }

    /**
     * Clears only selectedItems; the shared ItemSelection is left as it is.
     */
    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    /**
     * Unlike setSingleSelect, this sets the flag without clearing anything or redrawing.
     */
    public void setSingleSelectMode(boolean singleSelectMode) {
        selection.setSingleSelect(singleSelectMode);
    }

    public void setUploadingSelectMode(boolean uploadingSelectMode) {
        selection.setUploadingSelectMode(uploadingSelectMode);
    }

    /**
     * Call commitChanges after adding so the rows get sorted.
     */
    public void addFile(BinderItem file) {
        super.addItem(BinderFileItem.fromFile(file));
    }

    public void addFolder(Folder folder) {
        super.addItem(BinderFileItem.fromFolder(folder));
    }

    public BinderFileItem getItemAt(int position) {
        return super.getItem(position);
    }

    /**
     * Returns the same list the adapter changes, not a copy.
     */
    public List<BinderFileItem> getSelectedItems() {
        return selectedItems;
    }
}
