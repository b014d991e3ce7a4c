package feed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util6.FileHelper;
import app.meet3.MyProfileInteractorImpl;
import app.kit.ApplicationDelegate;
import app.util5.LinkifyUtil;
import app.feed.message.ActionFactories;
import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.FeedItem;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.WorkflowTask;
import app.res.ColorRes;
import app.res.ColorResources;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util2.StringUtil;
import app.util4.ActorNameUtils;
import app.util4.ChatFileUtils;
import app.util4.DateTimeUtils;
import app.util4.ImageLoadUtil;
import app.util4.LinkPreviewUtil;
import app.util4.PageDrawUtils;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Runs the delayed link-preview rechecks on the looper of the thread that created the adapter.
     * removeCallbacksAndMessages(null) on it cancels all of them.
     */
    private Handler handler = new Handler();
    /**
     * The backing list, which add, remove and set re-sort with comparator; adapter positions index
     * directly into it.
     */
    private List<FeedItem> items = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Sorts newest first because b's time is compared with a's. Example: an item created at 200
     * sorts before one created at 100.
     */
    private Comparator<FeedItem> comparator = new Comparator<FeedItem>() {
        public int compare(FeedItem a, FeedItem b) {
            return Long.compare(b.getCreatedTime(), a.getCreatedTime());
        }
    };
    /**
     * Written by handleLongClick. The fragment reads selectedItem when a context-menu entry is
     * chosen, and it keeps the last pressed item even after the list changes.
     */
    private int selectedPosition;
    private FeedItem selectedItem;

    /**
     * Chooses the link-preview display from the cache status. Status 4 hides the card. Otherwise
     * the cached preview, if there is one, shows as a loading row with the host (status 1, rebound
     * after 10 s), a host row with a more icon (status 2), or a full card with title, subtitle and
     * image (any other status).
     */
    private void bindActions(CommentViewHolder viewHolder, MessageEntity entity, FeedItem item) {
        LinkPreviewUtil.Preview preview = null;
        int status = LinkPreviewUtil.getCacheStatus(entity);
        if (status == 4) {
            viewHolder.primaryLayout.setVisibility(View.GONE);
        } else {
            preview = LinkPreviewUtil.readCache(entity);
            // If the cache holds no preview, the layout stays hidden.
            viewHolder.primaryLayout.setVisibility(View.GONE);
            if (preview != null) {
                // preview is assigned twice, so the click listener needs this single-assignment
                // copy to capture it.
                LinkPreviewUtil.Preview previewCopy = preview;
                viewHolder.primaryLayout.setVisibility(View.VISIBLE);
                viewHolder.primaryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            UiUtils.openUrl(ApplicationDelegate.getContext(), new URL(previewCopy.getUrl()));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // A long press on the card records the selection the same way as a long press on
                // the rest of the row.
                viewHolder.primaryLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return handleLongClick(item, viewHolder.getAdapterPosition());
                    }
                });

                if (status == 1) {
                    viewHolder.detailLayout.setVisibility(View.VISIBLE);
                    viewHolder.statusLayout.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.moreIcon.setVisibility(View.GONE);

                    // Extract the domain name
                    viewHolder.statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                    viewHolder.statusText.setTextColor(com.google.android.material.color.MaterialColors.getColor(viewHolder.statusIcon, ColorRes.linkHostTextColor));
                    // check the preview status again in 10 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Holders are recycled, so the recheck rebinds only if the holder's
                            // position still maps to this exact item. Otherwise the delayed run
                            // does nothing.
                            if (isBoundTo(viewHolder, item)) {
                                bindActions(viewHolder, entity, item);
                            }
                        }
                    }, 10000);
                } else if (status == 2) {
                    viewHolder.detailLayout.setVisibility(View.VISIBLE);
                    viewHolder.statusLayout.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.moreIcon.setVisibility(View.VISIBLE);

                    // Extract the domain name
                    viewHolder.statusText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                    viewHolder.statusText.setTextColor(ApplicationDelegate.getColor2(ColorResources.link_host_text));
                } else {
                    viewHolder.detailLayout.setVisibility(View.GONE);
                    viewHolder.statusLayout.setVisibility(View.VISIBLE);
                    if (viewHolder.nameText != null)
                        viewHolder.nameText.setText(preview.getTitle());
                    if (viewHolder.amountText != null)
                        viewHolder.amountText.setText(preview.getSubtitle());

                    // With no image URL, the placeholder icon takes the image's place.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        viewHolder.statusIcon.setVisibility(View.GONE);
                        viewHolder.actionIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.statusIcon.setVisibility(View.VISIBLE);
                        viewHolder.actionIcon.setVisibility(View.GONE);
                        if (viewHolder.statusIcon != null) {
                            ImageLoadUtil.loadRoundedImage(preview.getImage(),
                                    viewHolder.statusIcon, ApplicationDelegate.getDimensionPixelSize2(DimenIds.link_preview_image_radius));
                        }
                    }
                }
                // On dark mode with API 29 or higher, the card background is recolored. The
                // background must be a GradientDrawable or the cast throws. The texts are set to
                // white and both icons are tinted.
                if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    GradientDrawable bg = (GradientDrawable) viewHolder.primaryLayout.getBackground();
                    bg.setColor(ApplicationDelegate.getColor2(ColorResources.link_preview_background_dark));
                    viewHolder.primaryLayout.setBackground(bg);
                    viewHolder.primaryLayout.setBackground(bg);
                    viewHolder.nameText.setTextColor(Color.WHITE);
                    viewHolder.amountText.setTextColor(Color.WHITE);
                    viewHolder.statusText.setTextColor(Color.WHITE);
                    viewHolder.actionIcon.setColorFilter(ApplicationDelegate.getColor2(
                            ColorResources.link_preview_icon_dark));
                    viewHolder.moreIcon.setColorFilter(ApplicationDelegate.getColor2(
                            ColorResources.link_preview_icon_dark));
                }
            }
        }
    }

    /**
     * True only when the holder has a position, that position is inside the current list, and the
     * row there is the same object by identity, not by equals. Example: after a removal shifts
     * rows, position 3 may hold a different item, and this returns false.
     */
    private boolean isBoundTo(RecyclerView.ViewHolder holder, FeedItem item) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && position < items.size() && items.get(position) == item;
    }

    /**
     * Loads the first page's thumbnail path with the file-type icon, chosen from the display name,
     * as both placeholder and error image. The image is center-cropped and its corners rounded.
     * With no first page, an empty path is loaded.
     */
    private void loadAvatar(ImageView avatar, BinderItem binder3) {
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options.placeholder(ChatFileUtils.getFileIcon(FileHelper.getDisplayName(binder3))).error(ChatFileUtils.getFileIcon(FileHelper.getDisplayName(binder3)))
                .transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(
                        DimenIds.thumbnail_corner_radius)));
        com.bumptech.glide.Glide.with(avatar)
                .load(binder3.getFirstPage() != null ? binder3.getFirstPage().getThumbnailPath() : "")
                .apply(options)
                .skipMemoryCache(false)
                .into(avatar);
    }

    /**
     * Returns true, consuming the press, when the binder's pin editor type is nonzero and the
     * user's config restricts pin editing; the selection then stays unchanged and no menu opens.
     * Otherwise it records the position and item and returns false, so the long press goes on to
     * the context menu.
     */
    private boolean handleLongClick(FeedItem item, int adapterPosition) {
        Board board = new Board(item.getBinderId());
        if (board.getPinEditorType() != 0 &&
                MyProfileInteractorImpl.getInstance().getConfig().restrictsPinEditing()) {
            return true;
        }
        setSelectedPosition(adapterPosition);
        selectedItem = item;
        return false;
    }

    /**
     * Fills the sender name, time, avatar and linkified text from a message rebuilt by its ids,
     * then binds the link preview. The text view gets the same tap and long-press handling as the
     * whole row.
     */
    private void bindCommentItem(CommentViewHolder viewHolder, FeedItem item) {
        MessageEntity entity = new MessageEntity();
        entity.setObjectId(item.getBaseObject());
        entity.setBinderId(item.getBinderId());

        GroupMembership sender = entity.getActor();
        viewHolder.titleView.setText(ActorNameUtils.getGroupMemberName(sender));
        viewHolder.timeView.setText(DateTimeUtils.formatTime(entity.getCreatedTime()));

        CoverImageHelper.setGroupMemberCover(viewHolder.cover, sender, false);

        viewHolder.subtitleView.setText(entity.getText());
        LinkifyUtil.linkify(viewHolder.subtitleView);
        viewHolder.subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });

        viewHolder.subtitleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(item, viewHolder.getAdapterPosition());
            }
        });

        bindActions(viewHolder, entity, item);
    }

    /**
     * The icon is set in one of three ways. A first page with no thumbnail path and source type 0
     * is drawn locally by PageDrawUtils. A page that has a thumbnail but no path yet first
     * requests the path. Anything else loads directly through loadAvatar.
     */
    private void bindFileItem(ItemViewHolder viewHolder, FeedItem item) {
        BinderItem binder3 = new BinderItem();
        binder3.setObjectId(item.getBaseObject());
        binder3.setBinderId(item.getBinderId());

        GroupMembership sender = binder3.getCreator();
        viewHolder.titleView.setText(binder3.getName());
        viewHolder.subtitleView.setText(ActorNameUtils.getGroupMemberName(sender) + " • " + DateTimeUtils.formatTime(binder3.getUpdatedTime()));

        if (binder3.getFirstPage() != null && StringUtil.isEmpty(binder3.getFirstPage().getThumbnailPath()) &&
                binder3.getFirstPage().getSourceType() == 0) {
            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            Drawable thumbnail = PageDrawUtils.getPageDrawable(binder3.getFirstPage());
            options.placeholder(thumbnail)
                    .error(thumbnail).transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(
                            DimenIds.thumbnail_corner_radius)));
            com.bumptech.glide.Glide.with(viewHolder.icon)
                    .load(thumbnail)
                    .apply(options).skipMemoryCache(false)
                    .into(viewHolder.icon);
        } else {
            if (binder3.getFirstPage() != null &&
                    binder3.getFirstPage().hasThumbnail() &&
                    StringUtil.isEmpty(binder3.getFirstPage().getThumbnailPath())) {
                // When the download completes, the callback loads only if this holder is still
                // bound to the same row.
                binder3.getFirstPage().ensureThumbnailPath(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onLongProperty(String requestId, long current, long total) {
                    }

                    @Override
                    public void onStringProperty(String requestId, String url) {
                        if (isBoundTo(viewHolder, item)) {
                            loadAvatar(viewHolder.icon, binder3);
                        }
                    }

                    @Override
                    public void onIntProperty(String requestId, int errorCode, String reason) {
                    }
                });
            } else {
                loadAvatar(viewHolder.icon, binder3);
            }
        }
    }

    private void bindSignatureItem(ItemViewHolder viewHolder, FeedItem item) {
        SignDocument document2 = new SignDocument();
        document2.setObjectId(item.getBaseObject());
        document2.setBinderId(item.getBinderId());

        GroupMembership sender = document2.getCreator();
        viewHolder.titleView.setText(document2.getName());
        viewHolder.subtitleView.setText(ActorNameUtils.getGroupMemberName(sender) + " • " + DateTimeUtils.formatTime(document2.getUpdatedTime()));
        viewHolder.icon.setImageResource(DrawableResources.ic_feed_signature);
    }

    private void bindTodoItem(ItemViewHolder viewHolder, FeedItem item) {
        WorkflowTask workflowTask = new WorkflowTask();
        workflowTask.setObjectId(item.getBaseObject());
        workflowTask.setBinderId(item.getBinderId());

        GroupMembership sender = workflowTask.getCreator();
        viewHolder.titleView.setText(workflowTask.getName());
        viewHolder.subtitleView.setText(ActorNameUtils.getGroupMemberName(sender) + " • " + DateTimeUtils.formatTime(workflowTask.getUpdatedTime()));
        viewHolder.icon.setImageResource(DrawableResources.ic_feed_todo);
    }

    private void bindTransactionItem(ItemViewHolder viewHolder, FeedItem item) {
        BinderTransaction transaction = new BinderTransaction();
        transaction.setObjectId(item.getBaseObject());
        transaction.setBinderId(item.getBinderId());

        GroupMembership sender = transaction.getCreator();
        viewHolder.titleView.setText(transaction.getTitle());
        viewHolder.subtitleView.setText(ActorNameUtils.getGroupMemberName(sender) + " • " + DateTimeUtils.formatTime(transaction.getUpdatedTime()));

        // Types 10, 20, 30, 50, 75 and 77 map to fixed icons, type 78 loads a logo into the view,
        // and any other type asks the action factory for the icon of its subtype.
        int type = transaction.getType();
        if (type == 10) {
            viewHolder.icon.setImageResource(DrawableResources.ic_transaction_10);
        } else if (type == 20) {
            viewHolder.icon.setImageResource(DrawableResources.ic_transaction_20);
        } else if (type == 30) {
            viewHolder.icon.setImageResource(DrawableResources.ic_transaction_30);
        } else if (type == 50) {
            viewHolder.icon.setImageResource(DrawableResources.ic_transaction_50);
        } else if (type == 75) {
            viewHolder.icon.setImageResource(DrawableResources.ic_transaction_75);
        } else if (type == 77) {
            viewHolder.icon.setImageResource(DrawableResources.ic_transaction_77);
        } else if (type == 78) {
            ActivityTextFactory.loadLogo(viewHolder.icon.getContext(), transaction, viewHolder.icon, IconKind.ACTION_ICON);
        } else {
            viewHolder.icon.setImageResource(ActionFactories.INSTANCE.forType(type).getIconResources(transaction.getSubType()).getIconResId());
        }
    }

    /**
     * A Glide transformation that center-crops to the target size and then rounds the corners by
     * radius. equals, hashCode and the disk cache key all depend only on radius, so instances with
     * the same radius share cache entries and different radii get separate ones.
     */
    class RoundedCornersTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private final byte[] ID_BYTES = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(com.bumptech.glide.load.Key.CHARSET);

        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
            // The radius is written as 4 big-endian bytes, so a radius of 8 adds 00 00 00 08 to
            // the key.
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool,
                           Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, radius);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RoundedCornersTransform &&
                    radius == ((RoundedCornersTransform) o).radius;
        }

        @Override
        public int hashCode() {
            return com.bumptech.glide.util.Util.hashCode(-569625254, com.bumptech.glide.util.Util.hashCode(radius));
        }
    }

    /**
     * Leaves the list unchanged. It cancels pending preview rechecks and redraws every row, so
     * each row rebinds from freshly built models.
     */
    public void clearItems(Collection<FeedItem> items) {
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Dispatches on the base object type. The casts match onCreateViewHolder because
     * getItemViewType gives comments type 1 and all other types type 2.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FeedItem item = items.get(position);
        String baseObjectType = item.getBaseObjectType();
        if ("comment".equals(baseObjectType)) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            bindCommentItem(viewHolder, item);
        } else if ("file".equals(baseObjectType)) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            bindFileItem(viewHolder, item);
        } else if ("signature".equals(baseObjectType)) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            bindSignatureItem(viewHolder, item);
        } else if ("todo".equals(baseObjectType)) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            bindTodoItem(viewHolder, item);
        } else if ("transaction".equals(baseObjectType)) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            bindTransactionItem(viewHolder, item);
        }

        // The row-level handlers capture this item. A long press reads the holder's current
        // position, because the position passed at bind time can go stale.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(item, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    /**
     * View type 1 inflates the comment layout; any other value inflates the general item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed_comment, parent, false);
            CommentViewHolder viewHolder = new CommentViewHolder(itemView);
            return viewHolder;
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_feed, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Appends and then re-sorts, with no duplicate filtering, so an item added twice appears
     * twice. Pending rechecks are cancelled because positions shift, and the full redraw schedules
     * them again.
     */
    public void addItems(Collection<FeedItem> items) {
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * removeAll drops every element equal to any of the given items. The list is then re-sorted,
     * pending rechecks are cancelled and all rows are redrawn.
     */
    public void removeItems(Collection<FeedItem> items) {
        this.items.removeAll(items);
        Collections.sort(this.items, comparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with the argument's elements, sorted. Unlike add and remove, this
     * leaves pending rechecks in place, and isBoundTo filters them when they run.
     */
    public void setItems(List<FeedItem> items) {
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only the exact string "comment" maps to 1; null and every other type map to 2.
     */
    @Override
    public int getItemViewType(int position) {
        String baseObjectType = items.get(position).getBaseObjectType();
        if ("comment".equals(baseObjectType)) {
            return 1;
        }
        return 2;
    }

    public interface OnItemClickListener {
        void onItemClick(FeedItem item);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView titleView;
        private TextView subtitleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(IdRes.item_cover);
            titleView = itemView.findViewById(IdRes.item_title);
            subtitleView = itemView.findViewById(IdRes.item_subtitle);
        }
    }

    /**
     * Holds the comment row plus the link-preview card views, all looked up once by id when the
     * holder is created.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout primaryLayout;
        public ConstraintLayout detailLayout;
        public ConstraintLayout statusLayout;
        private AppCompatTextView statusText;
        private AppCompatTextView nameText;
        private AppCompatTextView amountText;
        private ImageView statusIcon;
        private ImageView actionIcon;
        private ImageView moreIcon;
        private ProgressBar progressBar;
        private MXCoverView cover;
        private TextView titleView;
        private TextView timeView;
        private TextView subtitleView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.item_cover);
            titleView = itemView.findViewById(IdRes.item_title);
            timeView = itemView.findViewById(IdRes.item_time);
            subtitleView = itemView.findViewById(IdRes.item_subtitle);

            primaryLayout = itemView.findViewById(IdRes.link_preview);
            detailLayout = itemView.findViewById(IdRes.link_preview_detail);
            statusLayout = itemView.findViewById(IdRes.link_preview_status);
            statusText = itemView.findViewById(IdRes.link_preview_host);
            nameText = itemView.findViewById(IdRes.link_preview_title);
            amountText = itemView.findViewById(IdRes.link_preview_subtitle);
            statusIcon = itemView.findViewById(IdRes.link_preview_image);
            actionIcon = itemView.findViewById(IdRes.link_preview_placeholder);
            moreIcon = itemView.findViewById(IdRes.link_preview_more);
            progressBar = itemView.findViewById(IdRes.link_preview_progress);
        }
    }

    public FeedItem getSelectedItem() {
        return selectedItem;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
