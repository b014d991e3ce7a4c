/*
 * Holds the arguments of a file copy so that, once a workspace id is delivered to accept,
 * FileManager.continueCopyFiles is called with those arguments plus that id. Every field is final
 * and set only by the constructor, so each instance stands for one pending copy. It can be passed
 * wherever a MessageConsumer is expected.
 */
package app.meet3;

import java.util.List;

import app.chatconfig.MessageConsumer;
import message.OutgoingMessage;
import app.model.Folder;

public final class WorkspaceActionCallback implements MessageConsumer {
    public final FileManager owner;
    public final OutgoingMessage message;
    public final List files;
    public final int mode;
    public final List entries;
    public final String targetId;
    public final Folder targetFolder;
    public final List selectedFiles;
    public final boolean replaceExisting;
    public final boolean sendNotification;
    public final ResultCallback callback;

    public WorkspaceActionCallback(FileManager owner, OutgoingMessage message, List files, int mode, List entries, String targetId, Folder targetFolder, List selectedFiles, boolean replaceExisting, boolean sendNotification, ResultCallback callback) {
        this.owner = owner;
        this.message = message;
        this.files = files;
        this.mode = mode;
        this.entries = entries;
        this.targetId = targetId;
        this.targetFolder = targetFolder;
        this.selectedFiles = selectedFiles;
        this.replaceExisting = replaceExisting;
        this.sendNotification = sendNotification;
        this.callback = callback;
    }

    @Override
    public final void accept(String workspaceId) {
        FileManager.continueCopyFiles(owner, message, files, mode, entries, targetId, targetFolder, selectedFiles, replaceExisting, sendNotification, callback, workspaceId);
    }
}
