package com.belrazo.binder.ui.chat;

/** Scroll helper of the chat screen; the chat screen holds one but uses no member of it. */
class ChatScrollHelper {
}
