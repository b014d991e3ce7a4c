/*
 * Holds the display settings for one swipe action as plain fields. Every int field stays 0 until
 * set, and the title stays null.
 */
package swipemenu;

import android.content.Context;

/**
 * One action of a swipe menu: its title, its background colour resource, its width in pixels and
 * its title size (sp) and colour.
 */
public class SwipeMenuItem {
    /**
     * Used only by setTitle(int) to turn a string resource into text.
     */
    private final Context context;
    private String title;
    private int background;
    private int width;
    private int titleSize;
    private int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Resolves the resource once, at call time, so the stored title is a fixed string from then
     * on.
     */
    public void setTitle(int resId) {
        this.title = context.getString(resId);
    }

    public int getBackground() {
        return background;
    }

    /**
     * Keeps the colour resource id as given, unlike the title, which is resolved to text.
     */
    public void setBackground(int colorRes) {
        this.background = colorRes;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
