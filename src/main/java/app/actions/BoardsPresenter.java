/*
 * Contract for a boards presenter that changes a user's relation on a board, shows role items and
 * toggles loading.
 */
package app.actions;

import java.util.List;

import app.ui.base.Presenter;

import app.model.UserRelation;
import app.model.UserBinder;

public interface BoardsPresenter extends Presenter<BoardsView, Void> {

    void updateRole(UserBinder binder, UserRelation role);

    void showBoardRoles(List<BoardRoleItem> roles);

    void setLoading(boolean active);
}
