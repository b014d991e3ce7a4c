package app.chat.model;

/** A user as the host app sees it. */
public interface UserRef {
}
