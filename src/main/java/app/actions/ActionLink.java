/*
 * Holds a link entry that Gson maps from JSON names, such as "url" and "display_options", and that
 * travels between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them. isSameLink treats links as equal by owner id and
 * owner name, and copyFrom copies only the display fields.
 */
package app.actions;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ActionLink implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String icon;
    @SerializedName("identity")
    private String identity;
    @SerializedName("client_uuid")
    private String clientUuid;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    @SerializedName("tiled_icon")
    private String tiledIcon;
    @SerializedName("platform")
    private List<String> platform;
    /**
     * This default stays unless JSON, the parcel or setDisplayOptions supplies another value. Gson
     * uses the no-argument constructor, so field initializers run.
     */
    @SerializedName("display_options")
    private int displayOptions = 0xff;
    /**
     * These four fields have no SerializedName, so Gson maps them by their field names.
     */
    private String subtitle;
    private long timestamp = 0;
    private String ownerId;
    private String ownerName;
    @SerializedName("object_id")
    private String objectId;
    @SerializedName("is_from_overview")
    private String fromOverview;
    @SerializedName("open_in_native_browser")
    private boolean openInNativeBrowser;
    @SerializedName("http_method")
    private String httpMethod;
    @SerializedName("post_data")
    private String postData;

    /**
     * Needed by Gson, and by callers that fill the link through its setters.
     */
    public ActionLink() {
    }

    /**
     * Compares only owner id and owner name. Both must be non-empty on the argument, or the result
     * is false even when every other field is identical.
     */
    public boolean isSameLink(ActionLink link) {
        if (!TextUtils.isEmpty(link.getOwnerId()) && !TextUtils.isEmpty(link.getOwnerName())) {
            return TextUtils.equals(this.getOwnerId(), link.getOwnerId()) && TextUtils.equals(this.getOwnerName(), link.getOwnerName());
        }

        return false;
    }

    /**
     * Copies only the display fields. Client UUID, order number, screenshot and display flags,
     * platform list, owner fields, overview flag, browser flag, HTTP method and post data keep
     * their current values.
     */
    public void copyFrom(ActionLink item) {
        this.name = item.name;
        this.description = item.description;
        this.url = item.url;
        this.icon = item.icon;
        this.identity = item.identity;
        this.tiledIcon = item.tiledIcon;
        this.subtitle = item.subtitle;
        this.timestamp = item.timestamp;
        this.objectId = item.objectId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.icon);
        dest.writeString(this.identity);
        dest.writeString(this.clientUuid);
        dest.writeInt(this.orderNumber);
        dest.writeInt(this.showScreenshot);
        dest.writeString(this.tiledIcon);
        dest.writeStringList(this.platform);
        dest.writeInt(this.displayOptions);
        dest.writeString(this.subtitle);
        dest.writeString(this.ownerId);
        dest.writeString(this.ownerName);
        dest.writeLong(timestamp);
        dest.writeString(this.objectId);
        dest.writeString(this.fromOverview);
        // The boolean is written as an int, 1 for true and 0 for false.
        dest.writeInt(openInNativeBrowser ? 1 : 0);
        dest.writeString(this.httpMethod);
        dest.writeString(this.postData);
    }

    public ActionLink(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.icon = in.readString();
        this.identity = in.readString();
        this.clientUuid = in.readString();
        this.orderNumber = in.readInt();
        this.showScreenshot = in.readInt();
        this.tiledIcon = in.readString();
        // readStringList fills a list it is given, so a new list must exist before the call.
        this.platform = new ArrayList<>(3);
        in.readStringList(this.platform);
        this.displayOptions = in.readInt();
        this.subtitle = in.readString();
        this.ownerId = in.readString();
        this.ownerName = in.readString();
        this.timestamp = in.readLong();
        this.objectId = in.readString();
        this.fromOverview = in.readString();
        // Only the value 1 reads back as true; any other int is false.
        this.openInNativeBrowser = in.readInt() == 1;
        this.httpMethod = in.readString();
        this.postData = in.readString();
    }

    /**
     * Android's Parcelable mechanism requires a public static CREATOR to rebuild instances and
     * arrays.
     */
    public static final Creator<ActionLink> CREATOR = new Creator<ActionLink>() {
        @Override
        public ActionLink createFromParcel(Parcel source) {
            return new ActionLink(source);
        }

        @Override
        public ActionLink[] newArray(int size) {
            return new ActionLink[size];
        }
    };

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getDescription() {
        return description;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getIcon() {
        return icon;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getFromOverview() {
        return fromOverview;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the list the link holds, so a caller's changes to it also change this link.
     */
    public List<String> getPlatform() {
        return platform;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOpenInNativeBrowser() {
        return openInNativeBrowser;
    }
}
