package app.chat.model;

/** A folder of chats as the host app sees it. */
public interface Navigator {
}
