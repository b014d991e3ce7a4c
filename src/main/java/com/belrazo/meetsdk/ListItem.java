package com.belrazo.meetsdk;

/**
 * The index is the item's position in its list; selection events pass the whole item.
 */
public interface ListItem {

    /**
     * @return number of this item in the list
     */
    public int getIndex();

    /**
     * @return text label
     */
    public String getLabel();

    /**
     * @return string form of this item
     */
    public String toString();
}
