package app.chat.model;

/** A meet session as the host app sees it. */
public interface SessionInfo {
}
