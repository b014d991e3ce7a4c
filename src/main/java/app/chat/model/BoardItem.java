package app.chat.model;

/** A board event as the host app sees it. */
public interface BoardItem {
}
