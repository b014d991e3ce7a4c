package util;

import java.util.Iterator;
import java.util.Locale;

/**
 * Null-safe checks on text: a null string counts as empty, and two nulls are equal.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b) {
        return isEqual(a, b);
    }

    /** Whether edited text is still the same as the text it started from. */
    public static boolean isUnchanged(String text, String initial) {
        return isEqual(text, initial);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Whether a name or value holds the search keyword, case aside. */
    public static boolean matchesKeyword(String s, String keyword) {
        return containsIgnoreCase(s, keyword);
    }

    public static boolean matches(String s, String keyword) {
        return containsIgnoreCase(s, keyword);
    }

    public static String trim(CharSequence s) {
        return s == null ? null : s.toString().trim();
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
