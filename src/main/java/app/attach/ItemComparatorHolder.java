package app.attach;

import java.util.Comparator;

import app.model.Binder2;

/**
 * Orderings of routing channels. The channel list is sorted oldest first by created time, so a
 * channel keeps its position (and its palette colour) as newer channels are added.
 */
final class ItemComparatorHolder {

    static final Comparator<Binder2> timeComparator = new Comparator<Binder2>() {
        @Override
        public int compare(Binder2 o1, Binder2 o2) {
            return Long.compare(o1.getCreatedTime(), o2.getCreatedTime());
        }
    };

    private ItemComparatorHolder() {
    }
}
