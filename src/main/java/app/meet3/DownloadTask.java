/*
 * Captures everything needed to finish a file creation in FileUploadManager, so the work can
 * resume when a String value arrives through MessageConsumer. The constructor stores its arguments
 * in public final fields, and accept forwards them with the received value to the static
 * createUrlFileWithCustomInfo. Passing the owner explicitly is what ties the static call back to
 * one manager.
 */
package app.meet3;

import java.util.concurrent.atomic.AtomicReference;

import app.chatconfig.MessageConsumer;
import message.OutgoingMessage;
import app.model.Folder;

public final class DownloadTask
        implements MessageConsumer {
    public final boolean overwrite;
    public final ResultListener responseCallback;
    public final String path;

    public final String name;
    public final String mimeType;

    public final OutgoingMessage request;
    public final FileUploadManager owner;
    /**
     * The AtomicReference itself is stored, not its contents, so a value set through it by the
     * manager is seen by whoever created this task.
     */
    public final AtomicReference result;
    public final Folder config;

    /**
     * The arguments are stored field by field, and accept passes them on in this same order.
     */
    public DownloadTask(FileUploadManager owner, OutgoingMessage request, String path, Folder config, String name, String mimeType, boolean overwrite, ResultListener responseCallback, AtomicReference result) {
        this.owner = owner;
        this.request = request;
        this.path = path;
        this.config = config;
        this.name = name;
        this.mimeType = mimeType;
        this.overwrite = overwrite;
        this.responseCallback = responseCallback;
        this.result = result;
    }

    // Hands the received value to the manager together with the state captured here.
    @Override
    public final void accept(String value) {
        FileUploadManager.createUrlFileWithCustomInfo(this.owner, this.request, this.path, this.config, this.name, this.mimeType, this.overwrite, this.responseCallback, this.result, value);
    }
}
