package com.belrazo.binder.ui.files;

import android.text.TextUtils;

import app.binder.file.BinderFileItem;
import app.model.Board;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages the sort of binder files.
 */
public class FileSorter {
    /**
     * The host board is stored but never read by the comparators; ordering depends only on the
     * items and the current sort settings.
     */
    private final Board host;
    private FileAdapter.SortField sortField;
    private FileAdapter.SortOrder sortOrder;
    /**
     * Reads sortField and sortOrder on every comparison, so setSort must be called before sort; a
     * null or AUTHOR field falls through to date ordering.
     */
    private Comparator<BinderFileItem> comparator = new Comparator<BinderFileItem>() {
        public int compare(BinderFileItem lhs, BinderFileItem rhs) {
            if (sortField == FileAdapter.SortField.NAME) {
                return compareByName(lhs, rhs);
            } else if (sortField == FileAdapter.SortField.TYPE) {
                return compareByType(lhs, rhs);
            } else {
                return compareByDate(lhs, rhs);
            }
        }
    };

    public FileSorter(Board host) {
        this.host = host;
    }

    /**
     * The field argument is ignored. Flagged items come first, then shared items; items that match
     * on both go on to the kind ranking.
     */
    private int compareFlagged(BinderFileItem lhs, BinderFileItem rhs, FileAdapter.SortField field) {
        if (lhs.isFlagged() && !rhs.isFlagged()) {
            return -1;
        }

        if (rhs.isFlagged() && !lhs.isFlagged()) {
            return 1;
        }

        if (lhs.isShared() && !rhs.isShared()) {
            return -1;
        }

        if (rhs.isShared() && !lhs.isShared()) {
            return 1;
        }

        // Kind ranking: "other" items rank before folder-type items, which rank before text items;
        // items of none of these kinds rank last, and items of the same kind tie.
        int result = compareByKind(lhs, rhs);
        if (result != 0)
            return result;

        return 0;
    }

    private int compareByKind(BinderFileItem lhs, BinderFileItem rhs) {
        // Two "other" items tie; an "other" item ranks before every other kind.
        if (lhs.isTypeOther()) {
            return rhs.isTypeOther() ? 0 : -1;
        }

        if (lhs.isTypeFolder()) {
            if (rhs.isTypeOther())
                return 1;

            return rhs.isTypeFolder() ? 0 : -1;
        }

        if (lhs.isTypeText()) {
            if (rhs.isTypeFolder() || rhs.isTypeOther())
                return 1;

            return rhs.isTypeText() ? 0 : -1;
        }

        if (rhs.isTypeOther() || rhs.isTypeFolder() || rhs.isTypeText())
            return 1;

        return 0;
    }

    /**
     * Handles only DATE and NAME; any other field, or a name tie where either name is empty,
     * returns 0.
     */
    private int compareByField(BinderFileItem lhs, BinderFileItem rhs, FileAdapter.SortField field) {
        int result = 0;
        switch (field) {
            case DATE:
                // Ids stand in for dates here: a larger id counts as later. Comparing with
                // explicit branches instead of subtraction avoids long overflow.
                final long ll = lhs.getId();
                final long rl = rhs.getId();
                result = (ll < rl) ? -1 : ((ll > rl) ? 1 : 0);
                if (result != 0) {
                    // Any order other than ASC, including null before setSort, is treated as
                    // descending.
                    if (sortOrder == FileAdapter.SortOrder.ASC)
                        return result;

                    return -result;
                }
                break;
            case NAME:
                final String ln = lhs.getName();
                final String rn = rhs.getName();
                // An empty or null name on either side skips name comparison and leaves the pair
                // tied.
                if (!TextUtils.isEmpty(ln) && !TextUtils.isEmpty(rn)) {
                    result = ln.compareToIgnoreCase(rn);
                    if (result != 0) {
                        if (sortOrder == FileAdapter.SortOrder.ASC)
                            return result;

                        return -result;
                    }

                    // if lhs & rhs are equal by name then sort it by date.
                    return compareByDate(lhs, rhs);
                }
                break;
        }
        return 0;
    }

    public void setSort(FileAdapter.SortField field, FileAdapter.SortOrder order) {
        this.sortField = field;
        this.sortOrder = order;
    }

