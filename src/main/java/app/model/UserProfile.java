/*
 * UserProfile presents one user's record, reading most values by key through the inherited
 * getString, getBoolean, getLong and getInt accessors, while display order, sort key, group and
 * role are held only in local fields. A few values (user id, the is_myself flag, social flag, user
 * type codes, member type, created time) are read once and then served from fields, so later
 * changes to the stored record are not seen by those getters. The display name is built from first
 * and last name with fallbacks to the name field and then email. Avatar and picture methods send
 * requests through the store and deliver results to an AssigneeListener via ResponseHandler.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.util6.NameUtils;
import app.meet3.BrandingProvider;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import session.ResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserProfile extends BinderEntity {

    private String userId;

    /**
     * Null means created_time has not been read yet; after the first read the boxed value is kept.
     */
    private Long createdTimeCache;
    private PresenceInteractor.PresenceData role;
    /**
     * Null until isHost first reads is_myself; the cached value is returned from then on.
     */
    private Boolean myselfFlag;
    private String statusText;
    /**
     * -1 means no order has been set; only setDisplayOrder changes it.
     */
    private int displayOrder = -1;
    private String sortKey;
    private Boolean socialFlag;
    /**
     * A negative value means user_type has not been read yet; getUserType reads the same key into
     * userTypeCode, so the two caches are filled separately.
     */
    private int cachedUserType = -1;
    private UserRole group;
    /**
     * -1 marks the value as unread, so a stored member_type of -1 is re-read on every call.
     */
    private int memberTypeCache = -1;
    private int userTypeCode = -1;
    /**
     * Non-empty while an initials-avatar request is outstanding; requestInitialsAvatar sets it and
     * its handler clears it.
     */
    private String avatarRequestId;

    public UserProfile() {
        // no-op
    }

    public UserProfile(String s, String s2) {
        super(s, s2);
    }

    /**
     * Examples: first "Ann", last "Lee" gives "Ann Lee"; first empty, last "Lee" gives "Lee"; both
     * empty with name empty and email null gives "".
     */
    private String buildFullName() {
        String firstName = getFirstName();
        String lastName = getLastName();

        // When only the first name is present, it is kept as is.
        String selectedName = firstName;

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            selectedName = getName();
            if (TextUtils.isEmpty(selectedName)) {
                // fall back to email
                selectedName = getEmail();
                if (selectedName == null)
                    selectedName = "";
            }

        } else if (TextUtils.isEmpty(firstName))
            selectedName = lastName;
        else if (!TextUtils.isEmpty(lastName)) {
            // CJK names put the last name first, without a space
            if (NameUtils.isCjkChar(lastName.charAt(0)))
                selectedName = lastName + firstName;
            else
                selectedName = firstName + ' ' + lastName;
        }
        // Trimming removes surrounding spaces, so first " Ann " with no last name gives "Ann".
        return selectedName.trim();
    }

    public String getPhoneNumber() {
        return super.getString("phone_number");
    }

    public String getName() {
        return getString("name");
    }

    public boolean hasPassword() {
        return getBoolean("has_password");
    }

    public String getWorkPhoneNumber() {
        return super.getString("work_phone_number");
    }

    public String getDisplayEmail() {
        return super.getString("display_email");
    }

    public void setDisplayOrder(int order) {
        displayOrder = order;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getDisplayPhoneNumber() {
        return super.getString("display_phone_number");
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getDisplayId() {
        return getString("display_id");
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public long getPictureSequence() {
        return super.getLong("picture_sequence");
    }

    public String getExtensionPhoneNumber() {
        return super.getString("extension_phone_number");
    }

    public UserRole getGroup() {
        return group;
    }

    public void setGroup(UserRole group) {
        this.group = group;
    }

    public String getTimezone() {
        return super.getString("timezone");
    }

    public boolean hasLanguage() {
        return super.getBoolean("has_language");
    }

    public String getLastName() {
        return super.getString("last_name");
    }

    public String getPicture() {
        return super.getString("picture");
    }

    public String getPicture2x() {
        return super.getString("picture2x");
    }

    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public String getFirstName() {
        return super.getString("first_name");
    }

    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public String getFullName() {
        return buildFullName();
    }

    public String getDisplayName() {
        return getFullName();
    }

    /**
     * False when is_disabled is set or the cached user type is 90, since isSuspended checks that
     * code.
     */
    public boolean isActive() {
        return !isDisabled() && !isSuspended();
    }

    public String getOrgId() {
        return getString("org_id");
    }

    public String getEmail() {
        return super.getString("email");
    }

    public long getRevision() {
        return super.getLong("revision");
    }

    public String getGroupId() {
        return super.getString("group_id");
    }

    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    /**
     * For the current user the value comes from the interactor's title instead of the stored
     * user_group_id.
     */
    public String getUserGroupId() {
        return isHost() ? MyProfileInteractorImpl.getInstance().getTitle() : super.getString("user_group_id");
    }

    public int getMemberType() {
        if (memberTypeCache == -1)
            memberTypeCache = super.getInt("member_type");
        return memberTypeCache;
    }

    /**
     * The id is cached only once it is non-empty; a null or empty value is looked up again on each
     * call.
     */
    public String getUserId() {
        if (TextUtils.isEmpty(userId))
            userId = getString("user_id");
        return userId;
    }

    public boolean isHost() {
        if (myselfFlag == null)
            myselfFlag = getBoolean("is_myself");
        return myselfFlag;
    }

    public boolean isAnonymous() {
        return false;
    }

    public boolean hasPicture() {
        return getBoolean("has_picture");
    }

    public boolean hasSocial() {
        if (socialFlag == null)
            socialFlag = getBoolean("has_social");
        return socialFlag;
    }

    public boolean isExternal() {
        return false;
    }

    /**
     * Backs isRestricted (120), isMember (0) and isSuspended (90), so all three share one read of
     * user_type.
     */
    public int getCachedUserType() {
        if (cachedUserType < 0)
            cachedUserType = getInt("user_type");
        return cachedUserType;
    }

    public List<Group> getClientTeams() {
        // Each id becomes a Group that has only its id set. A null or empty list gives an empty
        // list, never null.
        List<String> teamIds = super.getStringList("client_team_ids");
        List<Group> teams = new ArrayList<>();
        if (teamIds != null && teamIds.size() > 0) {
            for (String teamId : teamIds) {
                Group team = new Group();
                team.setId(teamId);
                teams.add(team);
            }
        }
        return teams;
    }

    public boolean isRestricted() {
        return getCachedUserType() == 120;
    }

    public boolean isMember() {
        return getCachedUserType() == 0;
    }

    /**
     * Auto-unboxing returns the cached Long as a primitive long.
     */
    public long getCreatedTime() {
        if (createdTimeCache == null)
            createdTimeCache = super.getLong("created_time");
        return createdTimeCache;
    }

    public boolean isDigestEmailEnabled() {
        return super.getBoolean("enable_digest_email");
    }

    public boolean isVoiceMessageEnabled() {
        return super.getBoolean("enable_voice_message");
    }

    public boolean isCollaboratorAllowed() {
        return super.getBoolean("is_collaborator_allowed");
    }

    /**
     * Uses its own -1 sentinel rather than the negative check of getCachedUserType; isOwner
     * compares the result to 100.
     */
    public int getUserType() {
        if (userTypeCode == -1)
            userTypeCode = super.getInt("user_type");
        return userTypeCode;
    }

    public boolean isOwner() {
        return getUserType() == 100;
    }

    public boolean isSuspended() {
        return getCachedUserType() == 90;
    }

    /**
     * Prints only entityId and objectId under the label "EntityBase", not any user fields.
     */
    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + entityId + '\'' +
                ", mObjectId='" + objectId + '\'' +
                '}';
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserProfile that = (UserProfile) o;
        return Objects.equals(getUserId(), that.getUserId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getUserId());
    }

    public String getBrandedOrgName() {
        // A new BrandingProvider is made on each call, and clear() is called on it after the brand
        // name is read but before that name is used.
        BrandingProvider b = new BrandingProvider();
        String brandedName = b.getString("OrgConfig_BrandName", null);
        b.clear();

        // A non-empty configured brand name takes precedence over every user or group value.
        if (!TextUtils.isEmpty(brandedName))
            return brandedName;

        // For the current user, or a profile whose group id equals the interactor's title, the
        // value comes from the interactor; otherwise it comes from "user_group_name".
        // A null group id never matches the interactor's title.
        return (isHost() || (getUserGroupId() != null && getUserGroupId()
                .equals(MyProfileInteractorImpl.getInstance().getTitle())))
                ? MyProfileInteractorImpl.getInstance().getLastError()
                : super.getString("user_group_name");
    }

    /**
     * Only one request runs at a time: while avatarRequestId is non-empty, further calls return
     * without sending anything.
     */
    public void requestInitialsAvatar(String init, final AssigneeListener listener) {
        if (!TextUtils.isEmpty(avatarRequestId))
            return;

        ApiRequest r = new ApiRequest("GET_DEFAULT_AVATAR");
        // The id is stored in the field as the request is built, so a second call arriving before
        // the response sees it and returns early.
        r.setRequestId(avatarRequestId = UUID.randomUUID().toString());
        // The object id is the store's user id, not this profile's user_id.
        r.setObjectId(store.getUserId());
        r.putData("initials", init);
        store.sendRequest(r, new ResponseHandler("default_avatar", listener) {
            @Override
            public void onResponse(JsonResponse response, String extras) {
                super.onResponse(response, extras);
                // The id is cleared only on a completed response; until then later calls keep
                // returning early.
                if (response.isCompleted()) {
                    avatarRequestId = null;
                }
            }
        });
    }

    /**
     * Each call sends a request with a fresh random id, so repeated calls are not merged;
     * ResponseHandler passes the result to the listener under the "picture" key.
     */
    public void requestPicture(final AssigneeListener listener) {
        super.requestProperty("picture",
                UUID.randomUUID().toString(),
                new ResponseHandler("picture", listener) {
                    @Override
                    public void onResponse(JsonResponse response, String extras) {
                        super.onResponse(response, extras);
                        response.isCompleted();
                    }
                });
    }

    /**
     * Same as requestPicture but for the "picture2x" property and handler key.
     */
    public void requestPicture2x(final AssigneeListener listener) {
        super.requestProperty("picture2x",
                UUID.randomUUID().toString(),
                new ResponseHandler("picture2x", listener) {
                    @Override
                    public void onResponse(JsonResponse response, String extras) {
                        super.onResponse(response, extras);
                        response.isCompleted();
                    }
                });
    }

    /**
     * Same as requestPicture but for the "picture4x" property and handler key.
     */
    public void requestPicture4x(final AssigneeListener listener) {
        super.requestProperty("picture4x",
                UUID.randomUUID().toString(),
                new ResponseHandler("picture4x", listener){
                    @Override
                    public void onResponse(JsonResponse response, String extras) {
                        super.onResponse(response, extras);
                        response.isCompleted();
                    }
                });
    }

    public long getActionAccessedTime() {
        return getLong("action_accessed_time");
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isOrgAdmin() {
        return getBoolean("is_org_admin");
    }

    /**
     * Sends the same GET_DEFAULT_AVATAR request as requestInitialsAvatar, without the
     * one-at-a-time guard, and returns whatever string values the listener appended to b before
     * sendRequest returned.
     */
    public String getInitialsAvatar(String initials) {
        final StringBuilder b = new StringBuilder();
        ApiRequest r = new ApiRequest("GET_DEFAULT_AVATAR");
        r.setRequestId(UUID.randomUUID().toString());
        r.setObjectId(store.getUserId());
        r.putData("initials", initials);
        store.sendRequest(r, new ResponseHandler("default_avatar",
                new AssigneeListener() {
                    @Override
                    public void onIntProperty(String key, int objectId, String extras) {

                    }

                    @Override
                    public void onStringProperty(String key, String value) {
                        // Every string property delivered is appended, so several callbacks are
                        // concatenated in arrival order.
                        b.append(value);
                    }

                    @Override
                    public void onLongProperty(String key, long m, long lvalue) {

                    }
                }));
        // If no string property has arrived by this point, the result is "".
        return b.toString();
    }

    public void setRole(PresenceInteractor.PresenceData d) {
        role = d;
    }

    /** Whether a role has been set for this user. */
    public boolean hasRole() {
        return role != null;
    }

    public boolean isMyself() {
        // False when the interactor has no config; otherwise the config's user id is compared with
        // this profile's, and TextUtils.equals counts two null ids as a match.
        Member member = MyProfileInteractorImpl.getInstance().getConfig();
        return member != null && TextUtils.equals(member.getUserId(), getUserId());
    }
}
