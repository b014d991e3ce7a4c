/*
 * Holds every argument of one clip-creation call until a string arrives through accept, then
 * passes them all, with that string, to the static FileUploadManager.createClipWithCustomInfo. All
 * fields are public and final and are set once in the constructor, so the object can be handed to
 * any MessageConsumer source and run later.
 */
package app.meet3;

import app.chatconfig.MessageConsumer;
import message.OutgoingMessage;
import app.model.Folder;

public final class PendingAccountCallback implements  MessageConsumer {
    /**
     * A raw ResultListener, so its result type is not checked here.
     */
    public final ResultListener callback;
    public final OutgoingMessage listener;
    public final Folder account;
    public final boolean enabled;
    public final long startTime;
    public final long endTime;
    public final long duration;
    public final String title;
    public final String location;
    public final String domain;
    public final String email;
    public final FileUploadManager owner;

    /**
     * The constructor's parameter names differ from the fields they fill: fileUploadManager goes
     * to owner, discussionEntity to listener, conversationEntity to account and resultListener to
     * callback.
     */
    public PendingAccountCallback(final FileUploadManager fileUploadManager,
                                                                    final OutgoingMessage discussionEntity,
                                                                    final Folder conversationEntity,
                                                                    final String domain,
                                                                    final String email,
                                                                    final long startTime,
                                                                    final long endTime,
                                                                    final String title, final String location,
                                                                    final long duration, final boolean enabled,
                                                                    final ResultListener resultListener) {
        super();
        this.owner = fileUploadManager;
        this.listener = discussionEntity;
        this.account = conversationEntity;
        this.domain = domain;
        this.email = email;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.location = location;
        this.duration = duration;
        this.enabled = enabled;
        this.callback = resultListener;
    }

    /**
     * Forwards the stored values in constructor order with the received string added as the last
     * argument, and each call forwards again, so accepting twice runs createClipWithCustomInfo
     * twice.
     */
    @Override
    public final void accept(final String s) {
        FileUploadManager.createClipWithCustomInfo(this.owner,
                this.listener,
                this.account,
                this.domain,
                this.email,
                this.startTime,
                this.endTime,
                this.title,
                this.location,
                this.duration,
                this.enabled,
                this.callback,
                s);
    }
}
