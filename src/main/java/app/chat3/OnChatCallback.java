package app.chat3;

/**
 * ChatController's hook told of a chat from outside the chat screen (the page viewer reports
 * link feeds through it).
 */
public interface OnChatCallback {
    void onChat(Chat chat);
}
