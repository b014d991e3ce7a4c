/*
 * Sends an outgoing message within a board, handing results to a MessageConsumer.
 */
package app.chatconfig;

import app.model.Board;
import message.OutgoingMessage;

public interface ChatDispatcher {
    void dispatch(Board chat, OutgoingMessage id, MessageConsumer consumer);
}
