/*
 * Null-safe emptiness check: null and zero-length strings both count as empty.
 */
package app.util2;

public class StringUtil {

    public static boolean isEmpty(String str) {
        if (str == null)
            return true;
        return str.isEmpty();
    }

}
