package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of an id and a title for a pager item.
 */
public class PagerItem implements Parcelable {

    public static final Creator<PagerItem> CREATOR = new Creator<PagerItem>() {
        @Override
        public PagerItem createFromParcel(Parcel source) {
            return new PagerItem(source);
        }

        @Override
        public PagerItem[] newArray(int size) {
            return new PagerItem[size];
        }
    };
    /**
     * The identifier of the pager item.
     */
    private String id;
    /**
     * The title of the pager item.
     */
    private String title;

    public PagerItem() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: id, then title. Both must change
     * together.
     */
    protected PagerItem(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; either string may be null.
        dest.writeString(this.id);
        dest.writeString(this.title);
    }

    /**
     * Get the identifier of the pager item
     *
     * @return the identifier of the pager item
     */
    public String getId() {
        return id;
    }

    /**
     * Set the identifier of the pager item
     *
     * @param id the identifier of the pager item
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the title of the pager item
     *
     * @return the title of the pager item
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title of the pager item
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
