package com.belrazo.binder.ui.chat;

/** Menu helper of the chat screen; the chat screen holds one but uses no member of it. */
class ChatMenuHelper {
}
