/*
 * View contract for a sectioned list of UserBinder items: pending, overdue, done, recent, merged
 * with substitutes, or empty results.
 */
package app.actions;

import java.util.List;

import app.model.UserBinder;
import app.ui.base.BaseView;

public interface SectionView extends BaseView {

    void showPendingList(List<UserBinder> items);

    void showOverdueList(List<UserBinder> items);

    void showDoneList(List<UserBinder> items);

    void showMerged(List<UserBinder> items, List<UserBinder> substitutes);

    void showNoResults();

    void showRecent(List<UserBinder> items);
}
