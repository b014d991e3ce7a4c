/*
 * Wraps a UserProfile as a CallObject, copying its identity and name fields at construction. It
 * resolves the avatar either from a locally known name or through AvatarFetcher. Equality and
 * hashing defer to the wrapped profile. Parcelling carries only two of the profile's strings, so
 * an unparcelled item is rebuilt from a fresh profile holding just those.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.UserProfile;
import app.ui.listener.ResultCallback;
import app.user.CallObject;
import app.util4.AvatarUtil;

public class UserItem implements CallObject {

    private static final String TAG = UserItem.class.getSimpleName();

    /**
     * The copied fields are fixed at construction; later changes to the profile are not seen
     * through the getters that return them.
     */
    private final UserProfile user;
    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String title;
    private final boolean online;
    private final boolean myself;

    /**
     * timestamp and avatarPath are the only mutable state; avatarPath is overwritten on each
     * fetchAvatar3 call.
     */
    private long timestamp;
    private String avatarPath;

    public UserItem(UserProfile user) {
        timestamp = user.getRevision();

        this.user = user;
        this.uniqueId = user.getUniqueId();
        this.orgId = user.getUserGroupId();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.myself = user.isHost();
        this.email = user.getEmail();
        this.title = user.getTitle();
        this.online = user.isAnonymous();
    }

    @Override
    public void fetchAvatar3(ResultCallback<String> callback)
    {
        // A non-empty name from AvatarUtil goes straight to the callback. Otherwise the request
        // goes to the server using the profile's object id and id.
        avatarPath = AvatarUtil.getAvatarName(user);
        if (!TextUtils.isEmpty(avatarPath)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            callback.onSuccess(avatarPath);

        } else {
            Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
            AvatarFetcher.fetchAvatar2(user.getObjectId(), user.getId(), callback);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserItem userItem = (UserItem) o;
        // Items are equal when their profiles are equal, which matches hashCode below for use in
        // hash-based collections.
        return user.equals(userItem.user);
    }

    public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>() {
        @Override
        public UserItem createFromParcel(Parcel source) {
            // Strings are read in the order writeToParcel writes them: the id first, then the
            // second value, which is stored with setOrgId.
            String id = source.readString();
            String orgId = source.readString();
            UserProfile profile = new UserProfile();
            profile.setId(id);
            profile.setOrgId(orgId);
            // Every other field of the rebuilt item comes from a fresh UserProfile that has only
            // an id and an org id set.
            return new UserItem(profile);
        }

        @Override
        public UserItem[] newArray(int size) {
            return new UserItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two strings are written; no other field is carried across a parcel.
        dest.writeString(user.getId());
        dest.writeString(user.getObjectId());
    }


    public UserProfile getUser() {
        return user;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }

    @Override
    public int hashCode()
    {
        return user.hashCode();
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        // Builds a debug string from the copied fields, not from the live profile.
        final StringBuilder sb = new StringBuilder("User{");
        sb.append("mUniqueID='").append(uniqueId).append('\'');
        sb.append(", mOrgID='").append(orgId).append('\'');
        sb.append(", mFirstName='").append(firstName).append('\'');
        sb.append(", mLastName='").append(lastName).append('\'');
        sb.append(", mEmail='").append(email).append('\'');
        sb.append(", mTitle='").append(title).append('\'');
        sb.append(", mLastName='").append(lastName).append('\'');
        sb.append(", mIsOnline='").append(online).append('\'');
        sb.append(", isMyself='").append(myself).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
