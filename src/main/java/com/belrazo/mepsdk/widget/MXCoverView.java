/*
 * Shows a cover or avatar by inflating one of several child layouts into this ConstraintLayout and
 * loading images with Glide. Construction reads the XML layout type, an optional stroke color and
 * a fixed layout size (converted to dp as coverSize), and finds the hosting Activity, which every
 * image load requires. Callers build CoverItem objects with CoverItemBuilder and pass them to
 * showSingleItem, showSingleWithBorder or showItems; showItems stores them in the shared items
 * list, and layoutType picks which bind method reads that list. A CoverRequest passed to
 * bindRequest drives the separate flow-cover layouts instead.
 */
package com.belrazo.mepsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.belrazo.binder.ui.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util4.ImageLoadUtil;

import app.res.DrawableResources;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.Styleable;

import app.util5.DrawableStrokeUtil;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.color.MaterialColors;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * 表示封面/头像视图
 */
public class MXCoverView extends ConstraintLayout implements CoordinatorLayout.AttachedBehavior {
    /**
     * First Activity found by unwrapping the constructor context; stays null when no Activity is
     * in the chain, and then the show and bind methods return early and loadInto does nothing.
     */
    private Activity activity;
    /**
     * Chooses the layout in showItems: 300, 400 and 200 have their own bind methods, and every
     * other value, including the default 100, uses the grid in bindMultiCover.
     */
    private int layoutType;
    /**
     * Size in dp taken from layout_width or layout_height when one of them is a dimension; stays 0
     * otherwise. It sets corner radius, text size and badge margins in the single-item path.
     */
    private int coverSize;
    /**
     * Null unless set in XML; bindTwoCovers and bindThreeCoversPlain replace null with the
     * SURFACE_1 color and keep it, while bindThreeCovers applies a stroke only when this is
     * non-null.
     */
    private Integer strokeColor;
    /**
     * Items last passed to showItems or showSingleItem; the bind methods read from it, so it must
     * be filled before they run.
     */
    private final List<CoverItem> items;
    /**
     * The order of this array is the order of the indices that getIndex returns in init.
     */
    private static final int[] layoutSizeAttrs = new int[]{
            android.R.attr.layout_width,
            android.R.attr.layout_height
    };
    /**
     * Fixed at construction; picks the "_new" variants of the single, two and three cover layouts.
     */
    private final boolean useNewLayout;

    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.layoutType = 100;
        this.coverSize = 0;
        this.strokeColor = null;
        this.items = new ArrayList<>(4);
        this.useNewLayout = MepClientInternal.canInviteUsers();

        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is always 0 from the constructor, so only XML attributes and the theme supply
        // values.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.MXCoverView, defStyle, 0);
        this.layoutType = typedArray.getInt(Styleable.MXCoverView_layoutType, 100);
        if (typedArray.hasValue(Styleable.MXCoverView_strokeColor)) {
            this.strokeColor = typedArray.getColor(Styleable.MXCoverView_strokeColor, MaterialColors.getColor(context, ColorRes.defaultStrokeColor, 0));
        }
        typedArray.recycle();

