/*
 * Feeds a RecyclerView from one list of BinderFileItem rows that wrap folders, a shared header
 * item and files, and that FileSorter reorders in place. setItems rebuilds the list in the order
 * folders, header, files, then calls refreshSort, which sorts the list and redraws it.
 * getItemViewType picks a view type from the row's flags and, in grid mode, from the page type of
 * its first page. onCreateViewHolder inflates the layout for that type, and onBindViewHolder
 * passes the row, the view mode and the styles to the holder. Selection lives in one ItemSelection
 * that every holder receives and that records rows by adapter position.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.file.BinderFileItem;
import app.binder.file.BinderItemViewHolder;
import app.binder.file.ItemSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.Page;

import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.StringRes;

import options.ViewerSettings;

import files.ui.ItemListener;
import files.ui.ViewMode;

import app.kit.ApplicationDelegate;

import app.chatconfig.ChatConfig;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import theme.ThemeUtils;

/**
 * The binder file adapter.
 */
public class FileAdapter extends RecyclerView.Adapter<BinderItemViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the
     * values only need to be distinct from one another.
     */
    private final static int TYPE_NAMED = 1;
    private final static int TYPE_FOLDER = 2;
    private final static int TYPE_PDF_GRID = 3;
    private final static int TYPE_UNSUPPORTED_GRID = 4;
    private final static int TYPE_IMAGE_GRID = 5;
    private final static int TYPE_AUDIO_GRID = 6;
    private final static int TYPE_VIDEO_GRID = 7;
    private final static int TYPE_FILE_LIST = 9;
    private final static int TYPE_SHARED = 10;

    private final static int TYPE_HEADER = 11;
    private final static int TYPE_LOCKED = 12;

    private final static int TYPE_SIGNATURE_LIST = 13;

    /**
     * Shared with every view holder built in onCreateViewHolder; rows are recorded by adapter
     * position, so after refreshSort reorders the list the stored positions refer to whatever rows
     * now sit there.
     */
    private ItemSelection selection;
    /**
     * Rows in display order; FileSorter sorts this list in place, and removeFile and setItems lock
     * on it.
     */
    private List<BinderFileItem> items;
    private boolean editable;
    private final ItemListener callback;
    private final View.OnCreateContextMenuListener contextMenuListener;
    private FileSorter sorter;
    /**
     * Handed to each holder at bind time as its image loader; it stays null until setImageLoader
     * is called.
     */
    private ChatConfig imageLoader;
    private ViewMode viewMode = ViewMode.LIST;
    private ViewerSettings styles;
    private final Board context;

    /**
     * A single static row, so every adapter adds this same object; the contains check in addItem
     * keeps it from appearing twice, and its label is read once, when the class loads.
     */
    public static final BinderFileItem headerItem = BinderFileItem.forName(ApplicationDelegate.getStringResource(StringRes.files_header));

    public FileAdapter(ItemListener callback, View.OnCreateContextMenuListener menuListener, boolean editable,
                       Board context) {
        this.items = new ArrayList<>();
        this.selection = new ItemSelection();
        this.callback = callback;
        this.contextMenuListener = menuListener;
        this.editable = editable;
        this.context = context;
        sorter = new FileSorter(context);
        // getItemId is not overridden, so with stable ids off it returns RecyclerView.NO_ID for
        // every row, and the ids passed to ItemSelection do not tell rows apart.
        super.setHasStableIds(false);
    }

    /**
     * Grid cells get a fixed height in dp scaled by screen density: 240 on tablet layouts,
     * otherwise 200, so a density of 2.0 gives 480 or 400 pixels; the width fills the column.
     */
    private void applyGridLayout(Context context, View itemView) {
        final int height = AndroidUtils.isTabletLayout(context) ? 240 : 200;
        final GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                (int) (UiUtils.getDensity(context) * (float) height));
        itemView.setLayoutParams(params);
    }

    /**
     * Removes only the first row wrapping this file and does not notify the RecyclerView, so the
     * caller must trigger a redraw.
     */
    public void removeFile(BinderItem file) {
        synchronized (this.items) {
            for (Iterator<BinderFileItem> iterator = items.iterator(); iterator.hasNext();) {
                BinderFileItem item = iterator.next();
                if (item != null && item.isTarget(file)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Same search as removeFile but without locking the list.
     */
    public void removeFolder(Folder folder) {
        for (Iterator<BinderFileItem> iterator = this.items.iterator(); iterator.hasNext();) {
            BinderFileItem item = iterator.next();
            if (item != null && item.isTarget(folder)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Only editable rows are marked; the other rows keep their state. The whole list is redrawn
     * afterwards.
     */
    public void selectAll() {
        int count = getItemCount();
        for (int position = 0; position < count; position++) {
            BinderFileItem item = getItem(position);
            if (item.isEditable()) {
                if (selection != null) {
                    selection.setSelected(position, getItemId(position), true);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    public void setViewMode(ViewMode mode) {
        if (viewMode != mode) {
            viewMode = mode;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the list and fills it in the order folders, header, files. The header is added even
     * when both lists are null or empty, so the list never ends up empty. Folders skip duplicates
     * but files do not, and refreshSort then sets the final order and redraws.
     */
    public void setItems(List<Folder> folders, List<BinderItem> files) {
        synchronized (this.items) {
            if (items != null) {
                items.clear();
            }
        }
        if (folders != null) {
            for (Folder folder : folders) {
                addFolder(folder);
            }
        }
        addItem(headerItem);
        if (files != null) {
            for (BinderItem file : files) {
                addFile(file);
            }
        }
        refreshSort();
    }

    /**
     * Does nothing when the mode is unchanged; leaving selection mode clears the selected
     * positions before the mode flag is switched off.
     */
    public void setSelectionMode(boolean inSelectionMode) {
        if (selection != null) {
            if (selection.isSelectionMode() != inSelectionMode) {
                if (!inSelectionMode) {
                    selection.clear();
                }
                selection.setSelectionMode(inSelectionMode);
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when every row is flagged, named, shared or locked, and also true for an empty list.
     */
    public boolean isEveryItemSpecial() {
        for (BinderFileItem item : items) {
            if (item.isFlagged() || item.isNamed() || item.isShared() || item.isLocked()) {
                continue;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Under FileSorter, folders come first, then named rows, then files. Before setSortOrder is
     * called the field is null, so the date comparison is used, and because the order is not ASC,
     * ties on id are reversed and larger ids come first.
     */
    public void refreshSort() {
        sorter.sort(this.items);
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in a fixed order, so a row that is named and also locked gets TYPE_NAMED.
        // Folders get TYPE_FOLDER in both view modes, and other rows in list mode return here as
        // signature or file list rows.
        BinderFileItem item = this.items.get(position);
        if (item.isNamed()) {
            return TYPE_NAMED;
        }

        if (item.isLocked()) {
            return TYPE_LOCKED;
        }
        if (item.isShared()) {
            return TYPE_SHARED;
        }
        if (item.isFolder()) {
            return TYPE_FOLDER;
        } else {
            if (viewMode == ViewMode.LIST) {
                if (item.isSignatureItem()) {
                    return TYPE_SIGNATURE_LIST;
                }
                return TYPE_FILE_LIST;
            }
        }
        // in grid mode the view type depends on the first page of the file
        Page page = null;
        // A file row uses the first page of its BinderItem, while a row that wraps a Page uses
        // that page directly; any other target, or a missing first page, gets the unsupported grid
        // type.
        BinderEntity target = item.getTarget();
        if (target instanceof BinderItem) {
            page = ((BinderItem) target).getFirstPage();
        }
        else if (target instanceof Page) {
            page = (Page) target;
        }
        if (page == null) {
            return TYPE_UNSUPPORTED_GRID;
        }
        return viewTypeFor(page);
    }

    /**
     * Unlike addFolder, this adds without a duplicate check, and it returns the new wrapper to the
     * caller.
     */
    public BinderFileItem addFile(BinderItem file) {
        BinderFileItem item = BinderFileItem.fromFile(file);
        items.add(item);
        return item;
    }

    /**
     * The duplicate check relies on BinderFileItem.equals.
     */
    public void addItem(BinderFileItem item) {
        if (!items.contains(item))
            items.add(item);
    }

    public void addFolder(Folder folder) {
        BinderFileItem item = BinderFileItem.fromFolder(folder);
        if (!items.contains(item))
            items.add(item);
    }

    /**
     * Mirrors selectAll, unmarking only editable rows; selection mode stays on.
     */
    public void clearSelection() {
        int count = getItemCount();
        for (int position = 0; position < count; position++) {
            BinderFileItem item = getItem(position);
            if (item.isEditable()) {
                if (selection != null) {
                    selection.setSelected(position, getItemId(position), false);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public BinderFileItem getItem(int index) {
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * Returns the first row whose target matches, or null when none does.
     */
    public BinderFileItem findItem(BinderItem file) {
        for (BinderFileItem item : items) {
            if (item.isTarget(file))
                return item;
        }
        return null;
    }

    /**
     * Returns the position of the row that wraps this exact instance, or -1 when there is none.
     */
    public int indexOfFile(BinderItem file) {
        if (items == null)
            return -1;
        for (int position = 0; position < items.size(); position++) {
            BinderFileItem item = items.get(position);
            BinderEntity entity = item.getTarget();
            if (entity instanceof BinderItem) {
                // Matches by reference identity, not equals, so an equal but different BinderItem
                // instance is not found.
                if (file == entity)
                    return position;
            }
        }
        return -1;
    }

    /**
     * Selected positions at or past the current list size are skipped, since removals can leave
     * stale positions. Folder, named and locked rows are left out, and the files come back in the
     * order getSelected gives.
     */
    public List<BinderItem> getSelectedFiles() {
        List<BinderItem> files = new ArrayList();
        if (selection == null) {
            return files;
        }
        List<Integer> positions = selection.getSelected();
        if (positions != null) {
            for (Iterator localIterator = positions.iterator(); localIterator.hasNext();) {
                int position = ((Integer) localIterator.next()).intValue();
                if (position < items.size()) {
                    BinderFileItem item = items.get(position);
                    if ((!item.isFolder()) && (!item.isNamed()) && (!item.isLocked())) {
                        // The cast assumes any row that is not a folder, not named and not locked
                        // wraps a BinderItem.
                        files.add((BinderItem) item.getTarget());
                    }
                }
            }
        }
        return files;
    }

    /**
     * Any row that is neither a folder nor named counts as a file here, including shared and
     * locked rows.
     */
    public boolean hasFiles() {
        if (this.items == null)
            return false;
        for (Iterator localIterator = this.items.iterator(); localIterator.hasNext();) {
            BinderFileItem item = (BinderFileItem) localIterator.next();
            if ((item != null) && (!item.isFolder()) && (!item.isNamed())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only editable rows that are neither folders nor named are checked. With none of them, or
     * with no selection object, the result is true.
     */
    public boolean isAllSelected() {
        int count = getItemCount();
        boolean isAllSelected = true;
        for (int position = 0; position < count; position++) {
            BinderFileItem item = getItem(position);
            if ((item != null) && (item.isEditable()) && (!item.isFolder()) && (!item.isNamed())) {
                if ((selection == null) || (selection.isItemSelected(position, getItemId(position)))) {
                    continue;
                }
                isAllSelected = false;
            }
        }
        return isAllSelected;
    }

    /**
     * Unlike isEveryItemSpecial, shared rows do not count as special here; positions past the end
     * give false.
     */
    public boolean isSpecialItem(int position) {
        if (position >= this.items.size())
            return false;
        BinderFileItem item = this.items.get(position);
        return (item.isFlagged()) || (item.isNamed()) || (item.isLocked());
    }

    @Override
    public void onBindViewHolder(BinderItemViewHolder holder, int position) {
        // Holders are first made unselectable and then bound, and refreshSelection runs last, once
        // the holder has its new row and position.
        if (items == null)
            return;
        BinderFileItem item = items.get(position);
        if (item == null)
            return;
        holder.setSelectable(false);
        holder.bind(item, position, editable, imageLoader, viewMode, styles);

        holder.refreshSelection();
    }

    /**
     * A shared row's layout is cast to TextView, so its root view must be a TextView; its label
     * and colour are set once here, not on each bind. TYPE_UNSUPPORTED_GRID and any unknown type
     * reach the default branch, and each grid type gets the fixed cell height.
     */
    @Override
    public BinderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case TYPE_FOLDER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_folder, parent, false);
                break;
            case TYPE_SHARED:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_shared_list, parent, false);
                ((TextView) itemView).setText(ApplicationDelegate.getFormattedString(StringRes.shared_items_format, ApplicationDelegate
                        .getStringResource(StringRes.shared_items_label)));
                ((TextView) itemView).setTextColor(ThemeUtils.getColor((TextView) itemView,
                        ColorRes.shared_text_color));
                break;
            case TYPE_NAMED:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_header, parent, false);
                break;
            case TYPE_SIGNATURE_LIST:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.signature_item, parent, false);
                break;
            case TYPE_FILE_LIST:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_file_list, parent, false);
                break;
            case TYPE_PDF_GRID:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_file_grid, parent, false);
                applyGridLayout(parent.getContext(), itemView);
                break;
            case TYPE_IMAGE_GRID:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_image_grid, parent, false);
                applyGridLayout(parent.getContext(), itemView);
                break;
            case TYPE_AUDIO_GRID:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_audio_grid, parent, false);
                applyGridLayout(parent.getContext(), itemView);
                break;
            case TYPE_VIDEO_GRID:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_video_grid, parent, false);
                applyGridLayout(parent.getContext(), itemView);
                break;
            case TYPE_HEADER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_date_header, parent, false);
                break;
            case TYPE_LOCKED:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_affinity, parent, false);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_unsupported_grid, parent, false);
                applyGridLayout(parent.getContext(), itemView);
        }
        return new BinderItemViewHolder(itemView, selection, callback, contextMenuListener, true);
    }

    // maps the page type code of the first page to a grid view type
    private int viewTypeFor(Page page) {
        // Several page type codes share a layout: 30, 40 and 70 all give the PDF grid type, while
        // 20 and 60 give the image grid type. Unlisted codes give the unsupported grid type.
        switch (page.getPageType()) {
            case 0:
                return TYPE_AUDIO_GRID;
            case 20:
                return TYPE_IMAGE_GRID;
            case 30:
                return TYPE_PDF_GRID;
            case 40:
                return TYPE_PDF_GRID;
            case 60:
                return TYPE_IMAGE_GRID;
            case 70:
                return TYPE_PDF_GRID;
            default:
                return TYPE_UNSUPPORTED_GRID;
        }
    }

    /**
     * Affects only rows bound afterwards; nothing is redrawn here.
     */
    public void setEditable(boolean isEditable) {
        this.editable = isEditable;
    }

    public void setImageLoader(ChatConfig imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Only stores the field and order in the sorter; the list is reordered on the next
     * refreshSort.
     */
    public void setSortOrder(FileAdapter.SortField sortField, FileAdapter.SortOrder sortOrder) {
        this.sorter.setSort(sortField, sortOrder);
    }

    public void setShowHeader(boolean showSection) {
    }

    /**
     * FileSorter treats any order other than ASC, including null, as descending by negating its
     * comparison results.
     */
    public enum SortOrder {
        ASC(0x0), // Sort by ascending
        DESC(0x1); // Sort by descending

        private int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SortField {
        NAME(0x0), // Sort by name
        DATE(0x1), // Sort by date
        TYPE(0x2), // Sort by type
        AUTHOR(0x3); // Sort by author

        private int value;

        SortField(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to DATE, so 7 gives DATE. AUTHOR is kept, but FileSorter sorts
         * it by date, since its comparator handles only NAME and TYPE separately.
         */
        public static SortField fromValue(int value) {
            for (SortField field : SortField.values())
                if (field.value == value) return field;

            return DATE;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Any change re-sorts the whole list and redraws every row, whichever entity changed.
     */
    public void onItemChanged(BinderEntity entity) {
        refreshSort();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * False when there is no selection object.
     */
    public boolean isSelectionMode() {
        return selection != null && selection.isSelectionMode();
    }
}
