package app.util4;

import androidx.annotation.NonNull;

/**
 * This container has two long fields to present a pair of object.
 */
public class LongPair {
    /**
     * Both values default to 0; toString prints them as (first:second).
     */
    public long first = 0;
    public long second = 0;

    @NonNull
    @Override
    public String toString() {
        return "(" + first + ":" + second + ")";
    }
}
