package app.chat.model;

/** A chat category as the host app sees it. */
public interface CategoryInfo {
}
