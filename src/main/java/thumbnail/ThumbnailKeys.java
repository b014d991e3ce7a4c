package thumbnail;

/**
 * Keys of loaded thumbnail images: a page thumbnail is keyed by its prefix and the id it shows.
 */
public final class ThumbnailKeys {
    private static final String PAGE_THUMBNAIL_PREFIX = "page_thumbnail/";

    private ThumbnailKeys() {
    }

    public static String pageThumbnail(String id) {
        return PAGE_THUMBNAIL_PREFIX + id;
    }

    public static boolean isPageThumbnail(String key) {
        return key != null && key.startsWith(PAGE_THUMBNAIL_PREFIX);
    }

    /**
     * The id a page thumbnail key was made for; null for other keys.
     */
    public static String getId(String key) {
        return isPageThumbnail(key) ? key.substring(PAGE_THUMBNAIL_PREFIX.length()) : null;
    }
}
