/*
 * Null-tolerant collection helpers: a bracketed comma-separated string, an emptiness test, and
 * unboxing Integer collections into an int array.
 */
package app.util6;

import java.util.Collection;

public final class CollectionUtils {
    /**
     * A null collection gives "[]", and [1, 2] gives "[1, 2]". toString is called on each element,
     * so elements must be non-null.
     */
    public static <T> String join(Collection<T> list) {
        StringBuilder buildr = new StringBuilder();
        buildr.append("[");
        if (list != null) {
            // The flag keeps the separator out before the first element.
            boolean isFirst = true;
            for (T t : list) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buildr.append(", ");
                }
                buildr.append(t.toString());
            }
        }
        buildr.append("]");
        return buildr.toString();
    }

    public static boolean isEmpty(Collection list) {
        return list == null || list.isEmpty();
    }

    /**
     * The values in iteration order as a primitive array; null entries are not allowed.
     */
    public static int[] toIntArray(Collection<Integer> list) {
        // list must be non-null. Its size fixes the array length, and values are filled in
        // iteration order.
        int[] result = new int[list.size()];
        int index = 0;
        for (Integer value : list) {
            result[index++] = value;
        }
        return result;
    }
}
