/*
 * Loads images into views with Glide: plain URLs, resources and files, avatars with rounded
 * corners, and page thumbnails whose path the page resolves asynchronously. The short overloads at
 * the end fill in defaults and funnel into loadImageFull, loadAvatarWithOptions, loadPageThumbnail
 * or loadPageThumbnailWithPlaceholder. The asynchronous loaders share one protocol: a key built
 * from the model's ids is kept in the view's IdRes.image_load_key tag, and each callback loads
 * only if the tag still holds that key. A view rebound to other content in the meantime therefore
 * ignores the late result. Most requests use the application context, and several add the shared
 * cross-fade transition.
 */
package app.util4;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import app.kit.ApplicationDelegate;
import app.kit.CacheKey;
import app.model.BinderEntity;
import app.model.GroupMembership;
import app.model.OrgConfig;
import app.model.Page;
import app.chat.item.DecoratedFeed;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.sync.SessionManager;
import app.meet3.BrandingProvider;
import app.util6.NameUtils;

import bg.PlaceholderDrawable;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.common.UiConstants;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.util.Log;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ImageLoadUtil {
    private static final String TAG = "m1";
    /**
     * One cross-fade factory is shared by every transition below. With cross-fade enabled, the
     * placeholder fades out while the image fades in, instead of staying drawn underneath it.
     */
    private static DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

    /**
     * The two Activity-based loaders tie the request to the activity's lifecycle. Each sets
     * createCacheKey as the signature before applying the caller's options.
     */
    public static void loadResource(Activity activity, int resId, BaseRequestOptions<?> imageOptions, ImageView imageView) {
        ((RequestBuilder) Glide.with(activity).load(Integer.valueOf(resId)).signature(createCacheKey())).apply(imageOptions).into(imageView);
    }

    public static void loadFile(Activity activity, File file, BaseRequestOptions<?> imageOptions, ImageView imageView) {
        ((RequestBuilder) Glide.with(activity).load(file).signature(createCacheKey())).apply(imageOptions).into(imageView);
    }

    public static void loadImageFull(String str, int errorResId, int placeholderResId, int width, int height, ImageView imageView, boolean skipMemoryCache, boolean resize, Transformation transformation, ImageView.ScaleType scaleType) {
        // A null target is logged and nothing is requested.
        if (imageView == null) {
            Log.e(TAG, "target is null");
            return;
        }
        BaseRequestOptions<RequestOptions> imageRequestOptions = new RequestOptions();
        // The disk cache strategy and skipMemoryCache are set on the options sent with the request.
        imageRequestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(skipMemoryCache);
        // Resource ids of 0 or below mean no error or placeholder drawable.
        if (errorResId > 0) {
            imageRequestOptions.error(errorResId);
        }
        if (placeholderResId > 0) {
            imageRequestOptions.placeholder(placeholderResId);
        }
        // The width and height are used only when resize is true; otherwise Glide sizes the
        // request from the view.
        if (resize) {
            imageRequestOptions.override(width, height);
        }
        // Only three scale types map to Glide options, and FIT_XY maps to fitCenter, which keeps
        // the aspect ratio.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            imageRequestOptions.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            imageRequestOptions.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            imageRequestOptions.fitCenter();
        }
        // With no transformation and no mapped scale type, dontTransform is called so that no
        // default transformation is applied to the image.
        if (transformation != null) {
            imageRequestOptions.transform(transformation);
        } else if (scaleType != ImageView.ScaleType.CENTER_INSIDE && scaleType != ImageView.ScaleType.CENTER_CROP && scaleType != ImageView.ScaleType.FIT_XY) {
            imageRequestOptions.dontTransform();
        }
        // Using the application context keeps this request independent of any activity lifecycle,
        // so it is not cancelled when a screen is destroyed.
        Glide.with(ApplicationDelegate.getContext()).load(str).apply(imageRequestOptions).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(imageView);
    }

    public static void loadAvatar(AvatarView avatarView, int placeholderResId, String str) {
        // An empty URL loads the placeholder resource itself, so the view still gets the same
        // rounded transform. The fixed signature from createCacheKey is attached either way.
        RequestBuilder<Drawable> builder = (RequestBuilder) Glide.with(ApplicationDelegate.getContext()).load(TextUtils.isEmpty(str) ? Integer.valueOf(placeholderResId) : str).signature(createCacheKey());
        RequestOptions options = RequestOptions.placeholderOf(placeholderResId).error(placeholderResId);
        // The placeholder and error options built on the line above are applied, then the
        // rounded-corner transform at 4dp.
        builder.apply(options).apply(RequestOptions.bitmapTransform(new RoundedCorners(UiUtils.dpToPx(ApplicationDelegate.getContext(), 4.0f)))).into(avatarView);
    }

    public static void loadAvatarWithOptions(AvatarView avatarView, PlaceholderDrawable placeholder, int resId, Transformation transformation) {
        // A given transformation takes the place of dontTransform; without one, the resource is
        // drawn untransformed. Both branches cache automatically and cross-fade from the
        // placeholder drawable.
        if (transformation != null) {
            Glide.with(ApplicationDelegate.getContext()).load(Integer.valueOf(resId)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).transform(transformation).placeholder(placeholder)).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(avatarView);
        } else {
            Glide.with(ApplicationDelegate.getContext()).load(Integer.valueOf(resId)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).placeholder(placeholder).dontTransform()).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(avatarView);
        }
    }

    public static void loadAvatarFromUser(AvatarView avatarView, PlaceholderDrawable placeholder, String str) {
        // Works like loadAvatar, but the fallback for an empty URL is the PlaceholderDrawable
        // object, and the memory cache is skipped so memory-cached results are not reused.
        RequestBuilder<Drawable> builder = (RequestBuilder) Glide.with(ApplicationDelegate.getContext()).load(TextUtils.isEmpty(str) ? placeholder : str).skipMemoryCache(true);
        RequestOptions options = RequestOptions.placeholderOf(placeholder).error(placeholder);
        // The placeholder and error drawables set up on the line above are applied, along with the
        // rounded-corner transform.
        builder.apply(options).apply(RequestOptions.bitmapTransform(new RoundedCorners(UiUtils.dpToPx(ApplicationDelegate.getContext(), 4.0f)))).into(avatarView);
    }

    public static void loadChatAvatar(DecoratedFeed decoratedFeed, GroupMembership groupMembership, MXAvatarImageView mXAvatarImageView) {
        if (decoratedFeed != null && groupMembership != null) {
            // Example key: feed object id obj1, feed id 42 and membership updated time 99 give
            // "obj1/42/99", so a membership update changes the key.
            String format = String.format("%s/%s/%s", new Object[]{decoratedFeed.getFeed().getObjectId(), decoratedFeed.getFeed().getId(), Long.valueOf(groupMembership.getUpdatedTime())});
            String str = (String) mXAvatarImageView.getTag(IdRes.image_load_key);
            // Nothing is set on the view here. The load starts only if the caller has already
            // stored the same key in the tag, and the callback checks it again before showing the
            // image.
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(format) && TextUtils.equals(str, format)) {
                AvatarUtil.loadAvatarSmall(groupMembership, new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String requestId, String path) {
                        ImageView layout = mXAvatarImageView;
                        if (layout != null && TextUtils.equals(format, (String) layout.getTag(IdRes.image_load_key))) {
                            // The initials from ActorNameUtils are passed along with the resolved
                            // image path.
                            mXAvatarImageView.showAvatarImage(path, ActorNameUtils.getAvatarInitials(groupMembership));
                        }
                    }

                    // Progress and error reports are ignored; on failure the view keeps whatever
                    // it already showed.
                    @Override
                    public void onLongProperty(String requestId, long bytes, long total) {
                    }

                    @Override
                    public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                    }
                });
            }
        }
    }

    public static void loadIconAvatar(AvatarView avatarView, int placeholderResId, String str) {
        // Only a placeholder is set: no error drawable, signature or transform.
        RequestBuilder<Drawable> builder = Glide.with(ApplicationDelegate.getContext()).load(str);
        new RequestOptions();
        builder.apply(RequestOptions.placeholderOf(placeholderResId)).into(avatarView);
    }

    public static void loadInitialsAvatar(DecoratedFeed decoratedFeed, GroupMembership groupMembership, MXAvatarImageView mXAvatarImageView) {
        if (decoratedFeed != null && groupMembership != null) {
            OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
            if (mXAvatarImageView != null) {
                // The initials colour and a cover background with the org's secondary initial are
                // set first, so the view shows something before any branding image arrives.
                mXAvatarImageView.setInitialsTextColor(-1);
                mXAvatarImageView.setAvatarDrawable(CoverImageHelper.createCoverBackground(mXAvatarImageView), NameUtils.getSecondaryInitial(orgConfig));
            }
            // orgConfig is dereferenced without a null check. A null view gives no tag.
            String orgId = orgConfig.getOrgId();
            String str = mXAvatarImageView != null ? (String) mXAvatarImageView.getTag(IdRes.image_load_key) : null;
            // As with loadChatAvatar, the load runs only if the caller has already tagged the
            // view, here with the org id, which serves as the key.
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(orgId) && TextUtils.equals(str, orgId)) {
                new BrandingProvider().registerListener(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String requestId, String path) {
                        ImageView layout = mXAvatarImageView;
                        if (layout != null && TextUtils.equals(orgId, (String) layout.getTag(IdRes.image_load_key))) {
                            // The branding image is shown with no initials text.
                            mXAvatarImageView.showAvatarImage(path, (String) null);
                        }
                    }

                    @Override
                    public void onLongProperty(String requestId, long bytes, long total) {
                    }

                    @Override
                    public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                    }
                });
            }
        }
    }

    public static void loadPageThumbnail(Page page, ImageView imageView, int width, int height) {
        if (page != null && imageView != null) {
            // Unlike the chat avatar key, this one includes the thumbnail value, so a changed
            // thumbnail forces a reload while an unchanged one does nothing.
            String format = String.format("%s/%s/%s", new Object[]{page.getObjectId(), page.getId(), Long.valueOf(page.getThumbnail())});
            String str = (String) imageView.getTag(IdRes.image_load_key);
            // When the tag already holds the key, the whole method is skipped, which avoids
            // flashing the placeholder on rebinding. Otherwise the tag is claimed first, so
            // callbacks from older loads fail their check.
            if (TextUtils.isEmpty(str) || TextUtils.isEmpty(format) || !TextUtils.equals(str, format)) {
                imageView.setTag(IdRes.image_load_key, format);
                // Example: loadPageThumbnailDefault passes -1 and -1, so the placeholder comes
                // from the page; any pair of non-negative sizes builds a sized placeholder
                // instead.
                Drawable placeholder = (width >= 0 && height >= 0) ? PageDrawUtils.createPlaceholder(width, height) : PageDrawUtils.createPlaceholderDrawable(page);
                imageView.setImageDrawable(placeholder);
                // setForceDarkAllowed exists from API 29. In dark mode it is turned off, so the
                // system does not recolor the thumbnail.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                        imageView.setForceDarkAllowed(false);
                    }
                }
                page.ensureThumbnailPath(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String requestId, String path) {
                        // An empty path recolors the placeholder's paint before the tag check.
                        if (TextUtils.isEmpty(path)) {
                            if (placeholder != null) {
                                ((ShapeDrawable) placeholder).getPaint().setColor(-1);
                            }
                        }
                        if (imageView != null && TextUtils.equals(format, (String) imageView.getTag(IdRes.image_load_key))) {
                            RequestBuilder<Drawable> builder = Glide.with(ApplicationDelegate.getContext()).asDrawable().load(path);
                            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC);
                            // The page-based signature, the same placeholder and centerInside are
                            // applied, and the image then cross-fades in.
                            builder.apply(RequestOptions.signatureOf(CacheKey.create(page)).placeholder(placeholder).centerInside()).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(imageView);
                        }
                    }

                    @Override
                    public void onLongProperty(String requestId, long bytes, long total) {
                    }

                    @Override
                    public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                        // Failures are only logged; the view keeps the placeholder set earlier.
                        Log.e(ImageLoadUtil.TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", Integer.valueOf(errorCode), errorMessage);
                    }
                });
            }
        }
    }

    public static void loadPageThumbnailWithPlaceholder(Page page, ImageView imageView, int width, int height, int placeholderResId) {
        if (page != null && imageView != null) {
            // This variant never skips: the placeholder and tag are reset on every call, even for
            // the same page.
            imageView.setImageResource(placeholderResId);
            // The key omits the thumbnail value, so unlike loadPageThumbnail it distinguishes
            // pages but not thumbnail versions.
            String loadKey = String.format("%s/%s", new Object[]{page.getObjectId(), page.getId()});
            imageView.setTag(IdRes.image_load_key, loadKey);
            RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC);
            // CenterCrop runs before RoundedCorners, so the corners are cut from the cropped
            // image. The radius comes from the thumbnail_corner_radius dimension.
            options.transforms(new CenterCrop(), new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.thumbnail_corner_radius)));
            // The size override applies only when both values are positive, so the -1 defaults
            // from loadPageThumbnailPlaceholder leave sizing to the view.
            if (width > 0 && height > 0) {
                options.override(width, height);
            }
            if (placeholderResId > 0) {
                options.placeholder(placeholderResId);
            }
            // The page-based signature makes the cache entry for this request track changes to the
            // page.
            options.signature(CacheKey.create(page));
            page.ensureThumbnailPath(new BinderEntity.AssigneeListener() {
                @Override
                public void onStringProperty(String requestId, String path) {
                    // The tag is checked so that a recycled view does not receive a late result
                    // for a different page.
                    if (imageView != null && TextUtils.equals(loadKey, (String) imageView.getTag(IdRes.image_load_key))) {
                        Glide.with(ApplicationDelegate.getContext()).asDrawable().load(path).apply(options).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(imageView);
                    }
                }

                @Override
                public void onLongProperty(String requestId, long bytes, long total) {
                }

                @Override
                public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                    Log.e(ImageLoadUtil.TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", Integer.valueOf(errorCode), errorMessage);
                }
            });
        }
    }

    public static void loadRoundedImage(String str, ImageView imageView, int radius) {
        Context context = imageView.getContext();
        // A destroyed Activity context returns early, because Glide.with refuses to start a load
        // for a destroyed activity.
        if ((context instanceof Activity) && ((Activity) context).isDestroyed()) {
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options.transforms(new CenterCrop(), new RoundedCorners(radius));
        // Glide.with(imageView) scopes the request to the view's fragment or activity. The radius
        // is in pixels and is applied after the center crop.
        Glide.with(imageView).load(str).apply(options).into(imageView);
    }

    /**
     * Every call returns a new ObjectKey with the same name. Whether two such keys match as cache
     * signatures depends on the equality that ObjectKey defines.
     */
    public static Key createCacheKey() {
        return new ObjectKey("image_v2");
    }

    public static void loadImageDefault(String str, int errorResId, int placeholderResId, int width, int height, ImageView imageView) {
        // Defaults: the memory cache stays in use and resize is on, with centerInside scaling via
        // loadImageCentered.
        loadImageCentered(str, errorResId, placeholderResId, width, height, imageView, false, true);
    }

    public static void loadImageCentered(String str, int errorResId, int placeholderResId, int width, int height, ImageView imageView, boolean skipMemoryCache, boolean resize) {
        loadImageScaled(str, errorResId, placeholderResId, width, height, imageView, skipMemoryCache, resize, ImageView.ScaleType.CENTER_INSIDE);
    }

    public static void loadImageScaled(String str, int errorResId, int placeholderResId, int width, int height, ImageView imageView, boolean skipMemoryCache, boolean resize, ImageView.ScaleType scaleType) {
        loadImageFull(str, errorResId, placeholderResId, width, height, imageView, skipMemoryCache, resize, (Transformation) null, scaleType);
    }

    public static void loadAvatarDefault(AvatarView avatarView, PlaceholderDrawable placeholder, int resId) {
        loadAvatarWithOptions(avatarView, placeholder, resId, (Transformation) null);
    }

    public static void loadImageSimple(ImageView imageView, String str) {
        loadPlaceholderImage(imageView, str, false);
    }

    public static void loadPlaceholderImage(ImageView imageView, String str, boolean skipMemoryCache) {
        // The same resource serves as both error and placeholder drawable, and thumbnailSize[0]
        // and [1] become the override width and height.
        int resId = DrawableResources.image_placeholder;
        int[] iArr = UiConstants.thumbnailSize;
        loadImageCentered(str, resId, resId, iArr[0], iArr[1], imageView, skipMemoryCache, true);
    }

    public static void loadPageThumbnailDefault(Page page, ImageView imageView) {
        // The -1 sizes select the page-based placeholder in loadPageThumbnail.
        loadPageThumbnail(page, imageView, -1, -1);
    }

    public static void loadPageThumbnailPlaceholder(Page page, ImageView imageView, int placeholderResId) {
        loadPageThumbnailWithPlaceholder(page, imageView, -1, -1, placeholderResId);
    }

    public static void loadImageSmall(ImageView imageView, String str) {
        int resId = DrawableResources.image_placeholder_small;
        int[] iArr = UiConstants.thumbnailSize;
        // Same as loadImageSimple, but with the small placeholder resource.
        loadImageCentered(str, resId, resId, iArr[0], iArr[1], imageView, false, true);
    }
}
