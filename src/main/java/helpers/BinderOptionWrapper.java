package helpers;

import app.model.Board;
import app.util4.ChatPermissions;

/**
 * The page options a user has in a binder: the binder's chat permissions, narrowed by the user's
 * access type in it (100 viewer, 200 editor, 300 owner); only editors and owners change pages.
 */
public class BinderOptionWrapper {

    private final ChatPermissions permissions;
    private final int role;

    public BinderOptionWrapper(Board binder, int role) {
        this.permissions = new ChatPermissions(binder, false);
        this.role = role;
    }

    private boolean isEditorRole() {
        return role >= 200;
    }

    public boolean canRequestReview() {
        return isEditorRole() && permissions.canComment();
    }

    public boolean canRecord() {
        return isEditorRole() && permissions.canRecord();
    }

    public boolean canScreenshot() {
        return isEditorRole() && permissions.canEdit();
    }

    public boolean canCopy() {
        return permissions.canCopy();
    }

    public boolean canDownload() {
        return permissions.canDownload();
    }

    public boolean canEditPage() {
        return isEditorRole() && permissions.canEdit();
    }

    public boolean canRotate() {
        return isEditorRole() && permissions.canEdit();
    }

    public boolean canShare() {
        return permissions.canShare();
    }

    public boolean canEditDescription() {
        return isEditorRole() && permissions.canRename();
    }

    public boolean canDelete() {
        return isEditorRole() && permissions.canDelete();
    }
}
