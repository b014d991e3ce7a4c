/*
 * Static helpers that classify pages by their integer page type, render a page and its annotation
 * marks into a bitmap, load page thumbnails into image views, and derive titles, type labels and
 * geo addresses. Most predicates read page.getPageType() and test it against fixed sets of codes,
 * and many public methods are thin wrappers around one of those predicates. Rendering runs from
 * createPageBitmap through drawPageContent to drawAnnotation, which parses each annotation's SVG
 * and draws it onto a Canvas backed by the result bitmap. Thumbnail loading stores a per-view key
 * in a view tag so that late asynchronous results for a reused view are dropped.
 */
package app.util4;

import app.annotation.element.SvgElement;
import listener.ElementModelListener;
import app.annotation.parser.SvgParser;
import app.binder.file.Lifecycle;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.kit.ApplicationDelegate;
import app.kit.CacheKey;
import app.media.ImageProcessor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Element;
import app.model.Page;
import app.res.IdRes;
import app.res.StringRes;
import util.StringUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.common.UiConstants;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PageDrawUtils {
    private static final String TAG = "q";

    /**
     * Does nothing for a null page or a page with no geo address; getGeoAddress returns null for
     * any page whose type is not 90.
     */
    public static void copyAddress(Page page) {
        if (page == null) {
            return;
        }
        String address = getGeoAddress(page);
        if (address == null) { // No address.
            return;
        }
        // ToastUtils.showToast copies the address to the clipboard; a long message resource is
        // shown after it.
        ToastUtils.showToast(ApplicationDelegate.getContext(), address);
        UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.errorMessage);
    }

    /**
     * Returns null when lifecycle or page is null, when a non-whiteboard page lacks a background
     * path or the content hasContent requires, or when creating, decoding or drawing throws. Type
     * 0 pages start from a blank bitmap, and every other type starts from its decoded background
     * file.
     */
    public static Bitmap createPageBitmap(Lifecycle lifecycle, Page page, boolean needMarks) {
        if (lifecycle == null || page == null) {
            return null;
        }
        Bitmap result = null;
        if (page.getPageType() == 0) {
            try {
                // Page width and height are truncated to ints. ARGB_8888 uses four bytes per
                // pixel, so a 1000 by 1000 page needs about 4 MB; an allocation failure is a
                // Throwable and is caught below.
                result = Bitmap.createBitmap((int) page.getWidth(), (int) page.getHeight(), Bitmap.Config.ARGB_8888);
                // A new bitmap is transparent, so filling it with white gives whiteboard pages a
                // paper background before any marks are drawn.
                result.eraseColor(Color.WHITE);
                drawPageContent(result, lifecycle, page, needMarks);
            } catch (Throwable t) {
                Log.e(TAG, "Error when draw image.{}", t);
                return null;
            }
        } else {
            String filePath = page.getBackgroundPath();
            if (TextUtils.isEmpty(filePath) || !hasContent(page))
                return null;

            try {
                // The background file is decoded with the page dimensions as the target size, and
                // the marks are then drawn into that same bitmap.
                result = BitmapUtils.decodeSampledFile(filePath, (int) page.getWidth(), (int) page.getHeight(), true);
                drawPageContent(result, lifecycle, page, needMarks);
            } catch (Throwable t) {
                Log.e(TAG, "Error when draw image.{}", t);
                return null;
            }
        }
        return result;
    }

    public static void loadThumbnail(Page page, ImageView imageView) {
        loadImageInto(page, imageView, PageDrawUtils.createPlaceholderDrawable(page));
    }

    /**
     * Shows the placeholder at once, then resolves the page's original image path asynchronously
     * and hands that path to Glide. The key stored under IdRes.imageTag ties the view to the page
     * it last requested.
     */
    public static void loadImageInto(Page page, final ImageView imageView, final Drawable placeholder) {
        if (page == null || imageView == null) {
            return;
        }
        // The key joins object id, page id and thumbnail: object id A, page id 7 and thumbnail
        // t.png give A/7/t.png. A changed thumbnail therefore yields a new key and forces a
        // reload.
        String key = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnail());
        final String key1 = key;
        final Page page1 = page;
        Object tag = imageView.getTag(IdRes.imageTag);
        String oldKey = tag != null ? (String) tag : null;
        // If the view is already tagged with the same non-empty key, it already shows or is
        // loading this page, so nothing is reset and the placeholder does not flash.
        if (!TextUtils.isEmpty(oldKey) && !TextUtils.isEmpty(key1) && TextUtils.equals(oldKey, key1)) {
            return;
        }
        // The tag is written before the asynchronous request so the callback can tell whether the
        // view was rebound to another page in the meantime.
        imageView.setTag(IdRes.imageTag, key1);
        imageView.setImageDrawable(placeholder);
        page.ensureOriginalImagePath(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String id, String imagePath) {
                if (imageView != null) {
                    Object tag1 = imageView.getTag(IdRes.imageTag);
                    String newKey = tag1 != null ? (String) tag1 : null;
                    // Views in recycled lists are reused. If the tag now holds another page's key,
                    // loading this path would show the wrong image, so the result is dropped.
                    if (TextUtils.equals(key1, newKey)) {
                        RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(ApplicationDelegate.getContext()).asDrawable()
                                .load(imagePath);
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC);
                        // The CacheKey signature keeps Glide cache entries separate for each page,
                        // the placeholder doubles as the error image, and a cross-fade replaces
                        // the placeholder once loading finishes.
                        builder.apply(RequestOptions
                                .signatureOf(CacheKey.create(page1))
                                .autoClone()
                                .error(placeholder)
                                .autoClone()).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                    }
                }
            }

            // Progress and status callbacks are ignored; only the resolved path starts loading.
            @Override
            public void onLongProperty(String id, long bytesWritten, long totalSize) {

            }

            @Override
            public void onIntProperty(String id, int status, String message) {
            }
        });
    }

    /**
     * Check whether the page can be displayed.
     *
     * @param file {@link BinderItem} or {@link Page}.
     * @return true if can, otherwise no.
     */
    public static boolean canShowPage(BinderEntity file) {
        // Only a Page, or the first page of a BinderItem, is checked. Any other entity, or a
        // BinderItem without a first page, yields false.
        Page page = null;
        if (file instanceof Page) {
            page = (Page) file;
        } else if (file instanceof BinderItem) {
            page = ((BinderItem) file).getFirstPage();
        }
        if (page == null)
            return false;
        // Pages of source type 10 defer to the current profile configuration; pages of every other
        // source type can be shown.
        if (page.getSourceType() == 10) {
            return MyProfileInteractorImpl.getInstance().getConfig().getUnreadCount();
        }
        return true;
    }

    /**
     * True for any page whose type is outside the listed set and that is not a GIF; null yields
     * false. createPageBitmap draws marks only when this holds.
     */
    public static boolean isEditable(Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        return !(type == 70
                || type == 0
                || type == 40
                || type == 60
                || type == 20
                || type == 30
                || type == 80
                || type == 90
                || page.isGif());
    }

    /**
     * A null or empty list counts as not supported. Otherwise every page must pass
     * isSupportedType, and the loop ends at the first page that fails.
     */
    public static boolean allSupported(List<Page> pages) {
        if (pages == null || pages.size() == 0) {
            return false;
        }
        for (Page page : pages) {
            if (!isSupportedType(page)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The page must not be null. Whiteboard pages (type 0) qualify even without a thumbnail; other
     * pages need a thumbnail and a type outside the listed set, and a GIF never qualifies.
     */
    public static boolean isOutlinable(Page page) {
        int type = page.getPageType();

        if (type == 0) {
            return true;
        }
        if (!page.hasThumbnail()) {
            return false;
        }
        return !(type == 60
                || type == 20
                || type == 70
                || type == 30
                || type == 40
                || type == 90
                || type == 999
                || type == 1
                || type == 80
                || page.isGif());
    }

    /**
     * Produces a solid rectangle of the given intrinsic size; a zero width or height returns null
     * instead of a zero-sized drawable.
     */
    public static Drawable createPlaceholder(int w, int h) {
        if (w == 0 || h == 0) {
            return null;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.setIntrinsicWidth(w);
        shapeDrawable.setIntrinsicHeight(h);
        // Dark mode is consulted only on Android Q and newer; older versions always get white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            shapeDrawable.getPaint().setColor(Color.BLACK);
        } else {
            shapeDrawable.getPaint().setColor(Color.WHITE);
        }
        return shapeDrawable;
    }

    /**
     * Sizes the placeholder from the page dimensions, scaled to fit inside UiConstants.photoSize
     * while keeping the aspect ratio. A non-positive width or height falls back to the matching
     * side of that box.
     */
    public static Drawable createPlaceholderDrawable(Page page) {
        if (page == null) {
            return null;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        // An empty Rect sets zero padding on all sides, so the whole bounds of the drawable are
        // used.
        shapeDrawable.setPadding(new Rect());
        int w = (int) page.getWidth();
        int h = (int) page.getHeight();
        if (w <= 0) {
            w = UiConstants.photoSize[0];
        }
        if (h <= 0) {
            h = UiConstants.photoSize[1];
        }
        if (w > 0 && h > 0) {
            // A page smaller than the box in both directions keeps its own size and is not
            // enlarged.
            if (h < UiConstants.photoSize[1] && w < UiConstants.photoSize[0]) {
                shapeDrawable.setIntrinsicWidth(w);
                shapeDrawable.setIntrinsicHeight(h);
            } else if ((float) h / w > (float) UiConstants.photoSize[1] / UiConstants.photoSize[0]) {
                shapeDrawable.setIntrinsicWidth((int) ((long) w * UiConstants.photoSize[1] / h));
                shapeDrawable.setIntrinsicHeight(UiConstants.photoSize[1]);
            } else {
                shapeDrawable.setIntrinsicWidth(UiConstants.photoSize[0]);
                shapeDrawable.setIntrinsicHeight((int) ((long) h * UiConstants.photoSize[0] / w));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
            shapeDrawable.getPaint().setColor(Color.BLACK);
        } else {
            shapeDrawable.getPaint().setColor(Color.WHITE);
        }
        return shapeDrawable;
    }

    /**
     * Draws marks straight into the given bitmap through a Canvas that wraps it, so the caller's
     * bitmap is changed in place. Marks are added only when needMarks is set and isEditable
     * accepts the page.
     */
    private static void drawPageContent(Bitmap bitmap, Lifecycle lifecycle, Page page, boolean needMarks) {
        if (bitmap == null)
            return;
        if (page == null)
            return;
        if (lifecycle == null) {
            return;
        }
        final Canvas canvas = new Canvas(bitmap);
        if (isEditable(page) && needMarks) {
            // The lifecycle supplies the page's annotation elements; a null list draws nothing.
            List<Element> annotations = lifecycle.subscribeElements(page);
            if (annotations != null) {
                for (Element annotation : annotations) {
                    drawAnnotation(canvas, annotation);
                }
            }
        }

        // Rotation is reduced modulo 360, so 450 becomes 90 and 720 becomes 0; a zero remainder
        // skips the rotate call.
        long rotate = page.getRotate() % 360;
        if (rotate != 0) {
            canvas.rotate(rotate);
        }
    }

    /**
     * Draw an annotation.
     */
    private static void drawAnnotation(final Canvas canvas, final Element annotation) {
        if (annotation == null) {
            return;
        }
        try {
            // Each annotation carries its drawing as an SVG tag, and parsing it yields the
            // elements, which are drawn in order.
            SvgParser svgElement = SvgParser.parse(annotation.getSvgTag());
            List<SvgElement> elements = svgElement.getElements();
            for (SvgElement element : elements) {
                // The listener lets elements resolve embedded resources: every URL is treated as
                // owned, and files are fetched through the annotation, with success or error
                // passed on to the element. The remote create, update and remove hooks do nothing,
                // so drawing here never changes stored annotations.
                element.setModelListener(new ElementModelListener() {
                    @Override
                    public boolean isOwnElement(String url) {
                        return true;
                    }

                    @Override
                    public void fetchFile(String elementId, String url, final ResultListener<String> resultListener) {
                        annotation.fetchResourcePath(url, new ResultListener<String>() {
                            @Override
                            public void onSuccess(String filePath) {
                                resultListener.onSuccess(filePath);
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, message);
                                resultListener.onError2(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void removeRemote(String annotId, int svgId, ResultListener<Void> completionListener) {

                    }

                    @Override
                    public void updateRemote(String annotId, String segmentId, int beginIndex, List<String> addPoints, List<String> removePoints, ResultListener<Void> completionListener) {

                    }

                    @Override
                    public void createRemote(String annotId, String segmentId, int svgId, List<String> addPoints, List<String> removePoints, ResultListener<Void> completionListener) {

                    }
                });
                // Each element is tagged with its annotation's id before its children are
                // completed and it is drawn.
                element.setUniqueId(annotation.getId());
                // Completion results are ignored, and drawing goes ahead as soon as the call
                // returns.
                element.completeChildren(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onError2(int errorCode, String message) {

                    }
                });
                element.drawContent(canvas);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps page types to localized labels. A null page, or a type with no branch here such as 40
     * or 80, gives an empty string.
     */
    public static String getTypeLabel(Page page) {
        if (page == null) {
            return "";
        }
        String typeStr = "";
        int type = page.getPageType();
        if (type == 60) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeUrl);
        } else if (type == 0) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeWhiteboard);
        } else if (type == 20) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeWeb);
        } else if (type == 10) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeImage);
        } else if (type == 30) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeVideo);
        } else if (type == 50) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typePdf);
        } else if (type == 70) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeNote);
        } else if (type == 90) {
            typeStr = ApplicationDelegate.getStringResource(app.res.StringRes.typeGeo);
        }
        return typeStr;
    }

    /**
     * Returns fixed uppercase names. Unlike getTypeLabel, this covers type 40 as AUDIO; unmatched
     * types and null give UNKNOWN.
     */
    public static String getTypeName(Page page) {
        String result = "UNKNOWN";
        if (page == null) {
            return result;
        }
        int type = page.getPageType();

        if (type == 60) {
            result = "URL";
        } else if (type == 0) {
            result = "WHITEBOARD";
        } else if (type == 20) {
            result = "WEB";
        } else if (type == 10) {
            result = "IMAGE";
        } else if (type == 30) {
            result = "VIDEO";
        } else if (type == 50) {
            result = "PDF";
        } else if (type == 70) {
            result = "NOTE";
        } else if (type == 90) {
            result = "GEO";
        } else if (type == 40) {
            result = "AUDIO";
        }
        return result;
    }

    /**
     * Only geo pages (type 90) have an address: the geo_location tag holds JSON, and its address
     * entry is returned. Null comes back at each missing step, and also when the JSON has no
     * address entry.
     */
    public static String getGeoAddress(Page page) {
        if (page == null || page.getPageType() != 90) {
            return null;
        }
        final Map<String, String> pageTags = page.getPageTags();
        if (pageTags == null) {
            Log.e(TAG, "page.getPageTags() null ");
            return null;
        }
        String geoLocation = pageTags.get("geo_location");
        if (TextUtils.isEmpty(geoLocation)) {
            Log.e(TAG, "getLocation() geoLocation null ");
            return null;
        }
        // JsonParser turns the JSON text into a map; a null map is treated as unreadable location
        // data.
        Map<String, Object> map = JsonParser.parse(geoLocation);
        if (map == null) {
            Log.e(TAG, "getLocation() map null ");
            return null;
        }
        return (String) map.get("address");
    }

    /**
     * Reads the same geo_location JSON from image metadata; imageInfo and its metadata must be
     * non-null. An absent or empty address is replaced by the geo type label wrapped in square
     * brackets.
     */
    public static String getAddressOrUnknown(ImageProcessor.ImageInfo imageInfo, Context context) {

        String geoLocation;
        geoLocation = imageInfo.metadata.get("geo_location");
        Map<String, Object> map;
        String address = null;
        if (geoLocation != null) {
            map = JsonParser.parse(geoLocation);
            if (map != null) {
                address = (String) map.get("address");
            } else {
                address = null;
            }
        }
        if (TextUtils.isEmpty(address)) {
            address = "[" + context.getString(app.res.StringRes.typeGeo) + "]";
        }
        return address;
    }

    /**
     * For a Page, the owning file's name wins over the page's own name, and the type label is the
     * last fallback. For a BinderItem, its name is used, else its first page's type label, which
     * is empty when there is no first page. Null and other entity types give null.
     */
    public static String getItemTitle(BinderEntity file) {
        if (file == null)
            return null;
        String fileName = null;
        if (file instanceof Page) {
            Page page = (Page) file;
            BinderItem holder = page.getFile();
            if (holder != null) {
                fileName = holder.getName();
            } else {
                fileName = page.getName();
            }
            if (TextUtils.isEmpty(fileName)) {
                fileName = PageDrawUtils.getTypeLabel(page);
            }
        } else if (file instanceof BinderItem) {
            BinderItem ref = (BinderItem) file;
            fileName = ref.getName();
            if (TextUtils.isEmpty(fileName)) {
                fileName = PageDrawUtils.getTypeLabel(ref.getFirstPage());
            }
        }
        return fileName;
    }

    /**
     * True when the lifecycle lists at least one element for the page; a null lifecycle or page
     * gives false.
     */
    public static boolean hasMarks(Lifecycle lifecycle, Page page) {
        boolean result = false;
        if (lifecycle != null && page != null) {
            List<Element> annotations = lifecycle.subscribeElements(page);
            if (annotations.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops at the first page that has marks; a null or empty list gives false.
     */
    public static boolean anyHasMarks(Lifecycle lifecycle, List<Page> allPages) {
        if (lifecycle == null || allPages == null) {
            return false;
        }
        for (int i = 0; i < allPages.size(); i++) {
            Page page = allPages.get(i);
            if (hasMarks(lifecycle, page)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Link only means a web page (type 20) whose file has no original resource, and a Page without
     * a file counts as having none. A BinderItem without a first page, or any other entity, is not
     * link only.
     */
    public static boolean isLinkOnly(BinderEntity binderEntity) {
        if (binderEntity instanceof Page) {
            Page page = (Page) binderEntity;
            BinderItem holder = page.getFile();
            boolean hasOriginVersion = (holder != null && holder.hasOriginalResource());
            return (page.getPageType() == 20 && !hasOriginVersion);
        } else if (binderEntity instanceof BinderItem) {
            BinderItem ref = (BinderItem) binderEntity;
            boolean hasOriginVersion = ref.hasOriginalResource();
            Page page = ref.getFirstPage();
            if (page == null) {
                return false;
            }
            return (page.getPageType() == 20 && !hasOriginVersion);
        }
        return false;
    }

    /**
     * Returns the negation of the set test: true unless the type is one of the listed codes, or is
     * 20 with an original resource name ending in .eml or .html. For example, type 20 named
     * mail.eml gives false, type 20 named doc.pdf gives true, and type 10 gives true.
     */
    public static boolean isDocumentType(Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        boolean result = type == 70
                || type == 40
                || type == 60
                || type == 30
                || type == 80
                || type == 90;

        String res = page.getOriginalResourceName();
        if (type == 20 && res != null) {
            boolean isHtml = res.endsWith(".eml") || res.endsWith(".html");
            if (isHtml) {
                result = true;
            }
        }
        return !result;
    }

    /**
     * Check that the path the page type relies on is set.
     *
     * @param page a page.
     */
    public static boolean hasContent(Page page) {
        if (page == null) {
            return false;
        }
        // Types 10 and 50 need a non-empty background path, types 20, 30, 40 and 70 need a
        // non-empty vector path, and every other type passes.
        int type = page.getPageType();
        if (type == 10 || type == 50) {
            return !StringUtils.isEmpty(page.getBackgroundPath());
        }
        if (type == 20 || type == 30 || type == 40 || type == 70) {
            String path = page.getVectorPath();
            return path != null && !path.isEmpty();
        }
        return true;
    }

    /**
     * Uses the same code set as isDocumentType, but type 20 is always in it, so no file name is
     * checked; null gives false.
     */
    public static boolean isNotSpecialType(Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        boolean result = type == 70
                || type == 40
                || type == 60
                || type == 20
                || type == 30
                || type == 80
                || type == 90;
        return !result;
    }

    /**
     * Type 0 marks a whiteboard. A BinderItem is judged by its first page, and anything else,
     * including a BinderItem without a first page, gives false.
     */
    public static boolean isWhiteboardPage(BinderEntity binderEntity) {
        if (binderEntity instanceof Page) {
            Page page = (Page) binderEntity;
            page.getFile();
            return page.getPageType() == 0;
        } else if (binderEntity instanceof BinderItem) {
            BinderItem ref = (BinderItem) binderEntity;
            Page page = ref.getFirstPage();
            if (page != null) {
                return page.getPageType() == 0;
            }
        }
        return false;
    }

    /**
     * Check if we have geo address info.
     *
     * @param page a geo page.
     */
    public static boolean hasGeoAddress(Page page) {
        String address = PageDrawUtils.getGeoAddress(page);
        return !TextUtils.isEmpty(address);
    }

    /**
     * Check if the page has more pages. The page should be the first page of a document.
     *
     * @param firstPage the first page of a document.
     * @return true if has other pages.
     */
    public static boolean hasMultiplePages(Page firstPage) {
        // Counts pages through the page's owning file, which must be set.
        return firstPage.getFile().getPageCount() > 1;
    }

    /**
     * Check if it's image like type.
     *
     * @param page a page.
     */
    public static boolean isImageLike(Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        return type == 0
                || type == 10
                || type == 50;
    }

    /**
     * Check if the page is supported type.
     *
     * @param page a page.
     */
    public static boolean isSupportedType(Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        return type == 10
                || type == 30
                || type == 70
                || type == 20
                || type == 50
                || type == 0;
    }

    /**
     * Check if it's url-like type.
     *
     * @param page a page.
     */
    public static boolean isUrl(Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        return type == 60;
    }

    /** A link page can be downloaded when its file keeps the original. */
    public static boolean canDownload(Page page) {
        // True for every page except a web page whose file has no original. isLinkOnly returns
        // false for null, so null yields true here.
        return !isLinkOnly(page);
    }

    public static boolean isRecording(Page page) {
        return page != null && page.getPageType() == 30;
    }

    public static String getEntityTitle(BinderEntity entity) {
        return getItemTitle(entity);
    }

    /**
     * True as soon as one page reports elements; a null page list gives false. The file must be
     * non-null.
     */
    public static boolean hasHandwritingComments(BinderItem file) {
        List<Page> pages = file.getPages();
        if (pages != null) {
            for (Page page : pages) {
                if (page.hasElements()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decided on the first page only; if the file has no first page, the null check in
     * isNotSpecialType gives false.
     */
    public static boolean isPageConvertible(BinderItem file) {
        return isNotSpecialType(file.getFirstPage());
    }

    /**
     * Also decided on the first page, through isEditable.
     */
    public static boolean canAutoSave(BinderItem file) {
        return isEditable(file.getFirstPage());
    }

    public static boolean canDiscuss(Page page) {
        return isSupportedType(page);
    }

    public static String getAddress(ImageProcessor.ImageInfo imageInfo, Context context) {
        return getAddressOrUnknown(imageInfo, context);
    }

    /**
     * isDrawable and isAnnotatable alias isEditable and isOutlinable, while isClippable and
     * canRotate both use isImageLike.
     */
    public static boolean isDrawable(Page page) {
        return isEditable(page);
    }

    public static boolean isAnnotatable(Page page) {
        return isOutlinable(page);
    }

    public static boolean isClippable(Page page) {
        return isImageLike(page);
    }

    public static boolean canRotate(Page page) {
        return isImageLike(page);
    }

    public static Drawable getPageDrawable(Page page) {
        return createPlaceholderDrawable(page);
    }
}
