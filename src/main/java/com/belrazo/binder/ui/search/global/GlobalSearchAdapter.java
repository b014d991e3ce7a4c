package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.HighlightBuilder;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import app.chat3.Chat;
import app.chat3.GlobalSearchController;
import app.chat3.Todo;
import app.util2.LogUtil;
import app.util2.StringUtil;
import app.core.KeyValueCache;
import app.core.TermsManager;
import app.core.UserLookup;
import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;
import app.util6.FileHelper;
import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.GroupMembership;
import searchmodel.SearchResult;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.SignDocument;
import app.model.MessageEntity;
import app.model.Page;
import app.model.UserBinder;
import app.model.WorkflowTask;
import res.AttrRes;
import app.res.ColorResources;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;
import app.util4.AbstractNameSource;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.DateFormatter;
import app.util4.PageDrawUtils;
import app.util4.PendingActionQueue;
import app.util4.BinderActionUtil;
import app.workspace.AbsProjectActivity;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tag passed to LogUtil when a server lookup for a tapped row fails.
     */
    private static final String logTag;
    /**
     * Text marked in every highlighted field; a change shows only after the rows are rebound.
     */
    private String keyword;
    private Activity activity;
    private ItemSelectionListener actionListener;
    /**
     * Taken once from KeyValueCache in the constructor and may be null; every click path checks it
     * and the specific callback it needs, and skips that navigation step when either is missing.
     */
    private GlobalSearchController searchCallbacks;
    private View.OnClickListener itemClickListener;
    /**
     * Backing list of hits; adapter position p shows items[p - 1] because position 0 is the
     * header, e.g. position 3 reads items[2].
     */
    private List<ItemSearchService.BoardItem> items = new ArrayList<>();
    /**
     * Size of the list last given to setItems, shown in the header.
     */
    private int resultCount = 0;
    /**
     * Pixel width of a file row's name view, measured once by the first layout pass; 0 means not
     * yet measured, and bindSearchText then shows names whole.
     */
    private int contentWidth;
    /**
     * Header state set by setSelectionMode; when true the header is tinted and its badge shows
     * selectedCount.
     */
    private boolean selectionMode;
    private int selectedCount;
    /**
     * Colors are chosen once in the constructor from the theme, and the same instance highlights
     * every row.
     */
    private HighlightBuilder highlighter;

    /**
     * Holds the views of the position-0 row; bindHeader uses titleView, container and
     * countBadgeView directly but checks countView for null.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView countView;
        TextView countBadgeView;
        TextView titleView;
        ConstraintLayout container;

        public HeaderViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(IdRes.filter_title);
            this.container = (ConstraintLayout) view.findViewById(IdRes.filter_container);
            this.countBadgeView = (TextView) view.findViewById(IdRes.filter_count);
            this.countView = (TextView) view.findViewById(IdRes.result_count);
        }
    }

    /**
     * Glide transformation that center-crops the bitmap to the target size and then rounds its
     * corners by radius pixels. Glide reuses cached results by key, so updateDiskCacheKey, equals
     * and hashCode all depend only on radius: two instances with the same radius share cache
     * entries, different radii do not.
     */
    class RoundedCornersTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        /**
         * Fixed identifier bytes written first into the disk cache key, before the radius.
         */
        private final byte[] idBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(com.bumptech.glide.load.Key.CHARSET);
        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(this.idBytes);
            // Appends the radius as four big-endian bytes, e.g. radius 8 adds 00 00 00 08, so keys
            // differ per radius.
            messageDigest.update(ByteBuffer.allocate(4).putInt(this.radius).array());
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
            // Cropping first makes the bitmap fill outWidth by outHeight, so the rounded corners
            // fall on the visible edges of the target view.
            return TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, bitmap, outWidth, outHeight), this.radius);
        }

        @Override
        public boolean equals(Object obj) {
            boolean z = false;
            if (!(obj instanceof RoundedCornersTransform)) {
                return false;
            }
            if (this.radius == ((RoundedCornersTransform) obj).radius) {
                z = true;
            }
            return z;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: it mixes only radius with a fixed seed.
            return com.bumptech.glide.util.Util.hashCode(-569625254, com.bumptech.glide.util.Util.hashCode(this.radius));
        }
    }

    /**
     * Holds the views of every non-header layout; each layout contains only some of these ids, so
     * fields can be null and each bind method checks the ones it uses.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        MXCoverView coverView;
        TextView subtitleView;
        TextView metaView;
        TextView statusView;
        ImageView thumbnailView;
        TextView avatarView;
        View highlightView;
        TextView monthView;
        TextView dayView;
        ImageView iconView;
        WorkFlowIndicator workflowIndicator;

        public ItemViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(IdRes.binder_name);
            this.coverView = (MXCoverView) view.findViewById(IdRes.cover_view);
            this.subtitleView = (TextView) view.findViewById(IdRes.actor_name);
            this.metaView = (TextView) view.findViewById(IdRes.meta_text);
            this.statusView = (TextView) view.findViewById(IdRes.status_text);
            this.thumbnailView = (ImageView) view.findViewById(IdRes.thumbnail);
            this.avatarView = (TextView) view.findViewById(IdRes.highlight_title);
            View findViewById = view.findViewById(IdRes.highlight_view);
            this.highlightView = findViewById;
            if (findViewById != null) {
                // A LightingColorFilter with opaque black as multiplier zeroes each pixel's RGB
                // and adds the tint, so the background takes the selectedTint color while keeping
                // its own alpha.
                findViewById.getBackground().setColorFilter(new LightingColorFilter(-16777216, com.google.android.material.color.MaterialColors.getColor(this.highlightView, AttrRes.selectedTint)));
            }
            this.monthView = (TextView) view.findViewById(IdRes.month_text);
            this.dayView = (TextView) view.findViewById(IdRes.day_text);
            this.iconView = (ImageView) view.findViewById(IdRes.icon);
            this.workflowIndicator = (WorkFlowIndicator) view.findViewById(IdRes.workflow_indicator);
        }
    }

    /**
     * Receives a transaction hit once a chat or project screen is in front; by then its objectId
     * has been replaced with the binder id.
     */
    interface ItemSelectionListener {
        void onItemSelected(BinderTransaction binderTransaction);
    }

    static {
        logTag = "d";
    }

    public GlobalSearchAdapter(Activity activity) {
        this.activity = activity;
        this.searchCallbacks = (GlobalSearchController) KeyValueCache.getInstance().get(null, "GlobalSearchController");
        this.highlighter = new HighlightBuilder();
        // Dark mode is only honored on API 29 and later; older devices always get the light
        // highlight background with black text.
        if (Build.VERSION.SDK_INT < 29 || !AndroidUtils.isDarkMode(activity)) {
            this.highlighter.setBackgroundColor(activity.getResources().getColor(ColorResources.highlight_bg_light)).setTextColor(-16777216);
        } else {
            // Dark theme: dark highlight background with white (-1) text.
            this.highlighter.setBackgroundColor(activity.getResources().getColor(ColorResources.highlight_bg_dark)).setTextColor(-1);
        }
    }

    /**
     * Loads the first page's thumbnail path into the row's image view. It can run from an
     * asynchronous callback after the holder was recycled, so it proceeds only while the view's
     * tag still equals this item's id, as set in bindFileItem. The file-type icon chosen from the
     * item's display name serves as both placeholder and error image.
     */
    private void loadThumbnail(final ItemViewHolder itemViewHolder, final BinderItem binder3) {
        if (itemViewHolder.thumbnailView.getTag().equals(binder3.getId())) {
            com.bumptech.glide.request.BaseRequestOptions<RequestOptions> imageOptions = new RequestOptions();
            imageOptions.placeholder(ChatFileUtils.getFileTypeIcon(FileHelper.getDisplayName(binder3))).error(ChatFileUtils.getFileTypeIcon(FileHelper.getDisplayName(binder3))).transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(DimenIds.thumbnail_corner_radius)));
            // Glide.with rejects a destroyed activity, so the request is dropped instead.
            if (this.activity.isDestroyed()) {
                return;
            }
            com.bumptech.glide.Glide.with(this.activity).load(binder3.getFirstPage() != null ? binder3.getFirstPage().getThumbnailPath() : "").apply(imageOptions).into(itemViewHolder.thumbnailView);
        }
    }

    /**
     * When the first page exists but has no thumbnail path yet, it loads once at once, which shows
     * the placeholder icon, and asks the page to fetch its path; the success and the error
     * callback both load again, so the row ends on either the thumbnail or the icon. Progress
     * callbacks are ignored. In every other case it loads once with whatever path is present.
     */
    private void loadFileThumbnail(final ItemViewHolder itemViewHolder, final BinderItem binder3) {
        Page firstPage = binder3.getFirstPage();
        String thumbnailPath = firstPage != null ? firstPage.getThumbnailPath() : "";
        if (StringUtil.isEmpty(thumbnailPath) && firstPage != null) {
            loadThumbnail(itemViewHolder, binder3);
            firstPage.ensureThumbnailPath(new BinderEntity.AssigneeListener() {
                @Override
                public void onStringProperty(String str, String str2) {
                    GlobalSearchAdapter.this.loadThumbnail(itemViewHolder, binder3);
                }

                @Override
                public void onLongProperty(String str, long current, long total) {
                }

                @Override
                public void onIntProperty(String str, int errorCode, String message) {
                    GlobalSearchAdapter.this.loadThumbnail(itemViewHolder, binder3);
                }
            });
            return;
        }
        loadThumbnail(itemViewHolder, binder3);
    }

    /**
     * Used for a first page with no thumbnail path and page type 0. The drawable that
     * PageDrawUtils builds from the first page is the Glide model itself and also the placeholder
     * and error image. The same tag check, destroyed-activity check and rounded corners as
     * loadThumbnail apply.
     */
    private void loadLocalThumbnail(final ItemViewHolder itemViewHolder, final BinderItem binder3) {
        if (itemViewHolder.thumbnailView.getTag().equals(binder3.getId())) {
            com.bumptech.glide.request.BaseRequestOptions<RequestOptions> imageOptions = new RequestOptions();
            imageOptions.transform(new RoundedCornersTransform(ApplicationDelegate.getDimensionPixelSize2(DimenIds.thumbnail_corner_radius))).placeholder(PageDrawUtils.createPlaceholderDrawable(binder3.getFirstPage())).error(PageDrawUtils.createPlaceholderDrawable(binder3.getFirstPage()));
            if (this.activity.isDestroyed()) {
                return;
            }
            ((RequestBuilder) com.bumptech.glide.Glide.with(this.activity).load(PageDrawUtils.createPlaceholderDrawable(binder3.getFirstPage())).apply(imageOptions).skipMemoryCache(false)).into(itemViewHolder.thumbnailView);
        }
    }

    /**
     * Shortens the name to fit one line while keeping its extension visible. Example: the line
     * fits 20 characters and the extension "pdf" has 3, so end = 20 - 3 - 4 = 13, giving
     * name[0,13) + "..." + ".pdf".
     */
    private void bindSearchText(TextView textView, BinderItem binder3) {
        String name = binder3.getName();
        // Until contentWidth is measured, the name is shown whole.
        if (this.contentWidth != 0) {
            // measureLineEnd gives how many characters of the name fit on the first line at the
            // measured width.
            int length = measureLineEnd(name, textView.getPaint(), this.contentWidth);
            if (name.length() > length) {
                String displayName = FileHelper.getDisplayName(binder3);
                int length2 = StringUtil.isEmpty(displayName) ? 0 : displayName.length();
                // keep the extension visible when the name is cut to one line
                int end = (length - 3) - (length2 == 0 ? 0 : length2 + 1);
                // A short line can make end zero or less, e.g. 6 characters with extension "pdf"
                // gives 6 - 3 - 4 = -1; the name is then left whole rather than cut.
                if (end > 0) {
                    name = name.substring(0, end) + "..." + (StringUtil.isEmpty(displayName) ? "" : "." + displayName);
                }
            }
        }
        // Highlighting runs on the shortened name, so a keyword that fell in the removed part is
        // not marked.
        this.highlighter.highlight(name, this.keyword).into(textView);
    }

    /**
     * Modal error with only a dismiss button, shown when a tapped hit's binder or meeting cannot
     * be opened.
     */
    private void showErrorDialog() {
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.activity).setTitle(StringRes.error_dialog_title).setMessage(StringRes.error_dialog_message).setNegativeButton(StringRes.error_dialog_button, null).show();
    }

    /**
     * Binds file and signature hits, which share the file layout; any other type leaves the row
     * unchanged. Both branches set the board name, the highlighted item name, a creator-and-date
     * line, and a thumbnail sized by a per-type dimension.
     */
    private void bindFileItem(final ItemViewHolder itemViewHolder, final ItemSearchService.BoardItem boardItem) {
        if ("file".equals(boardItem.getType())) {
            final BinderItem binder3 = (BinderItem) boardItem.toEntity();
            TextView textView = itemViewHolder.titleView;
            if (textView != null) {
                textView.setText(BoardMeetUtil.getDisplayName(boardItem.getInnerBoard()));
            }
            TextView textView2 = itemViewHolder.avatarView;
            if (textView2 != null) {
                // This listener is added on every bind and removes itself on its first layout pass.
                // After the first measurement it only checks contentWidth, and it triggers a single
                // full rebind so that names get truncated.
                textView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        itemViewHolder.avatarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (GlobalSearchAdapter.this.contentWidth == 0) {
                            // The width of the first measured name view is used for every file
                            // row, since all of them share one layout.
                            GlobalSearchAdapter.this.contentWidth = itemViewHolder.avatarView.getWidth();
                            GlobalSearchAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                // Truncation only takes effect on the rebind that follows the width measurement.
                bindSearchText(itemViewHolder.avatarView, binder3);
            }
            TextView textView3 = itemViewHolder.metaView;
            if (textView3 != null) {
                // Creator name, a bullet, then the creation time as formatted by DateFormatter.
                textView3.setText(ActorNameUtils.getFallbackNameForMode(binder3.getCreator(), boardItem.getInnerBoard()) + " • " + DateFormatter.formatTodayOrDate(binder3.getCreatedTime()));
            }
            ImageView imageView = itemViewHolder.thumbnailView;
            if (imageView != null) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                // Size is reset on each bind because file and signature rows share view type 2, so
                // a recycled holder may still carry the other type's thumbnail size.
                layoutParams.width = ApplicationDelegate.getDimensionPixelSize2(DimenIds.file_thumbnail_size);
                layoutParams.height = ApplicationDelegate.getDimensionPixelSize2(DimenIds.file_thumbnail_size);
                itemViewHolder.thumbnailView.setLayoutParams(layoutParams);
                // The id tag lets asynchronous thumbnail loads tell whether this holder still
                // shows this item.
                itemViewHolder.thumbnailView.setTag(binder3.getId());
                // A first page with no thumbnail path and page type 0 gets a locally drawn image;
                // every other file goes through loadFileThumbnail, which may fetch the path first.
                if (binder3.getFirstPage() != null && StringUtil.isEmpty(binder3.getFirstPage().getThumbnailPath()) && binder3.getFirstPage().getPageType() == 0) {
                    loadLocalThumbnail(itemViewHolder, binder3);
                } else {
                    loadFileThumbnail(itemViewHolder, binder3);
                }
            }
            FrameLayout frameLayout = itemViewHolder.workflowIndicator;
            if (frameLayout != null) {
                // Files never show the workflow indicator; 8 is View.GONE.
                frameLayout.setVisibility(8);
                return;
            }
            return;
        }
        if ("signature".equals(boardItem.getType())) {
            SignDocument document2 = (SignDocument) boardItem.toEntity();
            TextView textView4 = itemViewHolder.titleView;
            if (textView4 != null) {
                textView4.setText(BoardMeetUtil.getDisplayName(boardItem.getInnerBoard()));
            }
            if (itemViewHolder.avatarView != null) {
                this.highlighter.highlight(document2.getName(), this.keyword).into(itemViewHolder.avatarView);
            }
            TextView textView5 = itemViewHolder.metaView;
            if (textView5 != null) {
                textView5.setText(ActorNameUtils.getFallbackName(document2.getCreator()) + " • " + DateFormatter.formatTodayOrDate(document2.getCreatedTime()));
            }
            ImageView imageView2 = itemViewHolder.thumbnailView;
            if (imageView2 != null) {
                ViewGroup.LayoutParams layoutParams2 = imageView2.getLayoutParams();
                layoutParams2.width = ApplicationDelegate.getDimensionPixelSize2(DimenIds.signature_thumbnail_size);
                layoutParams2.height = ApplicationDelegate.getDimensionPixelSize2(DimenIds.signature_thumbnail_size);
                itemViewHolder.thumbnailView.setLayoutParams(layoutParams2);
                // The tag now holds the document object rather than a file id.
                itemViewHolder.thumbnailView.setTag(document2);
                if (!this.activity.isDestroyed()) {
                    // Clearing cancels any Glide request still bound to this recycled view, so a
                    // late file thumbnail cannot replace the static signature icon.
                    com.bumptech.glide.Glide.with(this.activity).clear(itemViewHolder.thumbnailView);
                }
                itemViewHolder.thumbnailView.setImageResource(DrawableResources.ic_signature_thumbnail);
                Board board = new Board(document2.getObjectId());
                FrameLayout frameLayout2 = itemViewHolder.workflowIndicator;
                if (frameLayout2 != null) {
                    // Visible (0) only when a Board built from the document's objectId reports a
                    // user type; this runs only when the thumbnail view exists.
                    frameLayout2.setVisibility(board.isUserType() ? 0 : 8);
                }
            }
        }
    }

    /**
     * Binds a meeting hit: the meta line shows the start and end times through a range string, the
     * month and day views show the start date, and the meeting name is highlighted.
     */
    private void bindSessionItem(ItemViewHolder itemViewHolder, ItemSearchService.BoardItem boardItem) {
        UserBinder userBinder = (UserBinder) boardItem.toEntity();
        long startTime = BoardMeetUtil.getStartTime(userBinder);
        long endTime = BoardMeetUtil.getEndTime(userBinder);
        // Flag 1 is DateUtils.FORMAT_SHOW_TIME, added to whatever flags AndroidUtils.getTimeFormat
        // returns, so the time is always part of the text.
        String formatDateTime = DateUtils.formatDateTime(this.activity, startTime, AndroidUtils.getTimeFormat(this.activity) | 1);
        String formatDateTime2 = DateUtils.formatDateTime(this.activity, endTime, AndroidUtils.getTimeFormat(this.activity) | 1);
        TextView textView = itemViewHolder.metaView;
        if (textView != null) {
            textView.setText(ApplicationDelegate.getFormattedString(StringRes.meet_time_range, formatDateTime, formatDateTime2));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        TextView textView2 = itemViewHolder.monthView;
        if (textView2 != null) {
            // %tb gives the abbreviated month and %td the zero-padded day in the default locale,
            // e.g. a start on 5 March shows "Mar" and "05".
            textView2.setText(String.format("%tb", calendar));
        }
        TextView textView3 = itemViewHolder.dayView;
        if (textView3 != null) {
            textView3.setText(String.format("%td", calendar));
        }
        if (itemViewHolder.avatarView != null) {
            this.highlighter.highlight(userBinder.getDisplayName(), this.keyword).into(itemViewHolder.avatarView);
        }
    }

    /**
     * Binds any of the four comment types: board name as title, the actor's avatar and name, the
     * update time, and the comment text with the keyword highlighted.
     */
    private void bindCommentItem(ItemViewHolder itemViewHolder, ItemSearchService.BoardItem boardItem) {
        MessageEntity messageEntity = (MessageEntity) boardItem.toEntity();
        TextView textView = itemViewHolder.titleView;
        if (textView != null) {
            textView.setText(BoardMeetUtil.getDisplayName(boardItem.getInnerBoard()));
        }
        MXCoverView mXCoverView = itemViewHolder.coverView;
        if (mXCoverView != null) {
            CoverImageHelper.setMemberCover(mXCoverView, messageEntity.getActor(), false);
        }
        TextView textView2 = itemViewHolder.metaView;
        if (textView2 != null) {
            textView2.setText(DateFormatter.formatTodayOrDate(messageEntity.getUpdatedTime()));
        }
        TextView textView3 = itemViewHolder.subtitleView;
        if (textView3 != null) {
            textView3.setText(ActorNameUtils.getFallbackNameForMode(messageEntity.getActor(), boardItem.getInnerBoard()));
        }
        if (itemViewHolder.statusView != null) {
            this.highlighter.highlight(messageEntity.getText(), this.keyword).into(itemViewHolder.statusView);
        }
    }

    /**
     * Draws the filter header in either its selection or its normal state, then the result count.
     */
    private void bindHeader(final HeaderViewHolder headerViewHolder) {
        if (this.selectionMode) {
            headerViewHolder.titleView.setTextColor(com.google.android.material.color.MaterialColors.getColor(headerViewHolder.titleView, AttrRes.selectedTint));
            headerViewHolder.countBadgeView.setTextColor(com.google.android.material.color.MaterialColors.getColor(headerViewHolder.titleView, AttrRes.selectedTint));
            headerViewHolder.countBadgeView.setVisibility(0);
            headerViewHolder.countBadgeView.setText(this.selectedCount + "");
            // Index 2 is the right-hand drawable; in selection mode the one already on the title,
            // placed by an earlier normal-state bind, is retinted rather than replaced, and if
            // there is none the title stays without an arrow.
            Drawable[] compoundDrawables = headerViewHolder.titleView.getCompoundDrawables();
            Drawable drawable2 = ApplicationDelegate.getDrawable2(DrawableResources.bg_filter_selected);
            drawable2.setColorFilter(new LightingColorFilter(-16777216, com.google.android.material.color.MaterialColors.getColor(headerViewHolder.titleView, AttrRes.selectedTint)));
            headerViewHolder.container.setBackground(drawable2);
            if (compoundDrawables != null && compoundDrawables[2] != null) {
                Drawable drawable3 = compoundDrawables[2];
                int dimensionPixelSize = ApplicationDelegate.getDimensionPixelSize2(DimenIds.filter_icon_size);
                // setCompoundDrawables uses the drawable's bounds as they are, so each drawable is
                // sized to filter_icon_size before it is attached.
                drawable3.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
                drawable3.setColorFilter(new LightingColorFilter(-16777216, com.google.android.material.color.MaterialColors.getColor(headerViewHolder.container, AttrRes.selectedTint)));
                headerViewHolder.titleView.setCompoundDrawables(null, null, drawable3, null);
            }
        } else {
            // Normal state: title and arrow use normalTint, the badge is hidden and the container
            // background is removed.
            int d2 = com.google.android.material.color.MaterialColors.getColor(headerViewHolder.titleView, AttrRes.normalTint);
            LightingColorFilter lightingColorFilter = new LightingColorFilter(-16777216, d2);
            headerViewHolder.titleView.setTextColor(com.google.android.material.color.MaterialColors.getColor(headerViewHolder.titleView, AttrRes.normalTint));
            Drawable drawable22 = ApplicationDelegate.getDrawable2(DrawableResources.ic_filter_arrow);
            drawable22.setColorFilter(lightingColorFilter);
            int dimensionPixelSize2 = ApplicationDelegate.getDimensionPixelSize2(DimenIds.filter_icon_size);
            drawable22.setBounds(0, 0, dimensionPixelSize2, dimensionPixelSize2);
            headerViewHolder.titleView.setCompoundDrawables(null, null, drawable22, null);
            headerViewHolder.countBadgeView.setVisibility(8);
            headerViewHolder.container.setBackground(null);
        }
        // Reattached on every bind; it stays null until setHeaderClickListener is called.
        headerViewHolder.titleView.setOnClickListener(this.itemClickListener);
        TextView textView = headerViewHolder.countView;
        if (textView != null) {
            // Exactly one result uses the singular string; every other count, zero included, uses
            // the plural one, and counts above 20 show as "20+", e.g. 25 shows "20+" while 20
            // shows "20".
            if (this.resultCount == 1) {
                textView.setText(String.format(ApplicationDelegate.getStringResource(StringRes.result_count_single), this.resultCount + ""));
            } else {
                TextView textView2 = headerViewHolder.countView;
                Object[] objArr = new Object[1];
                objArr[0] = this.resultCount > 20 ? "20+" : this.resultCount + "";
                textView2.setText(String.format(ApplicationDelegate.getStringResource(StringRes.result_count_plural), objArr));
            }
        }
    }

    private void bindTodoItem(ItemViewHolder itemViewHolder, ItemSearchService.BoardItem boardItem) {
        WorkflowTask workflowTask = (WorkflowTask) boardItem.toEntity();
        TextView textView = itemViewHolder.titleView;
        if (textView != null) {
            textView.setText(BoardMeetUtil.getDisplayName(boardItem.getInnerBoard()));
        }
        if (itemViewHolder.avatarView != null) {
            this.highlighter.highlight(workflowTask.getName(), this.keyword).into(itemViewHolder.avatarView);
        }
        TextView textView2 = itemViewHolder.metaView;
        if (textView2 != null) {
            textView2.setText(ActorNameUtils.getFallbackName(workflowTask.getCreator()) + " • " + DateFormatter.formatTodayOrDate(workflowTask.getCreatedTime()));
        }
        Board board = new Board(workflowTask.getObjectId());
        FrameLayout frameLayout = itemViewHolder.workflowIndicator;
        if (frameLayout != null) {
            frameLayout.setVisibility(board.isUserType() ? 0 : 8);
        }
    }

    /**
     * The icon comes from ActivityTextFactory for integration transactions and from a per-type
     * resource otherwise. The creator-and-time line goes to statusView rather than metaView in
     * this layout.
     */
    private void bindTransactionItem(ItemViewHolder itemViewHolder, ItemSearchService.BoardItem boardItem) {
        BinderTransaction binderTransaction = (BinderTransaction) boardItem.toEntity();
        if (itemViewHolder.iconView != null) {
            if (ActivityTextFactory.isIntegration(binderTransaction)) {
                ActivityTextFactory.loadLogo(this.activity, binderTransaction, itemViewHolder.iconView, IconKind.ACTION_ICON);
            } else {
                itemViewHolder.iconView.setImageResource(BinderActionUtil.getTransactionTypeIconRes(binderTransaction));
            }
        }
        TextView textView = itemViewHolder.titleView;
        if (textView != null) {
            textView.setText(BoardMeetUtil.getDisplayName(boardItem.getInnerBoard()));
        }
        if (itemViewHolder.avatarView != null) {
            this.highlighter.highlight(binderTransaction.getTitle(), this.keyword).into(itemViewHolder.avatarView);
        }
        TextView textView2 = itemViewHolder.statusView;
        if (textView2 != null) {
            textView2.setText(ActorNameUtils.getFallbackName(binderTransaction.getCreator()) + " • " + DateFormatter.formatTodayOrDate(binderTransaction.getCreatedTime()));
        }
        Board board = new Board(binderTransaction.getObjectId());
        FrameLayout frameLayout = itemViewHolder.workflowIndicator;
        if (frameLayout != null) {
            frameLayout.setVisibility(board.isUserType() ? 0 : 8);
        }
    }

    /**
     * Lays the text out in a StaticLayout of the given width with no extra spacing and returns the
     * end offset of its first line, i.e. how many characters fit before the first wrap; a null or
     * empty string returns 0.
     */
    private int measureLineEnd(String str, TextPaint textPaint, int i) {
        if (str == null || "".equals(str)) {
            return 0;
        }
        return new StaticLayout(str, textPaint, i, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getLineEnd(0);
    }

    public void setSelectionMode(boolean selectionMode, int selectedCount) {
        this.selectionMode = selectionMode;
        this.selectedCount = selectedCount;
        // Only position 0 is rebound, so item rows keep their current views.
        notifyItemRangeChanged(0, 1);
    }

    public void setItems(List<ItemSearchService.BoardItem> list) {
        // The given list object itself becomes the backing list, so later appendItems calls add to
        // that same list; the whole adapter is then rebound.
        this.items = list;
        this.resultCount = list.size();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int i) {
        if (i == 0) {
            return 0;
        }
        int i2 = i - 1;
        String type = this.items.get(i2).getType();
        if ("comment".equals(type) || "page_comment".equals(type) || "reply_comment".equals(type) || "todo_comment".equals(type)) {
            return 1;
        }
        if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
            return 2;
        }
        if ("todo".equals(type)) {
            return 3;
        }
        if ("session".equals(type)) {
            return 4;
        }
        if ("transaction".equals(type)) {
            return 5;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
            return;
        }
        if (holder instanceof ItemViewHolder) {
            // Offset by one for the header row.
            final ItemSearchService.BoardItem boardItem = this.items.get(i - 1);
            final String type = boardItem.getType();
            if ("comment".equals(type) || "page_comment".equals(type) || "reply_comment".equals(type) || "todo_comment".equals(type)) {
                bindCommentItem((ItemViewHolder) holder, boardItem);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileItem((ItemViewHolder) holder, boardItem);
            } else if ("todo".equals(type)) {
                bindTodoItem((ItemViewHolder) holder, boardItem);
            } else if ("session".equals(type)) {
                bindSessionItem((ItemViewHolder) holder, boardItem);
            } else if ("transaction".equals(type)) {
                bindTransactionItem((ItemViewHolder) holder, boardItem);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("session".equals(type)) {
                        // Meetings are looked up by their session key; the row opens only if the
                        // result lists the current user among its members, otherwise the error
                        // dialog appears.
                        TermsManager.getInstance().newFileService().queryMeet(((UserBinder) boardItem.toEntity()).getMeetSessionKey(), new ResultListener<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder userBinder) {
                                // Scans the members for the current user and stops at the first
                                // match.
                                boolean hasMatchingMember = false;
                                if (userBinder != null) {
                                    Iterator<GroupMembership> iterator = userBinder.getMembers().iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().isMyself()) {
                                            hasMatchingMember = true;
                                            break;
                                        }
                                    }
                                }
                                if (userBinder == null || !hasMatchingMember) {
                                    GlobalSearchAdapter.this.showErrorDialog();
                                } else if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getBinder() != null) {
                                    GlobalSearchAdapter.this.searchCallbacks.getBinder().onEvent(null, userBinder);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                // A failed meeting lookup also shows the dialog, not just a log
                                // entry.
                                GlobalSearchAdapter.this.showErrorDialog();
                                LogUtil.logError(GlobalSearchAdapter.logTag, "queryMeet errorCode==" + errorCode + " ,message==" + message);
                            }
                        });
                        return;
                    }
                    // Every other type first fetches the hit's binder; a null result shows the
                    // error dialog, while a failed request is only logged.
                    TermsManager.getInstance().newFileService().queryBinder(boardItem.getBoardId(), new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(final UserBinder userBinder) {
                            if (userBinder == null) {
                                GlobalSearchAdapter.this.showErrorDialog();
                            } else if (!"comment".equals(type) && !"page_comment".equals(type) && !"todo_comment".equals(type) && !"reply_comment".equals(type)) {
                                if (!"file".equals(type) && !"signature".equals(type)) {
                                    if ("todo".equals(type)) {
                                        if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getChat() != null) {
                                            UserBinder findUser = UserLookup.findUser(boardItem.getBoardId());
                                            GlobalSearchAdapter.this.searchCallbacks.getChat().onEvent(null, new SearchResult(new Chat(findUser), !findUser.isArchived() ? String.valueOf(boardItem.getFeedSequence()) : "0"));
                                        }
                                        if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getTodo() != null) {
                                            GlobalSearchAdapter.this.searchCallbacks.getTodo().onEvent(null, new Todo((WorkflowTask) boardItem.toEntity()));
                                        }
                                    } else if ("transaction".equals(type)) {
                                        // The chat opens at the feed sequence, or with an empty
                                        // sequence when archived, and the selection reaches
                                        // actionListener later through PendingActionQueue.
                                        final UserBinder findUser2 = UserLookup.findUser(boardItem.getBoardId());
                                        if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getChat() != null) {
                                            GlobalSearchAdapter.this.searchCallbacks.getChat().onEvent(null, new SearchResult(new Chat(findUser2), findUser2.isArchived() ? "" : String.valueOf(boardItem.getFeedSequence())));
                                        }
                                        // the transaction opens once a chat screen is in front
                                        PendingActionQueue.getInstance().enqueue(new AbstractNameSource() {
                                            @Override
                                            public boolean shouldRun(Activity activity) {
                                                // The queued action runs only when the front
                                                // activity is a chat or project screen.
                                                return (activity instanceof OpenChat.ChatActivity) || (activity instanceof AbsProjectActivity);
                                            }

                                            @Override
                                            public void run(Activity activity) {
                                                if (GlobalSearchAdapter.this.actionListener != null) {
                                                    BinderTransaction binderTransaction = (BinderTransaction) boardItem.toEntity();
                                                    // objectId is replaced with the binder id before the
                                                    // listener receives the transaction.
                                                    binderTransaction.setObjectId(findUser2.getBinderId());
                                                    GlobalSearchAdapter.this.actionListener.onItemSelected(binderTransaction);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getChat() != null) {
                                        UserBinder findUser3 = UserLookup.findUser(boardItem.getBoardId());
                                        // Only non-archived files open the chat at their feed
                                        // sequence; signatures and archived files use "0".
                                        GlobalSearchAdapter.this.searchCallbacks.getChat().onEvent(null, new SearchResult(new Chat(findUser3), (!findUser3.isArchived() && "file".equals(type)) ? String.valueOf(boardItem.getFeedSequence()) : "0"));
                                    }
                                    new Board().setObjectId(boardItem.getBoardId());
                                    BinderEntity entity = boardItem.toEntity();
                                    // Signatures take the board id as objectId before they are
                                    // passed on; the entity is cast to BinderItem for the search
                                    // callback.
                                    if ("signature".equals(type)) {
                                        entity.setObjectId(boardItem.getBoardId());
                                    }
                                    if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getSearch() != null) {
                                        GlobalSearchAdapter.this.searchCallbacks.getSearch().onEvent(null, (BinderItem) entity);
                                    }
                                }
                            } else if (GlobalSearchAdapter.this.searchCallbacks != null && GlobalSearchAdapter.this.searchCallbacks.getChat() != null) {
                                // Comments always open at their feed sequence, whether archived or
                                // not.
                                UserBinder findUser4 = UserLookup.findUser(boardItem.getBoardId());
                                GlobalSearchAdapter.this.searchCallbacks.getChat().onEvent(null, new SearchResult(new Chat(findUser4), String.valueOf(boardItem.getFeedSequence())));
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            LogUtil.logError(GlobalSearchAdapter.logTag, "errorCode==" + errorCode + " ,message==" + message);
                        }
                    });
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 0) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_header, viewGroup, false));
        }
        View inflate = i == 1 ? LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_comment, viewGroup, false) : i == 2 ? LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_file, viewGroup, false) : i == 3 ? LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_todo, viewGroup, false) : i == 4 ? LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_meet, viewGroup, false) : i == 5 ? LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_transaction, viewGroup, false) : LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_search_comment, viewGroup, false);
        return new ItemViewHolder(inflate);
    }

    public void appendItems(List<ItemSearchService.BoardItem> list) {
        // Adds hits from a further page of results and rebinds everything; resultCount, and so the
        // header count, stays as setItems left it.
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    public void setActionListener(ItemSelectionListener itemSelectionListener) {
        this.actionListener = itemSelectionListener;
    }

    public void setKeyword(String str) {
        // Takes effect on the next bind of each row.
        this.keyword = str;
    }

    public void setHeaderClickListener(View.OnClickListener onClickListener) {
        this.itemClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        // One more than the hit count for the header, so an empty result still shows the header
        // with its count.
        return this.items.size() + 1;
    }
}
