/*
 * Screen contract for boards membership: reports member changes, empty and loading states, search
 * results as role items, and errors tied to a membership.
 */
package app.actions;

import java.util.List;

import app.model.UserBinder;
import app.model.GroupMembership;

import app.ui.base.BaseView;

public interface BoardsView extends BaseView {
    void updateMember(String userId, UserBinder binder, GroupMembership role);

    void showEmpty();

    void showLoading();

    void hideLoading();

    void showSearchResults(List<BoardRoleItem> roles);

    void showError(GroupMembership role);
}
