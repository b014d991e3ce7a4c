/*
 * Adapter for the rearrange grid, built on DragAdapter so that pages in mData can be dragged to
 * new positions. It owns one ItemSelection, hands it to every PageViewHolder, and tracks selected
 * pages by position. deleteSelected, clearSelection and setSelectionMode all act on that
 * selection. Their full data-set notifications drive the fragment's observer, which refreshes the
 * selected count and the delete button.
 */
package app.rearrange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.file.ItemSelection;

import java.util.ArrayList;
import java.util.List;

import app.model.Page;

import app.res.LayoutRes;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

class RearrangeAdapter extends com.wonshinhyo.dragrecyclerview.DragAdapter<Page> {
    private ItemSelection selection = new ItemSelection();
    private final ItemActionListener actionListener;

    /**
     * Implemented by the fragment; holders call it from onClick.
     */
    public interface ItemActionListener {
        void onItemClick(View view, int position, long id);
        void onItemSelectionChanged(View view, int position, long id, boolean selected);
    }

    public RearrangeAdapter(Context context, ItemActionListener actionListener, List<Page> list) {
        super(context, list);
        this.actionListener = actionListener;
    }

    /* Item height scales with screen density; tablet layouts get taller items */
    private void setItemSize(Context context, View view) {
        // For example, 240 dp at density 2.0 gives 480 px. Width -1 is MATCH_PARENT, so the item
        // fills its grid column.
        float size = 200;   // dp
        if (AndroidUtils.isTabletLayout(context)) {
            size = 240;
        }

        float px = size * UiUtils.getDensity(context);

        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(-1, (int)px);
        view.setLayoutParams(lp);
    }

    /* Create views (invoked by layout manager) */
    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes;
        layoutRes = LayoutRes.itemRearrangePage;
        // The view is inflated against the parent to get layout params but is not attached,
        // because RecyclerView attaches it. The holder gets no context-menu listener.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);

        setItemSize(parent.getContext(), view);

        return new PageViewHolder(view, selection, actionListener, null);
    }

    /* Replace the contents of a view (invoked by layout manager) */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PageViewHolder viewHolder = (PageViewHolder) holder;
        // The holder is bound only when the backing list exists.
        if (this.mData != null) {
            Page page = this.mData.get(position);
            viewHolder.bind(page, position);
        }
    }

    public void deleteSelected() {
        if (selection != null && mData != null) {
            List<Integer> selected = selection.getSelected();
            if (selected != null) {
                // Pages are collected first and removed after the loop, because removing by index
                // inside it would shift the positions of later selected pages. removeAll then
                // drops every element equal to a collected page.
                List<Page> itemsToRemove = new ArrayList<>();
                for (int position: selected) {
                    selection.setSelected(position, getItemId(position), false);
                    Page page = mData.get(position);
                    itemsToRemove.add(page);
                }
                mData.removeAll(itemsToRemove);
            }
        }
        // This runs even when nothing was removed, and the fragment's observer recomputes the
        // count and the delete button from it.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // The count is 0 when there is no selection list.
        int count = 0;
        if (selection != null) {
            List<Integer> selected = selection.getSelected();
            if (selected != null) {
                count = selected.size();
            }
        }
        return count;
    }

    public void clearSelection() {
        if (selection != null) {
            List<Integer> selected = selection.getSelected();
            if (selected != null) {
                // This unselects each position but does not redraw. The fragment's onDrop calls
                // notifyDataSetChanged right after calling this.
                for (int position: selected) {
                    selection.setSelected(position, getItemId(position), false);
                }
            }
        }
    }

    public void setSelectionMode(boolean on) {
        if (selection != null) {
            // Nothing happens unless the mode actually changes. Leaving selection mode clears the
            // selection first, and the full redraw lets each holder repaint its background.
            if (selection.isSelectionMode() != on) {
                if (!on) {
                    selection.clear();
                }
                selection.setSelectionMode(on);
                super.notifyDataSetChanged();
            }
        }
    }
}
