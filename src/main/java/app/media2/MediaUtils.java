/*
 * Small static helpers for media: forcing a .png name, picking a display title for a feed, and
 * checking a quality value.
 */
package app.media2;

import android.text.TextUtils;

import app.model.SignDocument;
import app.model.Feed;

public class MediaUtils {

    /**
     * Null or empty names come back unchanged, and the check ignores case: "Scan.PNG" stays as it
     * is and "scan" becomes "scan.png".
     */
    public static String withPngExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }

        if (name.toLowerCase().endsWith(".png")) {
            return name;
        }

        return name + ".png";
    }

    /**
     * The feed signature file's name is preferred; only when it is empty is the first page name of
     * the original signature file used. When the feed has no signature file, or every name is
     * null, the result is an empty string, never null.
     */
    public static String getMediaTitle(Feed page) {
        String name = "";
        if (page == null) {
            return name;
        }
        SignDocument doc = page.getFeedSignatureFile();
        if (doc != null) {
            name = doc.getName();
            if (TextUtils.isEmpty(name)) {
                SignDocument signedDoc = page.getOriginalSignatureFile();
                if (signedDoc != null && signedDoc.getFirstPage() != null) {
                    name = signedDoc.getFirstPage().getName();
                }
            }
        }

        return name != null ? name : "";
    }

    /**
     * Accepts only the five values 60, 70, 80, 90 and 100; values in between, such as 75, are
     * rejected.
     */
    public static boolean isValidQualityLevel(int quality) {
        return quality == 60
                || quality == 70
                || quality == 80
                || quality == 90
                || quality == 100;
    }

}
