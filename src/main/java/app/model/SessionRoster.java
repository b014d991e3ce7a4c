/*
 * Models one participant in a meeting roster, built on UserProfile and answering the
 * ParticipantState queries from stored properties. Video status comes from a locally set audio
 * component status when one exists, otherwise from the is_voip_muted property. Join status comes
 * from the video-session and broadcast flags. The update_types property is decoded as a bit mask
 * in which the lowest of four checked bits wins. Selection, index and host override are local
 * state held only in fields, not in properties.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import app.sdk.BinderSdkApi;
import app.util2.StringUtil;
import app.util6.NameUtils;
import session.RosterStatus;
import util.StringUtils;

public class SessionRoster extends UserProfile implements ParticipantState {

    /**
     * Null until setAudioComponentStatus is called. While it is non-null it takes precedence over
     * the property-based answers in getVideoStatus and isInVoipChannel.
     */
    private VideoStatus audioComponentStatus = null;
    private boolean hostOverride;
    private Group team;
    private boolean selected;
    private int index = 0;

    public enum UpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag,
    }

    /**
     * Maps the integer invite_response property to a state. fromValue scans the four constants and
     * falls back to WAIT_FOR_RESPONSE for any unknown value, such as 7.
     */
    public enum InviteResponse {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int value;

        InviteResponse(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }

        public static InviteResponse fromValue(int v) {
            for (InviteResponse response : InviteResponse.values()) {
                if (response.getValue() == v)
                    return response;
            }
            return WAIT_FOR_RESPONSE;
        }
    }

    public SessionRoster(BinderSdkApi apiClient, String id, String objectId) {
        super(id, objectId);
    }

    @Override
    public String getParticipantId() {
        return getId();
    }

    /**
     * Tests bits in the fixed order 0x01, 0x02, 0x04, 0x08 and returns the first one set, so only
     * one type is reported even when several bits are set. For example, 6 (0x02|0x04) gives
     * Telephony, and 16, which has none of these bits, gives None.
     */
    public UpdateType getUpdateType() {
        int type = getInt("update_types");
        if (type == 0) {
            return UpdateType.None;
        }
        if ((type & 0x01) == 1) {
            return UpdateType.Voip;
        } else if ((type & 0x02) == 2) {
            return UpdateType.Telephony;
        } else if ((type & 0x04) == 4) {
            return UpdateType.Video;
        } else if ((type & 0x08) == 8) {
            return UpdateType.Tag;
        }
        return UpdateType.None;
    }

    public boolean isInVoip() {
        UpdateType updateType = getUpdateType();
        return (updateType == UpdateType.Voip || updateType == UpdateType.Telephony);
    }

    /**
     * Covers three cases. With a local audio component status, a non-host in a telephony session
     * is reported as out, and otherwise any status other than None counts as in. Without a local
     * status, a non-host relies on is_in_voip_session, and the host always gets false.
     */
    public boolean isInVoipChannel() {
        if (audioComponentStatus != null) {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isHost());
            if (!isHost() && isInTelephonySession()) return false;
            return (audioComponentStatus != VideoStatus.None);
        } else if (!isHost()) {
            boolean inVoipSession = getBoolean("is_in_voip_session");
            Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + inVoipSession);
            return inVoipSession;
        } else {
            Log.i("SessionRoster", "isInVoipChannel: false");
            return false;
        }
    }

    /**
     * Returns null unless all three arguments are non-null; otherwise it asks the SDK for the id
     * value stored under that identity type and value.
     */
    public static String findIdByIdentity(BinderSdkApi sdkApi, String identityType, String identityValue) {
        String id = null;
        if (sdkApi != null && identityType != null && identityValue != null) {
            id = sdkApi.getStringValue(identityType, identityValue, "id");
        }
        return id;
    }

    /**
     * Checks in order: the local audio component status, then None for the host, then
     * is_voip_muted mapped to Mute or Unmute. isAudioMuted is built on this result.
     */
    @Override
    public VideoStatus getVideoStatus() {
        if (this.audioComponentStatus != null) {
            return this.audioComponentStatus;
        }
        if (this.isHost()) {
            return VideoStatus.None;
        }
        boolean isVoipMuted = this.getBoolean("is_voip_muted");
        return isVoipMuted ? VideoStatus.Mute : VideoStatus.Unmute;
    }

    /**
     * Reports None outside a telephony session, so is_telephone_muted matters only when
     * is_in_telephony_session is true.
     */
    @Override
    public AudioStatus getAudioStatus() {
        if (!isInTelephonySession()) {
            return AudioStatus.None;
        } else if (isTelephoneMuted()) {
            return AudioStatus.Mute;
        } else {
            return AudioStatus.Unmute;
        }
    }

    /**
     * Returns NotIn unless is_in_video_session is set; inside a session, is_broadcast picks camera
     * on or off. Because isJoined relies on this, a participant who is only in telephony counts as
     * not joined.
     */
    @Override
    public JoinStatus getJoinStatus() {
        JoinStatus joinStatus = JoinStatus.NotIn;
        if (isInVideoSession()) {
            joinStatus = isBroadcasting() ? JoinStatus.InCameraOn : JoinStatus.InCameraOff;
        }
        return joinStatus;
    }

    public void setAudioComponentStatus(VideoStatus videoStatus) {
        audioComponentStatus = videoStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
    }

    /**
     * Two rosters of the same class are equal when their getDisplayName values match, with
     * StringUtils.equals deciding how nulls compare. Every other property is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionRoster that = (SessionRoster) o;

        if (!StringUtils.equals(that.getDisplayName(), this.getDisplayName())) return false;
        return true;
    }

    /**
     * Calls isInVoipChannel, so building this string also writes log lines.
     */
    @Override
    public String toString() {
        String string = "[RosterId=" + getDisplayName() + ", identityId=" + getUniqueId2()
                + ", email=" + getEmail() + ", isPresenter=" + isPresenter() + ", isHost=" + isHost2()
                + ", inviteState=" + getInviteResponse() + ", orgId=" + getUserGroupId() + ", ssrc=" + getSsrc()
                + ",isInVoip=" + isInVoipChannel() + ", audioStatus=" + getVideoStatus() + "]";
        return string;
    }

    @Override
    public boolean isAnonymous() {
        return getBoolean("isonline");
    }

    public String getUniqueId2() {
        return getString("unique_id");
    }

    @Override
    public String getFirstName() {
        return getString("first_name");
    }

    @Override
    public String getLastName() {
        return getString("last_name");
    }

    /**
     * Passes the name property as the last argument only when entityId is non-empty; otherwise an
     * empty string is passed along with the first name, last name, email and phone.
     */
    @Override
    public String getFullName() {
        String displayName = NameUtils.formatDisplayName(getFirstName(), getLastName(),
                getEmail(), getPhoneNumber(), TextUtils.isEmpty(this.entityId) ? "" : getName());
        return displayName;
    }

    /**
     * Uses the email property first and falls back to display_email only when email is empty.
     * getDisplayPhoneNumber follows the same pattern with phone_number and display_phone_number.
     */
    @Override
    public String getDisplayEmail() {
        String email = getEmail();
        if (!StringUtil.isEmpty(email)) {
            return email;
        }
        return super.getString("display_email");
    }

    @Override
    public String getPhoneNumber() {
        return getString("phone_number");
    }

    @Override
    public String getDisplayPhoneNumber() {
        String phone = getPhoneNumber();
        if (!StringUtil.isEmpty(phone)) {
            return phone;
        }
        return super.getString("display_phone_number");
    }

    @Override
    public String getUserGroupId() {
        return getString("org_id");
    }

    public SessionRoster.InviteResponse getInviteResponse() {
        int response = getInt("invite_response");
        return SessionRoster.InviteResponse.fromValue(response);
    }

    public boolean isBroadcasting() {
        return getBoolean("is_broadcast");
    }

    public boolean isHost2() {
        return getBoolean("is_host");
    }

    public boolean isInTelephonySession() {
        return getBoolean("is_in_telephony_session");
    }

    public boolean isInVideoSession() {
        return getBoolean("is_in_video_session");
    }

    /**
     * Keeps the cached Group while its id matches the team property, rebuilds it when the id
     * changes and clears it when the id is empty. The Group's objectId comes from
     * store.getUserId() rather than this roster's objectId.
     */
    public Group getTeam() {
        String teamId = super.getString("team");
        if (StringUtil.isEmpty(teamId))
            team = null;
        else {
            if (null == team || !teamId.equals(team.getId())) {
                team = new Group();
                team.setId(teamId);
                team.setObjectId(store.getUserId());
            }
        }
        return team;
    }

    public boolean isTelephoneMuted() {
        return getBoolean("is_telephone_muted");
    }

    public boolean isPureTelephonyRoster() {
        return getBoolean("is_pure_telephony_roster");
    }

    public boolean isTeam() {
        return getBoolean("is_team");
    }

    /**
     * The host override, index and selection values live only in fields and start as false or 0
     * for each new instance.
     */
    public boolean isHostOverride() {
        return hostOverride;
    }

    public void setHostOverride(boolean hostOverride) {
        this.hostOverride = hostOverride;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String getDisplayName() {
        return getString("id");
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    public boolean isPresenter() {
        return getBoolean("is_presenter");
    }

    public boolean isOnlineStatus() {
        return getBoolean("isonline");
    }

    public long getSsrc() {
        return getLong("ssrc");
    }

    public long getParticipantNumber() {
        return super.getLong("participant_number");
    }

    @Override
    public boolean isHost() {
        return getBoolean("is_myself");
    }

    /**
     * Converts the waiting_user_status integer through RosterStatus.fromValue.
     */
    public RosterStatus getWaitingUserStatus() {
        return RosterStatus.fromValue(super.getInt("waiting_user_status"));
    }

    public boolean isAudioMuted() {
        return getVideoStatus() == VideoStatus.Mute;
    }

    /**
     * True when getUserId returns null or an empty string.
     */
    public boolean isNameEmpty() {
        return TextUtils.isEmpty(getUserId());
    }

    public boolean isJoined() {
        return getJoinStatus() != JoinStatus.NotIn;
    }

    public boolean isGuest() {
        return getBoolean("is_guest");
    }

    public int getRole() {
        return getInt("role");
    }

    public String getAvatarId() {
        return getString("avatar_id");
    }
}
