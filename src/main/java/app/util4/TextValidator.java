package app.util4;

import android.text.TextUtils;
import android.util.Patterns;

import java.nio.charset.Charset;

/**
 * Checks on text typed or received: blank means null, empty or only whitespace; comparisons treat two
 * nulls as equal.
 */
public class TextValidator {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String emptyIfBlank(String s) {
        return isBlank(s) ? "" : s;
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isUrl(String s) {
        return s != null && Patterns.WEB_URL.matcher(s).matches();
    }

    public static boolean equalsNullSafe(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean areEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** Text to show in a view: null shows as nothing. */
    public static String toDisplayText(String s) {
        return s == null ? "" : s;
    }

    /** The part of a path after its last slash (a file's name). */
    public static String getLastPathSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String decodeString(byte[] bytes, int offset, int length, String charset) {
        return new String(bytes, offset, length, Charset.forName(charset));
    }
}
