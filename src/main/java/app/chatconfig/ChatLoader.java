/*
 * Loads for an outgoing message and reports enablement through a ChatEnabledCallback.
 */
package app.chatconfig;

import message.OutgoingMessage;

public interface ChatLoader {
    void load(OutgoingMessage state, ChatEnabledCallback callback);
}
