/*
 * Orders user binders for display in four tiers: pinned, then pending with a nonzero badge count,
 * then pending with a zero badge count, then the rest. Within each tier the most recently updated
 * binder comes first. Because compare is a static (UserBinder, UserBinder) → int method,
 * BinderComparators::compare can be used wherever a Comparator<UserBinder> is expected.
 */
package app.binder.views;

import com.belrazo.mepsdk.profile.UserProfileContract;

import java.util.Comparator;

import app.model.UserBinder;

public final class BinderComparators {

    static {
        Comparator<UserBinder> comparator = UserProfileContract.BINDER_COMPARATOR;
    }

    // Pinned binders first, then pending ones with a badge, then pending ones without;
    // within each group the most recently updated comes first.
    public static int compare(UserBinder o1, UserBinder o2) {
        if (o1.isPinned() && o2.isPinned()) {
            // The arguments are swapped so that a larger updated time sorts earlier. For example,
            // o1 at 200 and o2 at 100 give Long.compare(100, 200) = -1, so o1 comes first.
            return Long.compare(o2.getUpdatedTime(), o1.getUpdatedTime());
        } else if (o1.isPinned()) {
            return -1;
        } else if (o2.isPinned()) {
            return 1;
        }

        // Pinning has already been settled, so both binders are unpinned from here on. Any nonzero
        // badge count, including a negative one, puts a pending binder in this tier.
        if (o1.isPending() && o1.getBadgeCount() != 0 && o2.isPending() && o2.getBadgeCount() != 0) {
            return Long.compare(o2.getUpdatedTime(), o1.getUpdatedTime());
        } else if (o1.isPending() && o1.getBadgeCount() != 0) {
            return -1;
        } else if (o2.isPending() && o2.getBadgeCount() != 0) {
            return 1;
        }

        if (o1.isPending() && o1.getBadgeCount() == 0 && o2.isPending() && o2.getBadgeCount() == 0) {
            return Long.compare(o2.getUpdatedTime(), o1.getUpdatedTime());
        } else if (o1.isPending() && o1.getBadgeCount() == 0) {
            return -1;
        } else if (o2.isPending() && o2.getBadgeCount() == 0) {
            return 1;
        }

        // Neither binder is pinned or pending, so the same newest-first rule applies to the
        // remaining binders.
        return Long.compare(o2.getUpdatedTime(), o1.getUpdatedTime());
    }
}
