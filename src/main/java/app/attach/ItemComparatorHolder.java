package app.attach;

import java.util.Comparator;

import app.model.UserBoard;

/**
 * Orderings of routing channels. The channel list is sorted oldest first by created time, so a
 * channel keeps its position (and its palette colour) as newer channels are added.
 */
final class ItemComparatorHolder {

    static final Comparator<UserBoard> timeComparator = new Comparator<UserBoard>() {
        @Override
        public int compare(UserBoard o1, UserBoard o2) {
            return Long.compare(o1.getCreatedTime(), o2.getCreatedTime());
        }
    };

    private ItemComparatorHolder() {
    }
}
