package app.chat.model;

/** A category in a category list as the host app sees it. */
public interface CategoryItem {
}
