package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A group whose fields either follow the entity store on every read or, in local mode, keep values
 * already read.
 */
public  class Group extends BinderEntity {
    private static final String TAG = "h1";
    private boolean local = false;
    private String groupName = null;
    private int memberCount = 0;
    private String groupId = null;
    private String groupAvatar = null;
    private Boolean hasAvatar = null;
    private Integer groupType = null;

    public Group() {
    }

    public Group(String id, String binderId) {
        super(id, binderId);
        
    }

    /**
     * Get the group's avatar url/data, returnd as a string.
     *
     * @return the Avatar string.
     */
    public String getGroupAvatar() {
        // Without an api there is no source for the avatar, so the result is null.
        if (store == null) {
            return null;
        }

        String strGroupId = getGroupId();
        // With caching on, the first lookup result, even null, is stored in extras and returned
        // from then on.
        if (cacheEnabled) {
            if (cache.containsKey("group_avatar")) {
                return (String) cache.get("group_avatar");
            }
            // Get the group's avatar, return string type
            String avatar = store.getStringValue(strGroupId, "", "group_avatar");
            cache.put("group_avatar", avatar);
            return avatar;
        } else {
            if (!local) {
                groupAvatar = store.getStringValue(strGroupId, "", "group_avatar");
            }
        }
        return groupAvatar;
    }

    /**
     * Get the members' count in this group.
     *
     * @return the count of members.
     */
    public int getMemberCount() {
        // In local mode the count is kept once nonzero; a count of 0 is always re-read.
        if (memberCount == 0 || !local) {
            memberCount = (int) super.getLong(GroupProperty.GROUP_MEMBER_COUNT);
        }
        return memberCount;
    }

    /**
     * Get the members in this group.
     *
     * @return the list of group users.
     */
    public List<OrgTeamGroup> getMembers2() {
        final List<OrgTeamGroup> members = new ArrayList<>();

        final String ID = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(ID);
        request.setObjectId(getGroupId());
        request.putData("property", "group_users");
        // The list is filled only from the listener, as in the other list requests.
        Log.i(TAG, "getMembers(), request={}", request);

        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String msg) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData data = response.getData();
                    List<JsonData> rcds = data.getObjectList("group_users");
                    if (rcds != null) {
                        for (JsonData rcdData : rcds) {
                            String uid = rcdData.getString("id");
                            OrgTeamGroup member = new OrgTeamGroup();
                            member.setId(uid);
                            member.setBinderId(Group.this.getGroupId());
                            members.add(member);
                        }
                    }
                }
            }
        });
        return members;
    }

    /**
     * Get the name of the group.
     *
     * @return the group's name
     */
    public String getGroupName() {
        if (TextUtils.isEmpty(groupName) || !local) {
            groupName = super.getString(GroupProperty.GROUP_NAME);
        }
        return groupName;
    }

    /**
     * Gets the group ID.
     *
     * @return the group's id.
     */
    public String getGroupId() {
        if (TextUtils.isEmpty(groupId) || !local) {
            groupId = super.getString(GroupProperty.GROUP_ID);
        }
        return groupId;
    }

    /**
     * Get the type of this group. Reads "type" when the ID is empty, "group_type" otherwise.
     *
     * @return the group type.
     */
    public int getGroupType() {
        // Cached after the first read; which key is used depends on whether the ID was empty at
        // that moment.
        if (groupType == null) {
            if (TextUtils.isEmpty(getId())) {
                groupType = getInt("type");
            } else {
                groupType = getInt("group_type");
            }
        }
        return groupType;
    }

    /**
     * Check if this group has an avatar.
     *
     * @return true for yes and false for not.
     */
    public boolean hasGroupAvatar() {
        if (hasAvatar == null || !local) {
            hasAvatar = getBoolean(GroupProperty.HAS_AVATAR);
        }
        return hasAvatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Group g2 = (Group) o;
        // Two groups are equal when both binder ID and ID match, or when group IDs match
        // and are not empty.
        if (Objects.equals(getBinderId(), g2.getBinderId()) && Objects.equals(getId(), g2.getId())) {
            return true;
        }
        if (!TextUtils.isEmpty(getGroupId()) && Objects.equals(getGroupId(), g2.getGroupId())) {
            return true;
        }

        return super.equals(o);
    }

    public String getGroupDescription() {
        return super.getString(GroupProperty.GROUP_DESC);
    }

    public long getSequence() {
        return getLong(GroupProperty.SEQUENCE);
    }
    
    public boolean isAcdTeam() {
        return super.getBoolean(GroupProperty.IS_ACD_TEAM);
    }
    
    public boolean isSrTeam() {
        return super.getBoolean(GroupProperty.IS_SR_TEAM);
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Sets local mode. In local mode, values already read by this object are reused;
     * otherwise they are read again on every call.
     *
     * @param local true for local mode, false for default mode.
     */
    public void setLocal(boolean local) {
        this.local = local;
    }


    private interface GroupProperty {
        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
        String GROUP_DESC = "group_description";
        String GROUP_MEMBER_COUNT = "group_members_count";
        String HAS_AVATAR = "group_has_avatar";
        String SEQUENCE = "sequence";
        String IS_ACD_TEAM = "is_acd_team";
        String IS_SR_TEAM = "is_sr_team";
    }

    public String getTeamId() {
        return getGroupId();
    }

    /** The object the team entity belongs to: a binder or a user. */
    public String getOwnerId() {
        return getObjectId();
    }
}
