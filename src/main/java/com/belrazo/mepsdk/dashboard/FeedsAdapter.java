/*
 * Shows a short list of feed items: at most the first four, followed by a "more" placeholder entry
 * when there are more than four. items holds the full list, kept sorted with GeneralFeedsUtil's
 * comparator, and visibleItems is rebuilt from it every time getItemCount runs; binding and view
 * types read visibleItems. removeMembers and updateItems call notifyDataSetChanged themselves, but
 * addItems, removeBinder and setItems don't, so callers must refresh the view after those. Row
 * taps pass the bound item, read back from the row's tag, to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import app.actions.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.util4.BoardMeetUtil;

import app.model.Feed;
import app.model.UserBinder;

import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;

import app.meet3.ResultListener;
import app.meet3.MyProfileInteractorImpl;

import app.util5.GeneralFeedsUtil;

import theme.ThemeUtils;
import app.kit.ApplicationDelegate;

/**
 * Adapter for the general feed list.
 */

public class FeedsAdapter extends RecyclerView.Adapter<FeedsAdapter.FeedViewHolder> {

    private Context context;
    private OnFeedClickListener listener;
    /**
     * Full feed list, re-sorted after each add or replace. setItems makes it the caller's own list
     * object.
     */
    private List<ListItem> items;
    private List<ListItem> visibleItems;

    /**
     * Sentinel for the "more" cell, recognised by identity rather than by content. Being static,
     * it is one object shared by every adapter instance.
     */
    static final ListItem moreItem = new ListItem();


    public FeedsAdapter(Context context, OnFeedClickListener listener) {
        super();
        items = new ArrayList<>();
        visibleItems = new ArrayList<>();
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;
        // View type 1 is produced only for the sentinel by getItemViewType.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed_more, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed, parent, false);
        }
        return new FeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
        // Reads visibleItems, which is only filled by getItemCount, so binding depends on the
        // count having been taken first.
        final ListItem item = this.visibleItems.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        visibleItems.remove(moreItem);
        if (items != null) {
            visibleItems.clear();
            // More than four items gives the first four plus the sentinel; for example, 7 items
            // yield 5 rows. Four or fewer are shown as they are, for example 3 items yield 3 rows.
            if (items.size() > 4) {
                visibleItems.addAll(items.subList(0, 4));
                visibleItems.add(moreItem);
            } else {
                visibleItems.addAll(items);
            }
            return visibleItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        final ListItem item = this.visibleItems.get(position);
        if (item == moreItem) {
            return 1;
        }
        return 0;
    }

