package app.chatconfig;

import app.model.Board;
import app.chat.MessageState;

/**
 * Sends a chat with its message state, handing ids to the consumer.
 */
public interface ChatDispatcher {
    void dispatch(Board chat, MessageState id, MessageConsumer consumer);
}
