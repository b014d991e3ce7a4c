/*
 * Abstract item with a name, URL and selectability; subtitle defaults empty.
 */
package app.richtext;

public abstract class ContentItem {
    public abstract String getName();

    public abstract String getUrl();

    public String getSubtitle() { return ""; }

    public abstract boolean isSelectable();
}
