/*
 * Holds one list entry that Gson can fill and that can pass between Android components as a
 * Parcelable, with nested KeyValue pairs and EventInfo metadata. Static helpers classify an entry
 * by the prefix of its image string. copyFrom overwrites every field from another entry, and
 * isSameItem matches entries by board id and path. writeToParcel and the Parcel constructor must
 * keep the same field order, and the CREATOR objects depend on that order to rebuild entries.
 */
package app.actions;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/**
 * Parcelable list entry; fields marked SerializedName carry their serialized key names, the rest are set
 * locally.
 */
public class ListItem implements Parcelable {
    @com.google.gson.annotations.SerializedName("id")
    private String id;
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.SerializedName("description")
    private String description;
    @com.google.gson.annotations.SerializedName("subtitle")
    private String subtitle;
    @com.google.gson.annotations.SerializedName("image")
    private String image;
    @com.google.gson.annotations.SerializedName("items")
    private List<KeyValue> items;
    @com.google.gson.annotations.SerializedName("meta-data")
    private EventInfo metaData;
    private String boardId;
    private String path;
    /**
     * Defaults to 0 until it is set, and is written to parcels as a plain long.
     */
    private long timestamp = 0;
    private String sourceId;
    private String targetId;

    public ListItem() {
    }

    /**
     * Example: an image of /board/abc returns true here and false from isGroupPath; a null item or
     * an empty image returns false.
     */
    public static boolean isBoardPath(ListItem item) {
        if (item == null) return false;
        String image = item.getImage();
        if (!TextUtils.isEmpty(image)) {
            return image.startsWith("/board");
        }
        return false;
    }

    public static boolean isGroupPath(ListItem item) {
        if (item == null) return false;
        String image = item.getImage();
        if (!TextUtils.isEmpty(image)) {
            return image.startsWith("/group");
        }
        return false;
    }

    /**
     * Copies references, so both entries end up sharing the same items list and metaData object; a
     * null argument throws NullPointerException.
     */
    public void copyFrom(ListItem item) {
        this.name = item.name;
        this.description = item.description;
        this.image = item.image;
        this.id = item.id;
        this.items = item.items;
        this.metaData = item.metaData;
        this.boardId = item.boardId;
        this.path = item.path;
        this.timestamp = item.timestamp;
        this.sourceId = item.sourceId;
        this.targetId = item.targetId;
        this.subtitle = item.subtitle;
    }

    /**
     * Only the argument's fields are checked for emptiness, so an empty board id or path on the
     * argument gives false. Example: this entry has b1 and p1; an argument with b1 and p1 matches,
     * and one with b1 and p2 does not.
     */
    public boolean isSameItem(ListItem item) {
        if (!TextUtils.isEmpty(item.getBoardId()) && !TextUtils.isEmpty(item.getPath())) {
            return TextUtils.equals(this.getBoardId(), item.getBoardId())
                    && TextUtils.equals(this.getPath(), item.getPath());
        }
        return false;
    }

    /**
     * The field order here is the parcel format. The Parcel constructor reads name, description,
     * image, id, items, metaData, boardId, path, timestamp, sourceId, targetId and subtitle in the
     * same order, so a new field must go at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.id);
        dest.writeList(this.items);
        dest.writeParcelable(this.metaData, flags);
        dest.writeString(this.boardId);
        dest.writeString(this.path);
        dest.writeLong(this.timestamp);
        dest.writeString(this.sourceId);
        dest.writeString(this.targetId);
        dest.writeString(this.subtitle);
    }

    public ListItem(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.id = in.readString();
        // The KeyValue class loader lets the list's Parcelable elements be rebuilt.
        this.items = in.readArrayList(KeyValue.class.getClassLoader());
        // Uses the EventInfo class loader to rebuild the nested metadata.
        this.metaData = in.readParcelable(EventInfo.class.getClassLoader());
        this.boardId = in.readString();
        this.path = in.readString();
        this.timestamp = in.readLong();
        this.sourceId = in.readString();
        this.targetId = in.readString();
        this.subtitle = in.readString();
    }

    /**
     * Used by the Android framework to rebuild single entries and entry arrays from a Parcel.
     */
    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel source) {
            return new ListItem(source);
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };

    public String getSourceId() {
        return sourceId;
    }

    public String getBoardId() {return boardId;}

    /**
     * 0 means the written contents include no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getTargetId() {
        return targetId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    public List<KeyValue> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Event metadata holding an id and a start time, both kept as strings and parceled in that
     * order.
     */
    public static class EventInfo implements Parcelable{
        @com.google.gson.annotations.SerializedName("event_id")
        private String eventId;
        @com.google.gson.annotations.SerializedName("starttime")
        private String startTime;

        protected EventInfo(Parcel in) {
            this.eventId = in.readString();
            this.startTime = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(startTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
            @Override
            public EventInfo createFromParcel(Parcel source) {
                return new EventInfo(source);
            }

            @Override
            public EventInfo[] newArray(int size) {
                return new EventInfo[size];
            }
        };
    }


    /**
     * A named key and value pair; writeToParcel and the Parcel constructor both use key-then-value
     * order.
     */
    public static class KeyValue implements Parcelable{
        @com.google.gson.annotations.SerializedName("key_name")
        private String key;
        @com.google.gson.annotations.SerializedName("key_value")
        private String value;

        protected KeyValue(Parcel in) {
            this.key = in.readString();
            this.value = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.value);
        }

        public static final Creator<KeyValue> CREATOR = new Creator<KeyValue>() {
            @Override
            public KeyValue createFromParcel(Parcel source) {
                return new KeyValue(source);
            }

            @Override
            public KeyValue[] newArray(int size) {
                return new KeyValue[size];
            }
        };

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
