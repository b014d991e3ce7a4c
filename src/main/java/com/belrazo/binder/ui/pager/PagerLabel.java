package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represent a pager's label item.
 */
public class PagerLabel implements Parcelable {

    public static final Creator<PagerLabel> CREATOR = new Creator<PagerLabel>() {
        @Override
        public PagerLabel createFromParcel(Parcel source) {
            return new PagerLabel(source);
        }

        @Override
        public PagerLabel[] newArray(int size) {
            return new PagerLabel[size];
        }
    };
    /**
     * The identifier of the pager label.
     */
    private String id;
    /**
     * The title of the pager label.
     */
    private String title;

    public PagerLabel() {

    }

    /**
     * Reads id, then title, in the same order writeToParcel writes them.
     */
    protected PagerLabel(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.title);
    }

    /**
     * Get the identifier of the pager label
     *
     * @return the identifier of the pager label
     */
    public String getId() {
        return id;
    }

    /**
     * Set the identifier of the pager label
     *
     * @param id the identifier of the pager label
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the title of the pager label
     *
     * @return the title of the pager label
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title of the pager label
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
