/*
 * Backs the folder picker's list by wrapping folders and binder items as BinderFileItem rows,
 * filtering them by name and sorting them by date, newest first. getItemViewType picks a layout
 * per row: flagged or named items first, then folders, then everything else. onCreateViewHolder
 * inflates that layout and gives every holder the same ItemSelection and listener. Each holder is
 * bound in list mode. Callers add rows with addFolder or addFeedItem and then call applySort,
 * which reorders both the full and the filtered lists before redrawing.
 */
package binder.folder.select;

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
import app.model.BinderFile;
import app.model.Folder;
import app.ui.base.SelectableAdapter;

import com.belrazo.binder.ui.common.UiConstants;
import com.belrazo.binder.ui.files.FileAdapter.SortField;
import com.belrazo.binder.ui.files.FileAdapter.SortOrder;
import com.belrazo.binder.ui.files.FileSorter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import files.ui.ItemListener;
import files.ui.ViewMode;

import java.util.Locale;

import app.res.LayoutRes;
import app.res.StringRes;

public class FolderAdapter extends SelectableAdapter<BinderFileItem, BinderItemViewHolder> {

    private ItemListener listener;
    /**
     * Created once in the constructor and shared by every applySort call, so the sort key and
     * order stay fixed for the adapter's lifetime.
     */
    private FileSorter sorter;
    /**
     * One selection object is shared by all view holders, so a mode change made through
     * setSelectionMode is seen by every row.
     */
    private ItemSelection selection = new ItemSelection();

    public FolderAdapter(ItemListener listener) {
        this.listener = listener;
        sorter = new FileSorter(null);
        sorter.setSort(SortField.DATE, SortOrder.DESC);
    }

    /**
     * Sets row height to the second entry of the tablet or phone card size, scaled by screen
     * density, with the width matching the parent. For example, 120 at density 1.5 gives 180
     * pixels, and 101 gives 151 because the cast to int truncates.
     */
    private void applyGridLayout(Context context, View itemView) {
        float density = UiUtils.getDensity(context);
        float height;
        if (AndroidUtils.isTabletLayout(context)) {
            height = UiConstants.cardSizeLarge[1];
        } else {
            height = UiConstants.cardSizeSmall[1];
        }
        GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, (int) (height * density));
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemViewType(int position) {
        BinderFileItem item = items.get(position);

        // This check comes before the folder check, so a flagged or named folder gets type 1
        // rather than 2.
        if (item.isFlagged() || item.isNamed())
            return 1;

        if (item.isFolder())
            return 2;

        return 9;
    }

    public void addFeedItem(BinderItem item) {
        super.addItem(BinderFileItem.fromFile(item));
    }

    public void addFolder(Folder folder) {
        super.addItem(BinderFileItem.fromFolder(folder));
    }

    @Override
    protected boolean matchesFilter(BinderFileItem item) {
        // Null items never pass. An empty filter passes every non-null item, even one without a
        // name.
        if (item == null)
            return false;

        if (TextUtils.isEmpty(filterText))
            return true;

        String name;
        // Type 10 items are matched against the shared NOTE string instead of their own name, so
        // all of them match or miss together.
        if (item.getType() == 10)
            name = ApplicationDelegate.getStringResource(StringRes.NOTE);
        else
            name = item.getName();

        // Once a filter is set, an item with no name is excluded.
        if (TextUtils.isEmpty(name))
            return false;

        // Case-insensitive substring test that trims only the filter text. For example, the filter
        // " Rep " becomes "rep" and matches "Quarterly Report".
        return name.toString().toLowerCase(Locale.ENGLISH).contains(filterText.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(BinderItemViewHolder holder, int position) {
        // Rows are always bound in list mode. refreshSelection runs after the bind so the row
        // shows the shared selection state for its new position.
        holder.bindDefault(items.get(position), position, true, ViewMode.LIST);
        holder.refreshSelection();
    }

    @Override
    public BinderItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        switch (type) {
            case 1:
                // Types 1 and 2 are the only ones getItemViewType returns besides 9.
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.T8, parent, false);
                break;

            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.d9, parent, false);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.g9, parent, false);
                // Only types 3 to 7 get the fixed-height grid layout parameters. The other types
                // keep the height from their inflated layout.
                applyGridLayout(parent.getContext(), view);
                break;

            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.f9, parent, false);
                applyGridLayout(parent.getContext(), view);
                break;

            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.u9, parent, false);
                applyGridLayout(parent.getContext(), view);
                break;

            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.v9, parent, false);
                applyGridLayout(parent.getContext(), view);
                break;

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.k9, parent, false);
                applyGridLayout(parent.getContext(), view);
                break;

            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.e9, parent, false);
                break;

            case 9:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.U8, parent, false);
                break;

            default:
                // Any unknown type falls back to the same layout as type 9.
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.U8, parent, false);
                break;
        }
        return new BinderItemViewHolder(view, selection, false, false, listener, false);
    }

    public void setSelectionMode(boolean selectionMode) {
        // Acts only on a real change, which avoids needless full redraws. Leaving selection mode
        // clears the selection first, so no stale choices remain when it is turned back on.
        if (selection != null && selection.isSelectionMode() != selectionMode) {
            if (!selectionMode)
                selection.clear();

            selection.setSelectionMode(selectionMode);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Sorts the unfiltered list as well as the visible one, so rows keep date order when the
     * filter changes later.
     */
    public void applySort() {
        sorter.sort(allItems);
        sorter.sort(items);
        super.notifyDataSetChanged();
    }

    public BinderFileItem getItem(int position) {
        return super.getItemAt(position);
    }
}
