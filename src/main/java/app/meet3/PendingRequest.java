/*
 * Captures the arguments of a pending comment call so it can finish later: when a string arrives
 * through accept(), it calls the static PageManager.createCommentOn with the service first, then
 * the captured fields, then that string last.
 */
package app.meet3;

import java.util.List;

import app.chatconfig.MessageConsumer;
import app.model.MessageEntity;
import message.OutgoingMessage;

/**
 * Forwards the received value to {@link PageManager#invokeUpdate} together with the captured arguments.
 */
public final class PendingRequest implements MessageConsumer {
    public final String userIds;
    public final PageManager service;
    public final String name;
    public final MessageEntity message;
    public final OutgoingMessage listener;
    public final long timestamp;
    public final ResultListener target;
    public final List roomId;
    public final String description;

    public PendingRequest(PageManager service, OutgoingMessage listener, String name, String userIds, List roomId,
        String description, long timestamp, MessageEntity message, ResultListener target) {
        this.service = service;
        this.listener = listener;
        this.name = name;
        this.userIds = userIds;
        this.roomId = roomId;
        this.description = description;
        this.timestamp = timestamp;
        this.message = message;
        this.target = target;
    }

    @Override
    public final void accept(String roomId) {
        // this.roomId is the captured List field, while the bare roomId is the String just
        // received; both share one name, so keep the this. prefix when editing this call.
        PageManager.createCommentOn(
            this.service, this.listener, this.name, this.userIds, this.roomId, this.description, this.timestamp, this.message, this.target, roomId);
    }
}
