/*
 * Exposes a userboard's stored properties: each getter reads its key from the BinderEntity store
 * afresh on every call, so nothing is cached except the attached board.
 */
package app.model;

public class UserBoard extends BinderEntity {
    /**
     * Kept only on this instance; it is never read from the store.
     */
    private UserBinder board;

    public UserBinder getBoard() {
        return board;
    }

    /**
     * Replaces the held board without any check; passing null clears it, and getBoard then returns
     * null.
     */
    public void setBoard(UserBinder board) {
        this.board = board;
    }

    /**
     * Returns the stored "binder" property as a plain string, separate from the UserBinder that
     * getBoard and setBoard hold.
     */
    public String getBinder() {
        return super.getString("binder");
    }

    public String getTemplateBoardId() {
        return super.getString("template_board_id");
    }

    public String getTemplateVariableName() {
        return super.getString("template_variable_name");
    }

    public String getTemplateBoardViewtoken() {
        return super.getString("template_board_viewtoken");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getOrderNum() {
        return super.getString("order_num");
    }

    public long getPictureSequence() {
        return super.getLong("picture_sequence");
    }

    /**
     * Reads the property on each call, unlike ReferenceEntry, which keeps its first non-negative
     * sequence.
     */
    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isUnassignedClientOnly() {
        return super.getBoolean("unassigned_client_only");
    }

    public boolean hasBot() {
        return super.getBoolean("has_bot");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * May be null when the store is absent or has no name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
