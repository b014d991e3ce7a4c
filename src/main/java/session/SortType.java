package session;

/**
 * The orders an action list can be sorted in, in the order of the sort menu's rows.
 */
public enum SortType {
    ALPHABETICALLY, DUE_DATE, CREATION_TIME;

    /** The type of the sort menu row at the given index. */
    public static SortType getTypeByIndex(int index) {
        return values()[index];
    }
}
