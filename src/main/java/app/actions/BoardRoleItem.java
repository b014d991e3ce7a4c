/*
 * Mutable holder pairing a board with a user relation; both fields start null and change only
 * through their setters.
 */
package app.actions;

import app.model.UserRelation;
import app.model.UserBinder;

public class BoardRoleItem {
    private UserRelation role;
    private UserBinder board;

    public UserRelation getRole() {
        return role;
    }

    public UserBinder getBoard() {
        return board;
    }

    public void setRole(UserRelation role) {
        this.role = role;
    }

    public void setBoard(UserBinder board) {
        this.board = board;
    }
}
