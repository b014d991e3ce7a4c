/*
 * Answers each long-press menu item with one ChatPermissions check, built once from the board in
 * the constructor. Several menu items share the same check: every copy variant uses canCopy, and
 * both resend variants use canPost.
 */
package util;

import app.model.BinderTransaction;
import app.model.Board;
import app.model.MessageEntity;
import app.model.UserBinder;
import app.model.WorkflowTask;
import app.util4.ChatPermissions;

/**
 * What the user may do with one feed of a chat, for the feed's long-press menu. Every check is the
 * board's chat permission of the same meaning (ChatPermissions, read once here).
 */
public class FeedPermissionChecker {
    private final ChatPermissions permissions;
    private final UserBinder userBinder;

    public FeedPermissionChecker(Board board, UserBinder userBinder) {
        this.permissions = new ChatPermissions(board, false);
        this.userBinder = userBinder;
    }

    public boolean canFavorite() {
        return permissions.canFavorite();
    }

    public boolean canPin() {
        return permissions.canPin();
    }

    public boolean canDelete() {
        return permissions.canDelete();
    }

    public boolean canCopy() {
        return permissions.canCopy();
    }

    public boolean canCopyText() {
        return permissions.canCopy();
    }

    public boolean canCopyLink() {
        return permissions.canCopy();
    }

    public boolean canCopyFileLink() {
        return permissions.canCopy();
    }

    public boolean canCopySignLink() {
        return permissions.canCopy();
    }

    public boolean canCopyTodoLink(WorkflowTask todo) {
        return todo != null && permissions.canCopy();
    }

    public boolean canShare() {
        return permissions.canShare();
    }

    public boolean canShareMeetFile() {
        return permissions.canShare();
    }

    /**
     * Saving and viewing a recording both rest on the download permission, so one answer governs
     * both items.
     */
    public boolean canSave() {
        return permissions.canDownload();
    }

    public boolean canViewRecording() {
        return permissions.canDownload();
    }

    /**
     * Editing recordings, editing notes and linking files all map to canEditBinder.
     */
    public boolean canEditRecording() {
        return permissions.canEditBinder();
    }

    public boolean canEditNote() {
        return permissions.canEditBinder();
    }

    public boolean canResend() {
        return permissions.canPost();
    }

    public boolean canResendMessage() {
        return permissions.canPost();
    }

    public boolean canResendSignature() {
        return permissions.canRequestSignature();
    }

    public boolean canAddReminder() {
        return permissions.canComment();
    }

    /**
     * As with canCopyTodoLink, a null transaction answers false whatever the comment permission,
     * while canAddReminder checks the permission alone.
     */
    public boolean canSetReminder(BinderTransaction transaction) {
        return transaction != null && permissions.canComment();
    }

    public boolean canReference() {
        return permissions.canComment();
    }

    public boolean canLinkTasks() {
        return permissions.canAddTodo();
    }

    public boolean canLinkFiles() {
        return permissions.canEditBinder();
    }

    /** Tags are set on a message by the ones who may reply to it (its sender or an owner). */
    public boolean canTagUsers(MessageEntity message) {
        return permissions.canReply(message);
    }
}