    public int compareByDate(BinderFileItem lhs, BinderFileItem rhs) {
        // Between two folders, the flagged, shared and kind ranking decides first; only a full tie
        // reaches the id comparison below.
        if (lhs.isFolder() && rhs.isFolder()) {
            int result = compareFlagged(lhs, rhs, FileAdapter.SortField.DATE);
            if (result != 0)
                return result;
        }

        if (lhs.isFolder()) {
            if (rhs.isFolder()) {
                int result = compareByField(lhs, rhs, FileAdapter.SortField.DATE);
                if (result != 0)
                    return result;
            } else {
                return -1;
            }
        } else {
            // A named item (such as the header) goes after folders and before everything else;
            // two named items are ordered by id below.
            if (lhs.isNamed()) {
                if (rhs.isFolder())
                    return 1;
                else if (!rhs.isNamed())
                    return -1;
            } else if (rhs.isFolder() || rhs.isNamed())
                return 1;
        }

        {
            // Reached by two plain files, or by two folders that tie. Ids are compared, e.g. ids 5
            // and 9 give -1 in ASC order and 1 in DESC order.
            int result;
            // lhs and rhs are all file then sort by date
            final long ll = lhs.getId();
            final long rl = rhs.getId();
            result = (ll < rl) ? -1 : ((ll > rl) ? 1 : 0);
            if (result != 0) {
                if (sortOrder == FileAdapter.SortOrder.ASC)
                    return result;
                return -result;
            }
        }

        return 0;
    }

    public int compareByName(BinderFileItem lhs, BinderFileItem rhs) {
        // Same folder and named ordering as compareByDate; only the final key differs.
        if (lhs.isFolder() && rhs.isFolder()) {
            int result = compareFlagged(lhs, rhs, FileAdapter.SortField.NAME);
            if (result != 0)
                return result;
        }

        if (lhs.isFolder()) {
            if (rhs.isFolder()) {
                int result = compareByField(lhs, rhs, FileAdapter.SortField.NAME);
                if (result != 0)
                    return result;
            }
            // Two folders that tie on name fall through to the name and date comparison below.
            if (!rhs.isFolder())
                return -1;
        } else {
            if (lhs.isNamed()) {
                if (rhs.isFolder())
                    return 1;
                else if (!rhs.isNamed())
                    return -1;
            } else if (rhs.isFolder() || rhs.isNamed())
                return 1;
        }

        {
            int result;
            // lhs and rhs are all file
            final String ln = lhs.getName();
            final String rn = rhs.getName();
            // Names are compared without case, e.g. "a.pdf" and "A.PDF" tie; a tie or an empty
            // name falls back to compareByDate.
            if (!TextUtils.isEmpty(ln) && !TextUtils.isEmpty(rn)) {
                result = ln.compareToIgnoreCase(rn);
                if (result != 0) {
                    if (sortOrder == FileAdapter.SortOrder.ASC)
                        return result;
                    return -result;
                }
            }
        }

        // if lhs & rhs are equal by name then sort it by date.
        return compareByDate(lhs, rhs);
    }

    public int compareByType(BinderFileItem lhs, BinderFileItem rhs) {
        if (lhs.isFolder() && rhs.isFolder()) {
            int result = compareFlagged(lhs, rhs, FileAdapter.SortField.TYPE);
            if (result != 0)
                return result;
        }

        if (lhs.isFolder()) {
            if (rhs.isFolder()) {
                // Two plain folders are ordered by date alone; the type key is not used for them.
                return compareByDate(lhs, rhs);
            } else {
                return -1;
            }
        } else {
            if (lhs.isNamed()) {
                if (rhs.isFolder())
                    return 1;
                else if (!rhs.isNamed())
                    return -1;
            } else if (rhs.isFolder() || rhs.isNamed())
                return 1;
        }

        {
            int result;
            // lhs and rhs are all file
            final String lp = lhs.getPath();
            final String rp = rhs.getPath();
            if (!TextUtils.isEmpty(lp) && !TextUtils.isEmpty(rp)) {
                result = lp.compareToIgnoreCase(rp);
                if (result != 0) {
                    if (sortOrder == FileAdapter.SortOrder.ASC)
                        return result;
                    return -result;
                }
            }
        }

        // if lhs & rhs are equal by type then sort it by date.
        return compareByDate(lhs, rhs);
    }

    public void sort(List<BinderFileItem> items) {
        // Sorts the list in place using the current sort field and order.
        Collections.sort(items, comparator);
    }
}
