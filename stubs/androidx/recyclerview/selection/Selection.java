// Stand-in for Selection of androidx.recyclerview:recyclerview-selection, which no registry here serves.
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class Selection<K> implements Iterable<K> {
    /**
     * Committed keys only; the library also tracks provisional keys.
     */
    final LinkedHashSet<K> keys = new LinkedHashSet<>();

    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }

    public boolean contains(K key) {
        return keys.contains(key);
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }
}
