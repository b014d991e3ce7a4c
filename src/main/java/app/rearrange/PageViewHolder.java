/*
 * Grid cell for one page in the rearrange screen. bind shows the page's thumbnail, its 1-based
 * number and a selected or normal background. onClick either toggles the page in the ItemSelection
 * shared with the adapter or reports a plain click, and both paths notify the ItemActionListener,
 * which the fragment uses to refresh its header and delete button. The menu-listener and
 * 4-argument constructors both end in the 5-argument one, which wires the click listener and looks
 * up the child views.
 */
package app.rearrange;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.binder.file.BaseViewHolder;
import app.binder.file.ItemSelection;

import app.kit.ApplicationDelegate;

import app.model.Page;

import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;

import app.rearrange.RearrangeAdapter.ItemActionListener;

import app.util4.ImageLoadUtil;

public class PageViewHolder extends BaseViewHolder implements View.OnClickListener {
    private static final String TAG = PageViewHolder.class.getSimpleName();
    private static ColorFilter dimFilter = new LightingColorFilter(0xFF000000, Color.parseColor("#A01F2126"));
    public final ImageView thumbnail;

    private final RelativeLayout container;
    private ItemActionListener actionListener;
    private final TextView pageNumberView;
    private Page page;
    private View checkOverlay;

    public PageViewHolder(View view, ItemSelection itemSelection, ItemActionListener listener,
                          View.OnCreateContextMenuListener menuListener) {
        this(view, itemSelection, false, listener);
    }

    public PageViewHolder(View itemView, ItemSelection selection, boolean styleList, boolean enabled,
                          ItemActionListener actionListener) {
        super(itemView, selection);

        this.actionListener = actionListener;
        itemView.setOnClickListener(this);

        // Any of these child views may be absent from the layout, so each later use checks it for
        // null first.
        pageNumberView = (TextView)itemView.findViewById(IdRes.pageNumber);
        thumbnail = (ImageView) itemView.findViewById(IdRes.thumbnail);
        checkOverlay = itemView.findViewById(IdRes.checkOverlay);
        container = (RelativeLayout) itemView.findViewById(IdRes.container);
    }

    public PageViewHolder(View view, ItemSelection itemSelection, boolean isLeadMode, ItemActionListener listener) {
        this(view, itemSelection, isLeadMode, true, listener);
    }

    /**
     * Every page type gets FIT_CENTER scaling and the overlay color on checkOverlay. Only type 60
     * without a stored thumbnail skips the loader and shows the unsupported-page drawable instead.
     */
    private void loadThumbnail(ImageView thumbnail, boolean loadFullRes) {
        if (page.getPageType() == 0) {
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoadUtil.loadPageThumbnailDefault(page, thumbnail);
            if (checkOverlay != null) {
                checkOverlay.setBackgroundColor(ApplicationDelegate.getColor2(ColorResources.overlayColor));
            }

        } else {
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (page.getPageType() == 60 && !page.hasThumbnail()) {
                // The value stored under thumbnailTag is cleared before the static drawable is
                // set, because this recycled view may still carry one from a page bound earlier.
                thumbnail.setTag(IdRes.thumbnailTag, null);
                thumbnail.setImageResource(DrawableResources.unsupportedPageThumbnail);
            } else {
                ImageLoadUtil.loadPageThumbnailDefault(page, thumbnail);
            }
            if (checkOverlay != null) {
                checkOverlay.setBackgroundColor(ApplicationDelegate.getColor2(ColorResources.overlayColor));
            }
        }
    }

    /* Handle click events */
    @Override
    public void onClick(View view) {
        // Clicks that arrive before the first bind are ignored.
        if (page == null) { return; }
        // A true result means the click went to selection, which the fragment turns on for this
        // screen, so the background and listener follow the new state. Otherwise the click is
        // passed on as a plain item click.
        if (selection.toggleSelection(this)) {
            if (container != null) {
                container.setBackgroundResource(isSelected() ? DrawableResources.pageSelectedBackground : DrawableResources.pageNormalBackground);
            }
            if (actionListener != null) {
                actionListener.onItemSelectionChanged(itemView, getLayoutPosition(), getItemId(), isSelected());
            }
        } else if (actionListener != null) {
            actionListener.onItemClick(itemView, getLayoutPosition(), getItemId());
        }
    }

    public void bind(Page page, int position) {
        this.page = page;

        // Selection is looked up by adapter position, with 0 as the id. The background is reset on
        // every bind because a recycled holder would otherwise keep the previous page's state.
        boolean selected = selection.isItemSelected(position, 0L);

        if (container != null) {
            container.setBackgroundResource(selected ? DrawableResources.pageSelectedBackground : DrawableResources.pageNormalBackground);
        }
        if (thumbnail != null) {
            loadThumbnail(thumbnail, false);
        }
        if (pageNumberView != null) {
            // Positions are 0-based, so position 0 shows "1".
            pageNumberView.setText(String.valueOf(position + 1));
        }
    }
}
