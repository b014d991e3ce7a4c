package app.chatconfig;

import message.Message2;

/**
 * Loads chat state and reports enablement through the callback.
 */
public interface ChatLoader {
    void load(Message2 state, ChatEnabledCallback callback);
}
