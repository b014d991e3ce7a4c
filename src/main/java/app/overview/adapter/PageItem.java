/*
 * Holds one entry of a paged list: its position in the list, the board item it wraps, and a
 * display name. It also has an enabled flag, which only the four-argument constructor sets and
 * which otherwise stays false.
 */
package app.overview.adapter;

import app.meet3.ItemSearchService;

public class PageItem {
    private int position;
    private ItemSearchService.BoardItem entry;
    private String name;
    private boolean enabled;

    public PageItem(int position2, ItemSearchService.BoardItem entry2, String name2) {
        this.position = position2;
        this.entry = entry2;
        this.name = name2;
    }

    public PageItem(int position2, ItemSearchService.BoardItem entry2, String name2, boolean enabled2) {
        this.position = position2;
        this.entry = entry2;
        this.name = name2;
        this.enabled = enabled2;
    }

    public ItemSearchService.BoardItem getEntry() {
        return this.entry;
    }

    public String getName() {
        return this.name;
    }

    public int getPosition() {
        return this.position;
    }
}
