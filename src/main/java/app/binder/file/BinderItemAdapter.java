/*
 * Supplies a RecyclerView with one cell per Page and picks one of four inflated layouts from the
 * page's type code. getItemViewType maps each page to a view type. onCreateViewHolder inflates the
 * matching layout, sizes it and wraps it in a ListItemHolder, and onBindViewHolder hands the page
 * to that holder. Every holder shares the adapter's single ItemSelection and the listener that was
 * set when it was created.
 */
package app.binder.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import app.model.Page;
import app.res.LayoutRes;

public class BinderItemAdapter extends RecyclerView.Adapter<ListItemHolder> {

    /**
     * One selection object is handed to every holder this adapter creates, so all cells read and
     * change the same selection state.
     */
    private ItemSelection viewPool;
    private List<Page> items;
    private ItemListener listener;

    /**
     * Maps a page type code to a view type: 0 gives 4 (text layout), 20 and 60 give 3 (audio
     * layout), 30, 40 and 70 give 1 (video layout), and any other code gives 2 (plain page
     * layout).
     */
    private int computeViewType(Page page) {
        int pageType = page.getPageType();
        switch (pageType) {
            case 0:
                return 4;
            case 20:
                return 3;
            case 60:
                return 3;
            case 30:
            case 40:
                return 1;
            case 70:
                return 1;
            default:
                return 2;
        }
    }

    public BinderItemAdapter() {
        // This leaves items null, so setItems must supply a list before getItemCount is called.
        this(null);
    }

    public BinderItemAdapter(List<Page> files) {
        viewPool = new ItemSelection();
        items = files;
    }

    @Override
    public int getItemViewType(int position) {
        Page file = items.get(position);
        // A null entry gets the plain page layout and never reaches computeViewType.
        if (file == null) {
            return 2;
        }
        return computeViewType(file);
    }

    @Override
    public void onBindViewHolder(ListItemHolder holder, int position) {
        Page pageObject = items.get(position);
        holder.bind(pageObject);
        holder.refreshSelection();
    }

    @Override
    public ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.pageItemAudio, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.pageItem, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.pageItemText, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.pageItemVideo, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.pageItem, parent, false);
                break;
        }
        applySize(parent.getContext(), view);
        // The listener is read here, so setListener only reaches holders created after it is
        // called.
        return new ListItemHolder(view, viewPool, listener);
    }

    /**
     * Gives the cell the full parent width and a fixed height scaled by density, 240 on tablet
     * layouts or 200 otherwise, truncated to int; for example, density 2.0 on a phone gives a
     * height of 400 px.
     */
    private void applySize(Context context, View view) {
        boolean tabletLayout = AndroidUtils.isTabletLayout(context);
        float width;
        if (tabletLayout) {
            width = UiUtils.getDensity(context) * 240.f;
        } else {
            width = UiUtils.getDensity(context) * 200.f;
        }
        view.setLayoutParams(new GridLayoutManager.LayoutParams(-1, (int) width));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<Page> files) {
        items = files;
        notifyDataSetChanged();
    }

    public interface ItemListener {
        void onItemClicked(Page pageObject);

        void onSelectionChanged(Page pageObject, boolean selected);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }
}
