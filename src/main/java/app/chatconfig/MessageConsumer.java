/*
 * Accepts a message id, passed as a plain string.
 */
package app.chatconfig;

public interface MessageConsumer {
    void accept(String messageId);
}
