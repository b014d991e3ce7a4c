package com.belrazo.binder.ui.chat;

/**
 * Callback a chat list adapter holds for its host; the adapter itself calls nothing on it yet.
 */
public interface ChatListCallback {
}
