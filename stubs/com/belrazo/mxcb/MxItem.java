package com.belrazo.mxcb;

/**
 * Stand-in for the co-browse library's tab item (the native co-browse engine can't be had): one
 * shared browser tab, with its title, address, icon and whether it is the tab being shown.
 */
public class MxItem {
    private final String title;
    private final String subtitle;
    private final String iconUrl;
    private final boolean selected;
    private final boolean hidden;

    public MxItem(String title, String subtitle, String iconUrl, boolean selected, boolean hidden) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
        this.selected = selected;
        this.hidden = hidden;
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

    public boolean isSelected() {
        return selected;
    }

    public boolean isHidden() {
        return hidden;
    }
}
