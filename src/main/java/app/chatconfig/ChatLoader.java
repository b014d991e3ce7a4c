package app.chatconfig;

import app.chat.MessageState;

/**
 * Loads chat state and reports enablement through the callback.
 */
public interface ChatLoader {
    void load(MessageState state, ChatEnabledCallback callback);
}
