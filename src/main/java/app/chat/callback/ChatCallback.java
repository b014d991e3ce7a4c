/*
 * Declares one callback that passes a chat object together with its new muted flag.
 */
package app.chat.callback;

import app.model.Base;

public interface ChatCallback {
    void onChatStateChanged(Base chat, boolean muted);
}
