package app.chatconfig;

import app.model.Board;
import message.Message2;

/**
 * Sends a chat with its message state, handing ids to the consumer.
 */
public interface ChatDispatcher {
    void dispatch(Board chat, Message2 id, MessageConsumer consumer);
}