    /**
     * Null or empty input is ignored. Otherwise the new items are appended and the whole list
     * re-sorted, with no view notification.
     */
    public void addItems(List<ListItem> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            items.addAll(feeds);
            Collections.sort(items, GeneralFeedsUtil.getComparator());
        }
    }

    /**
     * Removes every item with the binder's board id. The binder must be non-null, and the view is
     * not notified.
     */
    public void removeBinder(UserBinder binder) {
        Iterator<ListItem> i = items.iterator();
        while (i.hasNext()) {
            ListItem feed = i.next();
            if (TextUtils.equals(feed.getBoardId(), binder.getBoardId())) {
                i.remove();
            }
        }
    }

    /**
     * For each member, at most the first item whose board id matches and whose path equals the
     * member id is removed, because of the break. The view is notified only when members is
     * non-null.
     */
    public void removeMembers(List<Feed> members) {
        if (members != null) {
            for (Feed member : members) {
                Iterator<ListItem> i = items.iterator();
                while (i.hasNext()) {
                    ListItem feed = i.next();
                    if (TextUtils.equals(member.getBoardId(), feed.getBoardId())
                            && TextUtils.equals(member.getId(), feed.getPath())) {
                        i.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Items that match an existing entry by isSameItem overwrite the first such entry in place
     * through copyFrom. Unmatched items are collected and passed to addItems, which re-sorts the
     * list, and the view is always notified. ms must be non-null.
     */
    public void updateItems(List<ListItem> ms) { // Bulk update items.
        ArrayList<ListItem> toBeAdded = null;
        for (ListItem item : ms) {
            boolean isFind = false;
            for (ListItem i : items) {
                if (item.isSameItem(i)) {
                    isFind = true;
                    i.copyFrom(item);
                    break;
                }
            }
            if (!isFind) {
                if (toBeAdded == null) {
                    toBeAdded = new ArrayList<>();
                }
                toBeAdded.add(item);
            }
        }
        if (toBeAdded != null && !toBeAdded.isEmpty()) {
            addItems(toBeAdded);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list and sorts it in place, so the caller sees the new order and later
     * adds and removals change that same list. The view is not notified.
     */
    public void setItems(List<ListItem> feeds) { // Replace all.
        this.items = feeds;
        Collections.sort(feeds, GeneralFeedsUtil.getComparator());
    }

    public void setListener(OnFeedClickListener listener) {
        this.listener = listener;
    }


    public interface OnFeedClickListener {
        void onFeedClick(ListItem binder);
    }

    /**
     * Resolves the row height and the more-card width once per holder, since every bind reuses
     * them.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {

        private final int itemHeight;//DimenIds.feed_item_height
        private final int cardWidth;//DimenIds.feed_more_width
        private TextView titleView;
        private ImageView iconView;
        private TextView nameView;
        private TextView statusView;

        public FeedViewHolder(final View itemView) {
            super(itemView);
            this.itemHeight = context.getResources().getDimensionPixelSize(DimenIds.feed_item_height);
            this.cardWidth = context.getResources().getDimensionPixelSize(DimenIds.feed_more_width);

            this.titleView = itemView.findViewById(IdRes.target_text);
            this.iconView = itemView.findViewById(IdRes.feed_icon);
            this.nameView = itemView.findViewById(IdRes.title_text);
            this.statusView = itemView.findViewById(IdRes.subtitle_text);

            // One listener per holder that reads the item from the tag set in bind. A tap on the
            // "more" cell therefore delivers the sentinel to onFeedClick.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ListItem item = (ListItem) v.getTag();
                    if (listener != null) {
                        listener.onFeedClick(item);
                    }
                }
            });
        }

        /**
         * Loads the icon by the last path segment of the image URL, without its query. For
         * example, "res/boards/icon.png?v=2" yields "icon.png", and "res/icon.png" also yields
         * "icon.png". A URL with no "/" loads nothing, leaving the placeholder.
         */
        private void loadIconFromUrl(final ListItem item) {
            String url = item.getImage();
            if (!TextUtils.isEmpty(url)) {
                int pos = url.lastIndexOf("/");
                int query = url.indexOf("?", pos + 1);
                if (pos < 0 || pos >= url.length()) {
                    return;
                }
                if (query != -1) {
                    String path = url.substring(pos + 1, query);
                    loadIcon(item, path);
                } else {
                    String path = url.substring(pos + 1);
                    loadIcon(item, path);
                }
            }
        }

        /**
         * Glide uses the placeholder drawable both while loading and on error. An empty icon
         * string leaves the current image untouched.
         */
        private void showIcon(String icon) {
            if (!TextUtils.isEmpty(icon)) {
                com.bumptech.glide.request.BaseRequestOptions builder = Glide.with(ApplicationDelegate.getContext()).load(icon);
                ((RequestBuilder) ((RequestBuilder) builder.placeholder(DrawableResources.feed_icon_placeholder))
                        .error(DrawableResources.feed_icon_placeholder)).into(iconView);
            }
        }

        /**
         * Board-path items with a board id download a board resource, group-path items look up the
         * path by name, and other items load nothing.
         */
        private void loadIcon(final ListItem item, String path) {
            if (ListItem.isBoardPath(item) && !TextUtils.isEmpty(item.getBoardId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BoardMeetUtil.downloadBinderResource(item.getBoardId(), path, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // Skips the result if the holder has since been rebound to a different
                        // item, so a slow request can't show an icon on the wrong row. Errors are
                        // ignored and the placeholder stays.
                        if (itemView.getTag() == item) {
                            showIcon(s);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {

                    }
                });
            } else if (ListItem.isGroupPath(item)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                MyProfileInteractorImpl.getInstance().lookupName(path, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        if (itemView.getTag() == item) {
                            showIcon(s);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {

                    }
                });
            }
        }

        /**
         * Builds fresh layout params on each bind so margins from a previous position don't
         * persist. The more card uses cardWidth, and other rows are the screen width minus two
         * edge margins; for example, 1080px with a 16px margin gives 1048px. Calling getItemCount
         * here also rebuilds visibleItems. With a single row, the position-0 branch wins, so it
         * gets no right edge margin.
         */
        private void applyLayoutParams(int position) {
            int viewType = getItemViewType();
            long screenWidth = UiUtils.getScreenSize(context).first;
            int margin = (int) (screenWidth - context.getResources().getDimensionPixelSize(DimenIds.feed_edge_margin) * 2);
            ViewGroup.MarginLayoutParams lp = new RecyclerView.LayoutParams(viewType == 1 ? cardWidth : margin, itemHeight);

            if (position == 0) {
                lp.leftMargin = context.getResources().getDimensionPixelSize(DimenIds.feed_edge_margin);
            } else if (position == FeedsAdapter.this.getItemCount() - 1) {
                lp.leftMargin = context.getResources().getDimensionPixelSize(DimenIds.feed_item_spacing);
                lp.rightMargin = context.getResources().getDimensionPixelSize(DimenIds.feed_edge_margin);
            } else {
                lp.leftMargin = context.getResources().getDimensionPixelSize(DimenIds.feed_item_spacing);
            }
            lp.topMargin = context.getResources().getDimensionPixelSize(DimenIds.feed_item_spacing);
            lp.bottomMargin = context.getResources().getDimensionPixelSize(DimenIds.feed_item_spacing);
            this.itemView.setLayoutParams(lp);
        }

        public void bind(ListItem item) {
            // Tagged first, because both the click listener and the async icon callbacks identify
            // the bound item through the tag.
            itemView.setTag(item);
            if (item != moreItem) {
                // Resets to the placeholder before the async load, so a recycled row doesn't show
                // the previous item's icon while it waits.
                iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), DrawableResources.feed_icon_placeholder, null));
                loadIconFromUrl(item);

                nameView.setText(item.getName());
                // if both of them exist, we show subtitle
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    // HTML markup is converted to plain text before display.
                    statusView.setText(Html.fromHtml(item.getSubtitle()).toString());
                } else if (!TextUtils.isEmpty(item.getDescription())) {
                    statusView.setText(Html.fromHtml(item.getDescription()).toString());
                } else {
                    statusView.setText("");
                }

                // Tints only the first of the compound drawables with the primary colour.
                Drawable[] compoundDrawables = nameView.getCompoundDrawables();
                if (compoundDrawables != null && compoundDrawables.length > 0) {
                    AndroidUtils.tintDrawable(compoundDrawables[0], ThemeUtils.getViewThemeColor(nameView, ColorRes.mepColorPrimary));
                }

                titleView.setVisibility(View.VISIBLE);
                titleView.setText(item.getTargetId());
            }

            // Applied to the sentinel as well, which gets its card width.
            applyLayoutParams(getAdapterPosition());
        }

    }
}