        // Reads the standard size attributes from the same AttributeSet so the declared size can
        // be used without waiting for measurement.
        TypedArray a = context.obtainStyledAttributes(attrs, layoutSizeAttrs);
        // in case we're running pre-lollipop, bail
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only attributes present in XML are visited; the first dimension found wins and the
            // loop stops. Example: layout_width="48dp" at density 2.0 gives 96 px, and pxToDp
            // turns that back into 48.
            for (int i = 0; i < a.getIndexCount(); i++) {
                final int attr = a.getIndex(i);
                final int n = a.getType(attr);
                if (n == TypedValue.TYPE_DIMENSION) {
                    this.coverSize = (int) pxToDp(context, a.getDimensionPixelOffset(attr, 0));
                    break;
                }
            }
        }
        a.recycle();

        // Find activity
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                this.activity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        // disable forceDark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops system force-dark from recoloring the cover images and strokes.
            setForceDarkAllowed(false);
        }

    }

    /**
     * lastBigIconId is a drawable resource for the overlay badge, or 0 to hide it. At most four
     * items are shown: 1 item fills slot 2 with a fixed drawable and hides slots 3 and 4, 2 items
     * hide slots 3 and 4, 3 items hide slot 3, 4 show all. With 0 items nothing is hidden and
     * nothing is loaded.
     */
    private void bindMultiCover(int lastBigIconId) {
        int finalSize = items.size();
        if (finalSize > 4) {
            finalSize = 4;
        }

        Context context = getContext();
        final ImageView[] imageViews = new ImageView[4];
        // Attaches to this view; showItems has already removed the previous children, so the grid
        // is not stacked on an old layout.
        final View group = LayoutInflater.from(context).inflate(LayoutRes.cover_grid, this, true);
        MaterialCardView card = group.findViewById(IdRes.cover_card);
        imageViews[0] = group.findViewById(IdRes.cover_1);
        imageViews[1] = group.findViewById(IdRes.cover_2);
        imageViews[2] = group.findViewById(IdRes.cover_3);
        imageViews[3] = group.findViewById(IdRes.cover_4);

        if (finalSize == 1) {
            imageViews[1].setImageResource(DrawableResources.cover_single_fill);
        }
        if (finalSize == 2 || finalSize == 1) {
            imageViews[2].setVisibility(View.GONE);
            imageViews[3].setVisibility(View.GONE);
        }
        if (finalSize == 3) {
            imageViews[2].setVisibility(View.GONE);
        }


        // 显示叠加图标
        ImageView overlay = group.findViewById(IdRes.cover_badge);
        if (lastBigIconId == 0) {
            overlay.setVisibility(GONE);
        } else {
            overlay.setImageResource(lastBigIconId);
            overlay.setVisibility(VISIBLE);
        }


        // With three items the third one goes into the fourth slot because the third slot is
        // hidden: items 0 and 1 load into slots 0 and 1, item 2 into imageViews[3].
        if (finalSize == 3) {
            for (int i = 0; i < finalSize; i++) {
                CoverItem item = items.get(i);
                if (i == 2) {
                    item.loadInto(activity, imageViews[3]);
                } else {
                    item.loadInto(activity, imageViews[i]);
                }
            }
        } else {
            for (int i = 0; i < finalSize; i++) {
                CoverItem item = items.get(i);
                item.loadInto(activity, imageViews[i]);
            }
        }
    }

    /**
     * 绑定双头像图
     */
    private void bindTwoCovers() {
        // Up to two avatars are loaded; a third item only supplies the count label text, and items
        // after that are ignored.
        int itemCount = items.size();
        int availableCount = Math.min(itemCount, 2);
        Context context = getContext();

        ShapeableImageView[] shapeableImageViews = new ShapeableImageView[2];
        final View group = LayoutInflater.from(context).inflate(useNewLayout ? LayoutRes.cover_two_new : LayoutRes.cover_two, this, true);
        shapeableImageViews[0] = group.findViewById(IdRes.cover_1);
        shapeableImageViews[1] = group.findViewById(IdRes.cover_2);
        TextView countTextView = group.findViewById(IdRes.cover_count);

        // The default is written back to the field, so later binds on this view reuse it instead
        // of reading the theme again.
        if (strokeColor == null) {
            strokeColor = com.google.android.material.elevation.SurfaceColors.SURFACE_1.getColor(context);// 边框默认使用 SURFACE_1 颜色
        }
        // A single empty state set matches every view state, so the stroke is the same color in
        // all states.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        strokeColor
                });
        shapeableImageViews[0].setStrokeColor(colors);
        shapeableImageViews[1].setStrokeColor(colors);

        // The count label's background in the inflated layout must be a GradientDrawable, or this
        // cast throws; its stroke is given the same width and color as the first avatar so the
        // shapes match.
        GradientDrawable bg = (GradientDrawable) countTextView.getBackground();
        DrawableStrokeUtil.setStrokeCompat(bg,
                (int) shapeableImageViews[0].getStrokeWidth(), colors);

        // 显示超过的数量
        if (itemCount < 3) {
            countTextView.setVisibility(GONE);
            group.findViewById(IdRes.cover_3_frame).setVisibility(GONE);
        } else {
            // The third item's text becomes the count label, for example "+5"; its image is never
            // loaded.
            CoverItem plusItem = items.get(2);
            countTextView.setText(plusItem.text);
        }

        // 检查第二个头像是否可用
        if (itemCount < 2) {
            shapeableImageViews[1].setVisibility(GONE);
            group.findViewById(IdRes.cover_2_frame).setVisibility(GONE);
        }

        for (int i = 0; i < availableCount; i++) {
            CoverItem item = items.get(i);
            item.loadInto(activity, shapeableImageViews[i]);
        }
    }

    /**
     * Same slot rules as bindTwoCovers with one more avatar: up to three images load, and a fourth
     * item only supplies the count label text.
     */
    private void bindThreeCovers() {
        int itemCount = items.size();
        int availableCount = Math.min(itemCount, 3);

        final View group = LayoutInflater.from(getContext()).inflate(useNewLayout ? LayoutRes.cover_three_new : LayoutRes.cover_three, this, true);
        ShapeableImageView[] shapeableImageViews = new ShapeableImageView[3];
        shapeableImageViews[0] = group.findViewById(IdRes.cover_1);
        shapeableImageViews[1] = group.findViewById(IdRes.cover_2);
        shapeableImageViews[2] = group.findViewById(IdRes.cover_3);

        // Without a configured color the layout's own stroke color is kept; unlike the other two
        // multi-avatar binds, no default is stored.
        if (strokeColor != null) {
            ColorStateList colors = new ColorStateList(
                    new int[][]{
                            new int[]{}
                    },
                    new int[]{
                            strokeColor
                    });
            shapeableImageViews[0].setStrokeColor(colors);
            shapeableImageViews[1].setStrokeColor(colors);
            shapeableImageViews[2].setStrokeColor(colors);
        }

        TextView countTextView = group.findViewById(IdRes.cover_count);

        // 显示剩余的数量
        if (itemCount < 4) {
            countTextView.setVisibility(GONE);
        } else {
            CoverItem plusItem = items.get(3);
            countTextView.setText(plusItem.text);
        }

        // 检查第三个头像是否可用
        if (itemCount < 3) {
            shapeableImageViews[2].setVisibility(GONE);
            group.findViewById(IdRes.cover_3_frame).setVisibility(GONE);
        }

        // 检查第二个头像是否可用
        if (itemCount < 2) {
            shapeableImageViews[1].setVisibility(GONE);
            group.findViewById(IdRes.cover_2_frame).setVisibility(GONE);
        }

        for (int i = 0; i < availableCount; i++) {
            CoverItem item = items.get(i);
            item.loadInto(activity, shapeableImageViews[i]);
        }
    }

    /**
     * Like bindThreeCovers but with the cover_three_plain layout, which does not depend on
     * useNewLayout, and with the lazy SURFACE_1 stroke default.
     */
    private void bindThreeCoversPlain() {
        int itemCount = items.size();
        int availableCount = Math.min(itemCount, 3);
        Context context = getContext();

        final View group = LayoutInflater.from(context).inflate(LayoutRes.cover_three_plain, this, true);
        ShapeableImageView[] shapeableImageViews = new ShapeableImageView[3];
        shapeableImageViews[0] = group.findViewById(IdRes.cover_1);
        shapeableImageViews[1] = group.findViewById(IdRes.cover_2);
        shapeableImageViews[2] = group.findViewById(IdRes.cover_3);

        TextView countTextView = group.findViewById(IdRes.cover_count);

        if (strokeColor == null) {
            strokeColor = com.google.android.material.elevation.SurfaceColors.SURFACE_1.getColor(context);// 边框默认使用 SURFACE_1 颜色
        }
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        strokeColor
                });
        shapeableImageViews[0].setStrokeColor(colors);
        shapeableImageViews[1].setStrokeColor(colors);
        shapeableImageViews[2].setStrokeColor(colors);

        // 显示超过的数量
        if (itemCount < 4) {
            countTextView.setVisibility(GONE);
        } else {
            CoverItem plusItem = items.get(3);
            countTextView.setText(plusItem.text);
        }

        // 检查第三个头像是否可用
        if (itemCount < 3) {
            shapeableImageViews[2].setVisibility(GONE);
            group.findViewById(IdRes.cover_3_frame).setVisibility(GONE);
        }

        // 检查第二个头像是否可用
        if (itemCount < 2) {
            shapeableImageViews[1].setVisibility(GONE);
            group.findViewById(IdRes.cover_2_frame).setVisibility(GONE);
        }

        for (int i = 0; i < availableCount; i++) {
            CoverItem DArgs = items.get(i);
            DArgs.loadInto(activity, shapeableImageViews[i]);
        }
    }

    /**
     * Holds one cover source. loadInto and loadRounded check the sources in a fixed order, file,
     * then resId, then drawable, then uri, and use the first one set. text is shown by
     * showSingleItem when there is no image and is used as the count label by the multi-avatar
     * binds.
     */
    public static class CoverItem {
        //设置图片方式一：从路径获取图片
        private File file;
        //设置图片方式二：从资源ID获取图片
        private int resId = 0;
        //设置图片方式三：从Drawable中获取图片
        private Drawable drawable;
        //设置图片方式四：从uri中获取图片
        private Uri uri;
        //占位图
        private Integer placeholderRes = null;
        private String text;
        /**
         * Set behind the image, or behind the text in showSingleItem, before any load; set through
         * CoverItemBuilder.placeholder.
         */
        Drawable background;

        /**
         * Private, so instances come only from CoverItemBuilder.
         */
        private CoverItem() {
        }

        /**
         * Returns without touching the view when the Activity is null or destroyed, since
         * Glide.with cannot start a request for a destroyed Activity. When no source is set only
         * the background is applied and no load starts.
         */
        void loadInto(Activity rootActivity, ImageView imageView) {
            if (rootActivity == null) {
                return;
            }
            if (rootActivity.isDestroyed()) {
                return;
            }
            if (background != null) {
                imageView.setBackground(background);
            }
            if (file != null) {
                Glide.with(rootActivity)
                        .load(file)
                        .into(imageView);
            } else if (resId != 0) {
                Glide.with(rootActivity)
                        .load(resId)
                        .into(imageView);
            } else if (drawable != null) {
                Glide.with(rootActivity)
                        .load(drawable)
                        .into(imageView);
            } else if (uri != null) {
                int placeholderResId = placeholderRes == null ? DrawableResources.default_cover : placeholderRes;
                Glide.with(rootActivity)
                        .load(uri)
                        .placeholder(placeholderResId)
                        .error(placeholderResId)
                        .into(imageView);
            }
        }


        //这个只在单个头像时使用
        void loadRounded(Activity rootActivity, ImageView imageView, int coverSize, boolean isTopic) {
            if (rootActivity == null) {
                return;
            }
            if (rootActivity.isDestroyed()) {
                return;
            }
            if (background != null) {
                imageView.setBackground(background);
            }
            RoundedCorners mRoundedCorners;
            if (isTopic) {
                mRoundedCorners = new RoundedCorners(UiUtils.dpToPx(rootActivity, 6));
            } else if (coverSize >= 84) {
                mRoundedCorners = new RoundedCorners(UiUtils.dpToPx(rootActivity, 12));
            } else if (coverSize <= 68 && coverSize >= 48) {
                mRoundedCorners = new RoundedCorners(UiUtils.dpToPx(rootActivity, 8));
            } else {
                mRoundedCorners = new RoundedCorners(UiUtils.dpToPx(rootActivity, 4));
            }

            if (file != null) {
                // File and resource loads go through ImageLoadUtil with the same rounded-corner
                // transform; drawable and uri loads use Glide directly.
                ImageLoadUtil.loadFile(rootActivity, file, RequestOptions.bitmapTransform(mRoundedCorners), imageView);
            } else if (resId != 0) {
                ImageLoadUtil.loadResource(rootActivity, resId, RequestOptions.bitmapTransform(mRoundedCorners), imageView);
            } else if (drawable != null) {
                Glide.with(rootActivity)
                        .load(drawable)
                        .apply(RequestOptions.bitmapTransform(mRoundedCorners))
                        .into(imageView);
            } else if (uri != null) {
                // The uri fallback here is the rounded default cover, not the one loadInto uses.
                int placeholderResId = placeholderRes == null ? DrawableResources.default_rounded_cover : placeholderRes;
                Glide.with(rootActivity)
                        .load(uri)
                        .apply(RequestOptions.bitmapTransform(mRoundedCorners)
                                .placeholder(placeholderResId)
                                .error(placeholderResId)

                        )
                        .into(imageView);
            }
        }

        private boolean hasImage() {
            // Matches the source order of the load methods, so true means one of them will start a
            // load.
            return file != null || resId != 0 || drawable != null || uri != null;
        }

        private boolean hasText() {
            // Null and the empty string both count as no text.
            return !TextUtils.isEmpty(text);
        }
    }

    /**
     * Every setter changes the same CoverItem and build returns that instance, so one builder
     * yields one item, and setters called after build still change it.
     */
    public static class CoverItemBuilder {
        private final CoverItem item = new CoverItem();

        public CoverItem build() {
            return item;
        }

        /**
         * Sets the background drawable drawn behind the image or text, not the uri placeholder
         * image, which placeholderResId sets.
         */
        public CoverItemBuilder placeholder(Drawable background) {
            item.background = background;
            return this;
        }

        public CoverItemBuilder file(File file) {
            item.file = file;
            return this;
        }

        public CoverItemBuilder resId(int resId) {
            item.resId = resId;
            return this;
        }

        public CoverItemBuilder uri(Uri uri) {
            item.uri = uri;
            return this;
        }

        public CoverItemBuilder placeholderResId(int resId) {
            item.placeholderRes = resId;
            return this;
        }

        public CoverItemBuilder text(String text) {
            item.text = text;
            return this;
        }
    }

    /**
     * Settings for the flow layouts. isFlow selects bindFlowCounter and otherwise bindFlowCover is
     * used; resId is the Glide placeholder while file loads.
     */
    static class CoverRequest {
        private File file;
        private int resId;
        private boolean isFlow = false;
        private boolean isCounter = false;
        /**
         * Scale handed to FlowBinderCoverView.setProgress; 4.0 unless withProgress sets another.
         */
        private float flowScale = 4.0f;
        private int iconRes = 0;
        private int flowIndex;
        private int flowCount;
        private int progressDone = 0;
        /**
         * Defaults to 1 so the progress fraction in bindFlowCounter starts at 0 rather than
         * dividing 0 by 0.
         */
        private int progressTotal = 1;
        private Drawable progressBackground;

        CoverRequest(File file, int resId) {
            this.file = file;
            this.resId = resId;
        }

        /**
         * Clears the counter flag but leaves the counter values in place; a later withCounter sets
         * it again.
         */
        CoverRequest withIcon(int iconRes) {
            this.isCounter = false;
            this.iconRes = iconRes;
            return this;
        }

        CoverRequest withCounter(int count, int done, int total, Drawable background) {
            this.isCounter = true;
            this.flowCount = count;
            this.progressDone = done;
            this.progressTotal = total;
            this.progressBackground = background;
            return this;
        }

        /**
         * Only this call sets isFlow, so a request without it is drawn by bindFlowCover and its
         * counter and icon settings are ignored.
         */
        CoverRequest withProgress(int flowIndex, float flowScale) {
            this.isFlow = true;
            this.flowIndex = flowIndex;
            this.flowScale = flowScale;
            return this;
        }
    }

    /**
     * Always replaces the children with the bordered layout and does not update items. Padding is
     * half the stroke width so the stroke fits inside the view bounds: 3f gives Math.round(1.5f) =
     * 2 px each side.
     */
    protected void showSingleWithBorder(CoverItem item, float strokeWidth, int color) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(LayoutRes.cover_bordered, this, true);
        ShapeableImageView imageView = findViewById(IdRes.cover_image);
        int padding = Math.round(strokeWidth / 2);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setStrokeWidth(strokeWidth);
        imageView.setStrokeColor(ColorStateList.valueOf(color));
        item.loadInto(activity, imageView);
    }

    /**
     * Reuses the single-item views when they are already children, otherwise inflates the single
     * layout. Image wins over text, and text over nothing. preRenderedIconRes shows the favorite
     * icon and hides the badge; otherwise fallbackFavoriteIcon, if non-zero, shows in the badge.
     */
    protected void showSingleItem(CoverItem item, int preRenderedIconRes, int fallbackFavoriteIcon,
                                  boolean isTopic) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        items.clear();
        items.add(item);

        Context context = getContext();

        TextView textView = findViewById(IdRes.cover_text);
        ImageView imageView = findViewById(IdRes.cover_image);
        ImageView favoriteIcon = findViewById(IdRes.cover_favorite);
        ImageView iconView = findViewById(IdRes.cover_badge);

        // A missing view means another layout is in place, such as the grid or a flow cover, so
        // everything is cleared and rebuilt.
        if (textView == null || imageView == null || favoriteIcon == null) {
            removeAllViews();
            final View root = LayoutInflater.from(context).inflate(useNewLayout ? LayoutRes.cover_single_new : LayoutRes.cover_single, this, true);
            textView = root.findViewById(IdRes.cover_text);
            imageView = root.findViewById(IdRes.cover_image);
            favoriteIcon = root.findViewById(IdRes.cover_favorite);
            iconView = root.findViewById(IdRes.cover_badge);

            // 增加iconView位置, 单人头像
            ConstraintLayout container = findViewById(IdRes.cover_container);
            // This is ConstraintLayout.LayoutParams, so the container's parent in the single
            // layout must be a ConstraintLayout. The margins are set only when the layout is
            // inflated and keep the coverSize of that moment.
            LayoutParams params = (LayoutParams) container.getLayoutParams();
            if (coverSize >= 38) {
                params.bottomMargin = UiUtils.dpToPx(getContext(), 1.5f);
                params.rightMargin = UiUtils.dpToPx(getContext(), 1.5f);
            } else {
                params.bottomMargin = UiUtils.dpToPx(getContext(), 1);
                params.rightMargin = UiUtils.dpToPx(getContext(), 1);
            }
            container.setLayoutParams(params);
        }

        // The background is reset on every call because the views are reused and would otherwise
        // keep a topic background from an earlier call.
        if (isTopic) {
            imageView.setBackground(ResourcesCompat.getDrawable(getResources(),
                    DrawableResources.topic_cover_bg, null));
        } else {
            imageView.setBackground(null);
        }

        if (item.hasImage()) {
            imageView.setVisibility(VISIBLE);
            textView.setVisibility(GONE);
            item.loadRounded(activity, imageView, coverSize, isTopic);
        } else if (item.hasText()) {
            imageView.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
            // Text height is a third of the cover size: coverSize 48 gives 16sp. With coverSize 0
            // the text size is 0.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, coverSize * 1.0f / 3);
            textView.setText(item.text);
            if (item.background != null) {
                textView.setBackground(item.background);
            }
        } else {
            imageView.setVisibility(GONE);
            textView.setVisibility(GONE);
        }

        if (preRenderedIconRes != 0) {
            favoriteIcon.setVisibility(VISIBLE);
            favoriteIcon.setImageResource(preRenderedIconRes);
            iconView.setVisibility(GONE);
        } else {
            favoriteIcon.setVisibility(GONE);
            if (fallbackFavoriteIcon != 0) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageResource(fallbackFavoriteIcon);
            } else {
                iconView.setVisibility(GONE);
            }
        }
    }

    /**
     * flag is the overlay badge resource and is only used by the default grid layout; the 200, 300
     * and 400 layouts ignore it. The items are copied into this view's own list before binding.
     */
    protected void showItems(List<CoverItem> items, int flag) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        removeAllViews();
        this.items.clear();
        this.items.addAll(items);

        switch (layoutType) {
            case 300:
                bindTwoCovers();
                break;
            case 400:
                bindThreeCovers();
                break;
            case 200:
                bindThreeCoversPlain();
                break;
            default:
                bindMultiCover(flag);
        }
    }

    protected void bindRequest(CoverRequest request) {
        // isFlow leads to the progress layout; every other request gets the plain flow cover.
        if (request.isFlow) {
            bindFlowCounter(request);
        } else {
            bindFlowCover(request);
        }
    }

    private void bindFlowCover(CoverRequest request) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        Context context = getContext();

        // Reuses the flow cover when it is already a child so rebinding does not inflate the
        // layout again.
        FlowBinderCoverView coverView = findViewById(IdRes.flow_cover);
        if (coverView == null) {
            removeAllViews();
            final View root = LayoutInflater.from(context).inflate(LayoutRes.flow_cover, this, true);
            coverView = root.findViewById(IdRes.flow_cover);
        }

        // A 1dp border in pixels; at density 3.0 that is 3.0f.
        coverView.setBorder(dpToPx(getContext(), 1));

        Glide.with(activity)
                .load(request.file)
                .placeholder(request.resId)
                .into(coverView);

    }

    private void bindFlowCounter(CoverRequest request) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        Context context = getContext();

        // All three views must be present to reuse the layout; if one is missing everything is
        // rebuilt.
        FlowBinderCoverView coverView = findViewById(IdRes.flow_progress_cover);
        ImageView imageView = findViewById(IdRes.flow_status_icon);
        TextView textView = findViewById(IdRes.flow_progress_text);
        if (coverView == null || imageView == null || textView == null) {
            removeAllViews();
            final View root = LayoutInflater.from(context).inflate(LayoutRes.flow_progress_cover, this, true);
            coverView = root.findViewById(IdRes.flow_progress_cover);
            imageView = root.findViewById(IdRes.flow_status_icon);
            textView = root.findViewById(IdRes.flow_progress_text);
        }

        Glide.with(activity)
                .load(request.file)
                .placeholder(request.resId)
                .into(coverView);

        // Progress fraction is max(done, 0) / max(total, 1). Example: done 3, total 4 gives 0.75;
        // done -2 gives 0; total 0 with done 2 divides by 1 and gives 2.0, which is not clamped.
        coverView.setProgress(dpToPx(getContext(), 1),
                request.flowScale,
                request.flowIndex,
                request.isCounter,
                request.flowCount,
                1f * Math.max(request.progressDone, 0) / Math.max(request.progressTotal, 1));

        // The icon takes priority over the counter, so a request that called withIcon and then
        // withCounter shows the icon only. The counter text uses the raw values, for example
        // "3/4".
        if (request.iconRes > 0) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(request.iconRes);
            textView.setVisibility(GONE);
        } else if (request.isCounter) {
            imageView.setVisibility(GONE);
            textView.setVisibility(VISIBLE);
            textView.setText(request.progressDone + "/" + request.progressTotal);
            textView.setBackground(request.progressBackground);
        } else {
            imageView.setVisibility(GONE);
            textView.setVisibility(GONE);
        }
    }

    /**
     * Example: 1dp at density 2.0 is 2.0 px; the result is not rounded.
     */
    private static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of dpToPx; used in init to turn the declared layout size into coverSize.
     */
    private static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returning null attaches no CoordinatorLayout behavior to this view through this interface.
     */
    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        return null;
    }
}
