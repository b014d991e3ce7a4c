package com.belrazo.mxcb;

/**
 * Stand-in for a tab (a web page) of the native co-browse engine's shared browser.
 */
public class MxItem {
    private final String title;
    private final String subtitle;
    private final String iconUrl;
    private boolean selected;

    public MxItem(String title, String subtitle, String iconUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** Hidden tabs are the engine's own; the stand-in has none. */
    public boolean isHidden() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
