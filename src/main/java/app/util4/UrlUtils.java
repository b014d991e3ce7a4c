package app.util4;

import android.net.Uri;

import java.net.URL;

/**
 * Url utilities.
 */
public class UrlUtils {
    /**
     * Convert URL to URI.
     *
     * @param url URL
     * @return URI or null
     */
    public static Uri toUri(URL url) {
        if (url == null) {
            return null;
        }
        // The URL is rendered as a string and parsed again, so it is not validated further.
        return Uri.parse(url.toString());
    }
}
