package collections;

import java.util.Arrays;
import java.util.List;

class ListUtils {

    // Returns a fixed-size list
    static <T> List<T> asList(T[] array) {
        // The list writes through to the array, and add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(array);
    }

}
