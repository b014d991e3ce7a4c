/*
 * Captures every argument of a web-item creation call so the call can run later, once an object id
 * is known. The instance is handed out as a MessageConsumer, and accept then performs the deferred
 * call.
 */
package app.meet3;

import app.chatconfig.MessageConsumer;

import message.OutgoingMessage;

import app.model.Folder;

public final class DeferredTeamCall implements MessageConsumer {
    public final FileUploadManager fileUploadManager;
    public final OutgoingMessage message;
    public final Folder parent;
    public final String url;
    public final String title;
    public final int width;
    public final int height;
    public final String meta;
    public final boolean isTeam;
    public final int position;
    public final ResultListener cb;

    public DeferredTeamCall(FileUploadManager fileUploadManager, 
    OutgoingMessage message, Folder parent, String url, String title, int width, int height, String meta, boolean isTeam, int position, ResultListener cb) {
        this.fileUploadManager = fileUploadManager;
        this.message = message;
        this.parent = parent;
        this.url = url;
        this.title = title;
        this.width = width;
        this.height = height;
        this.meta = meta;
        this.isTeam = isTeam;
        this.position = position;
        this.cb = cb;
    }

    /**
     * The static FileUploadManager.createWebWithCustomInfo receives the captured manager as its
     * first argument and the values fixed at construction, passed through unchanged. The objectId
     * given to accept comes last, and it is the only value that can differ between calls.
     */
    @Override
    public final void accept(String objectId) {
        FileUploadManager.createWebWithCustomInfo(fileUploadManager, message, parent, url, title, width, height, meta, isTeam, position, cb, objectId);
    }
}
