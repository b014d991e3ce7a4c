/*
 * Shows one row per SignatureRequest, each with the actor's avatar loaded through Glide, a stroke
 * color that cycles through a color array read from resources, the actor's name, and a badge shown
 * when the item has elements. The adapter tracks a single selected position. Every selection
 * change rebinds all rows, and binding the selected row is what reports the selection to the
 * SelectionListener. Two flags, scrollOnBind and refreshPending, adjust only the next such report.
 * setItems keeps the caller's list reference and does not notify, so the caller must set items and
 * then trigger a rebind.
 */
package esign;

import app.annotation.element.SvgElement;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;

import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;

import app.annotation.AnnotationState;

import app.kit.ApplicationDelegate;

import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.IntRes;
import app.res.LayoutRes;

import app.model.BinderEntity;
import imaging.LoadedImage;
import thumbnail.ThumbnailKeys;
import app.model.SignatureRequest;
import app.model.UserProfile;

public class PageThumbnailAdapter extends RecyclerView.Adapter<PageThumbnailAdapter.ItemHolder> {
    private List<SignatureRequest> items = new ArrayList<>();
    private String[] thumbnailColors;
    /**
     * Starts at 0, so the first row is highlighted and reported on the first bind. No range check
     * is made; indexOfItem can set it to -1, in which case no row matches.
     */
    private int selectedPosition = 0;
    /**
     * Forwarded to the listener and reset to true after each report, so a false set by selectByKey
     * affects exactly one callback.
     */
    private boolean scrollOnBind = true;
    /**
     * While true, the next bind of the selected row skips the listener and then clears the flag.
     */
    private boolean refreshPending = false;
    private SelectionListener listener;

    public interface SelectionListener {
        public void onItemSelected(SignatureRequest item, int position, boolean scrollOnBind);
    }

    public PageThumbnailAdapter() {
        // The colors are read once as strings and parsed on every bind; an empty array would make
        // the modulo in onBindViewHolder throw ArithmeticException.
        thumbnailColors = ApplicationDelegate.getContext().getResources().getStringArray(IntRes.thumbnailColors);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater
                .from(ApplicationDelegate.getContext()).inflate(
                        LayoutRes.pageThumbnailItem, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinding the whole range repaints both the old and the new highlight, and the new
        // selected row's bind fires the listener.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Looks up the entity by the element's unique id and selects the first item equal to it.
     * Nothing happens when the lookup returns null, no item matches, or the match is already
     * selected.
     */
    public void selectByKey(SvgElement avatarCallback) {
        BinderEntity target = AnnotationState.getInstance().
                findShape(avatarCallback.getUniqueId());
        if (target != null) {
            for (int i = 0; i < items.size(); i++) {
                if (target.equals(items.get(i)) && i != selectedPosition) {
                    selectedPosition = i;
                    scrollOnBind = false;
                    notifyItemRangeChanged(0, items.size());
                    return;
                }
            }
        }
    }

    public void requestRefresh() {
        // Repaints every row without reporting the current selection again.
        refreshPending = true;
        notifyItemRangeChanged(0, items.size());
    }

    public SignatureRequest getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        SignatureRequest item = items.get(position);
        // A null item or a missing actor leaves the holder showing whatever it displayed last.
        if (item == null)
            return;

        UserProfile creator = item.getActor();
        if (creator == null)
            return;

        // With 4 colors, position 6 uses index 6 % 4 = 2. The same color also tints the badge. The
        // row background must be a GradientDrawable, or the cast throws.
        int colorInt = Color.parseColor(thumbnailColors[position % thumbnailColors.length]);
        ((GradientDrawable) holder.thumbnail.getBackground()).setStroke(
                ApplicationDelegate.getDimensionPixelSize2(DimenIds.strokeWidth), colorInt);

        // The same placeholder covers both loading and failure; the radius comes from a dimension
        // resource.
        Glide.with(ApplicationDelegate.getContext()).load(
                AvatarUtil.getAvatarSubtitle(creator)).placeholder(
                ApplicationDelegate.getDrawable2(DrawableResources.avatarPlaceholder)).error(
                ApplicationDelegate.getDrawable2(
                        DrawableResources.avatarPlaceholder)).transform(
                new RoundedCorners(ApplicationDelegate
                        .getDimensionPixelSize2(DimenIds.radius))).into(holder.thumbnail);
        holder.titleView.setText(ActorNameUtils.getFallbackName(item.getActor()));
        holder.badge.setVisibility(item.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.badge.setImageDrawable(new CircleDrawable(colorInt,
                DrawableResources.badgeIcon));

        if (position == selectedPosition) {
            holder.container.setBackgroundResource(DrawableResources.thumbnailSelectedBackground);

            // refreshPending is cleared even when there is no listener, so one refresh suppresses
            // at most one report. It stays set until the selected row is actually bound.
            if (listener != null && !refreshPending) {
                listener.onItemSelected(item, position, scrollOnBind);
                scrollOnBind = true;
            }

            refreshPending = false;
        } else {
            holder.container.setBackgroundResource(DrawableResources.thumbnailNormalBackground);
        }

        // The position is captured at bind time. A click updates the selection and rebinds, which
        // reports it through the selected row's bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyItemRangeChanged(0, getItemCount());
            }
        });

    }

    public int indexOfItem(SignatureRequest item) {
        int index = items.indexOf(item);
        // Side effect: the selection moves to the found index, or to -1 when the item is absent,
        // but no rebind is triggered here.
        selectedPosition = index;
        return index;
    }

    public void setItems(List<SignatureRequest> list) {
        items = list;
    }

    /**
     * Caches the four child views once per inflated row.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout container;
        private ImageView thumbnail;
        private ImageView badge;
        private TextView titleView;

        public ItemHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(IdRes.container);
            thumbnail = itemView.findViewById(IdRes.thumbnail);
            badge = itemView.findViewById(IdRes.badge);
            titleView = itemView.findViewById(IdRes.titleView);
        }
    }

    /**
     * Redraws the row whose id the loaded thumbnail was keyed by.
     */
    public void updateThumbnail(LoadedImage image) {
        // Notifies every row whose id matches, not just the first one. A null id matches nothing.
        String id = ThumbnailKeys.getId(image.getKey());
        for (int i = 0; i < items.size(); i++) {
            SignatureRequest item = items.get(i);
            if (item != null && id != null && id.equals(item.getId())) {
                notifyItemChanged(i);
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
