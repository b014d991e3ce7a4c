package app.assignee;

import java.util.List;

import app.ui.base.Presenter;

import app.model.Board;
import app.model.GroupMembership;

/**
 * Presenter for the member picker, bound to a Board as its model.
 */
public interface MemberPickerView extends Presenter<MemberListView, Board> {

    /**
     * Queries users presences for a visible range of items in a list
     * @param visibleItems - visible range of items
     */
    void queryPresence(List<GroupMembership> visibleItems);

    /**
     * Controls whether bot users appear in the list.
     */
    void setShowBots(boolean show);

    void setShowGroups(boolean show);
}
