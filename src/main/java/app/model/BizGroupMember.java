/*
 * Wraps a group member's key/value record from UserProfile and reads member fields such as status,
 * flags, job title and ordering by key. The "acl" field holds a JSON string, which getAcl parses
 * into a UserRole together with the owner flag. Parcelling carries only the object id and the
 * entity/item id, which writeToParcel writes and the Parcel constructor reads back in the same
 * order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import api.json.JsonData;
import util.StringUtils;

public class BizGroupMember extends UserProfile implements Parcelable {
    @Deprecated
    public BizGroupMember() {}

    /**
     * Falls back to UserRole.fromJson(null, isOwner()) both when "acl" is empty and when it is not
     * valid JSON. A parse error is logged, not thrown.
     */
    public UserRole getAcl() {
        String jsonStr = getString("acl");
        if (!StringUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                return UserRole.fromJson(new JsonData(json), this.isOwner());
            } catch (JSONException e) {
                Log.e("BizGroupMember", "getACL failed");
            }
        }

        return UserRole.fromJson(null, this.isOwner());
    }

    /**
     * A missing "order_number" yields Float.MAX_VALUE, so such a member compares greater than any
     * finite order number.
     */
    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }

    public int getStatus() {
        return getInt("status");
    }

    /**
     * Reads "status" directly and compares it against the code 30. getStatus returns the same raw
     * value.
     */
    public boolean isActive() {
        return super.getInt("status") == 30;
    }

    public boolean isPending() {
        // Status 10 taken as pending (invited, not yet active), as elsewhere in the model.
        return super.getInt("status") == 10;
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isGroupAdmin() {
        return getBoolean("is_group_admin");
    }

    @Override
    public long getSequence() {
        return super.getLong("sequence");
    }

    public static final Parcelable.Creator<BizGroupMember> CREATOR =
            new Parcelable.Creator<BizGroupMember>() {
                @Override
                public BizGroupMember createFromParcel(Parcel source) {
                    return new BizGroupMember(source);
                }

                @Override
                public BizGroupMember[] newArray(int size) {
                    return new BizGroupMember[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, which reads the first string as
        // the object id and the second as the item id.
        dest.writeString(this.objectId);
        dest.writeString(this.entityId);
    }

    public BizGroupMember(String objectId, String itemId) {
        super(objectId, itemId);
    }

    protected BizGroupMember(Parcel in) {
        this.setObjectId(in.readString());
        this.setItemId(in.readString());
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public boolean hasAvatar() {
        return getBoolean("has_avatar");
    }

    public boolean isClientLinkUnsupported() {
        return getBoolean("is_client_link_unsupported");
    }

    public boolean isNormalUser() {
        return getBoolean("is_normal_user");
    }

    public String getJobTitle() {
        return getString("job_title");
    }

    public boolean isSsoUser() {
        return getBoolean("is_sso_user");
    }

    public boolean isNewUser() {
        return getBoolean("is_new_user");
    }

    public boolean hasInvitation() {
        return getBoolean("has_invitation");
    }
}
