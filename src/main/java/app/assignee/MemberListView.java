/*
 * Contract the member list presenter uses to push member items to the screen and ask for a redraw.
 */
package app.assignee;

import java.util.List;

import app.ui.base.BaseView;

import app.model.GroupMembership;

public interface MemberListView extends BaseView {
    void setListItems(List<GroupMembership> contactItemList);
    void notifyListChanged();
}
