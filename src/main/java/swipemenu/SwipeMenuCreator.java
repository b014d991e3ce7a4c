package swipemenu;

/**
 * Fills the swipe menu of a list.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
