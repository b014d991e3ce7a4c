package app.chat.model;

/** A member of a chat as the host app sees it. */
public interface CallbackResult {
    enum Presence { Unknown, Online, Busy, Offline, OutOfOffice }
}
