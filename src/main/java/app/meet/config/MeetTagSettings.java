/*
 * Produces TagValues, a set of tri-state ints that MeetFeatureConfig combines with its other
 * inputs. loadSettings chooses the source: outside a meet it builds a fresh object from the
 * session controller's MeetSessionState. Inside a meet it refreshes one cached object from the
 * strings MeetManager.getPageName returns per key. That cached object is returned every time, so a
 * reference kept from an earlier call changes on the next in-meet load. reset drops the singleton
 * so the next getInstance starts without a cache.
 */
package app.meet.config;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;

import app.core.KeyValueCache;

import app.meet.impl.MeetUiCallbacks;

import app.meet.state.MeetSessionState;

public class MeetTagSettings {
    private static MeetTagSettings instance;
    // 0: allowed, 1: not allowed, 2: not set
    public static class TagValues {
        /**
         * Every tag starts at 2, not set, so a tag that no source fills leaves the decision to the
         * caller's other inputs.
         */
        public int audioTag = 2;
        public int videoTag = 2;
        public int sharingTag = 2;
        public int shareFileTag = 2;
        public int inviteTag = 2;
        public int attendeeInviteTag = 2;
        public int attendeeAnnotateTag = 2;
        public int participantTag = 2;
        public int autoJoinAudioTag = 2;
        public int attendeeMuteOnEntryTag = 2;
        public int attendeeUnmuteTag = 2;
        public int attendeeVideoTag = 2;
        public int hostUnmuteAllTag = 2;
        public int presenterUnmuteAllTag = 2;
    }

    public static MeetTagSettings getInstance() {
        if (instance == null) {
            instance = new MeetTagSettings();
        }

        return instance;
    }

    /**
     * Used only while a meet is in progress; created once, then overwritten field by field on each
     * load.
     */
    private TagValues cachedSettings;

    /**
     * Returns a new object on each call, and with no controller or no dialog every tag stays 2.
     * Otherwise eight tags become 0 or 1 from the dialog's booleans. sharingTag, shareFileTag,
     * attendeeInviteTag, attendeeAnnotateTag, participantTag and attendeeVideoTag stay 2.
     */
    public TagValues buildSettingsFromSession() {
        TagValues ret = new TagValues();
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks) KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (callbackHolder == null || callbackHolder.getDialog() == null) {
            return ret;
        }
        MeetSessionState sessionDialog = callbackHolder.getDialog();
        // Audio counts as allowed when either telephony or VoIP is enabled.
        ret.audioTag = (sessionDialog.isTelephonyEnabled() || sessionDialog.isVoipEnabled()) ? 0 : 1;
        ret.videoTag = sessionDialog.isMeetSessionAllowed() ? 0 : 1;
        ret.inviteTag = sessionDialog.isMeetParticipantAllowed()? 0 : 1;
        ret.autoJoinAudioTag = sessionDialog.isMeetVideoAllowed()?0 : 1;
        ret.attendeeUnmuteTag = sessionDialog.isMeetRingCallAllowed()?0 : 1;
        ret.attendeeMuteOnEntryTag = sessionDialog.isMeetRecordingAllowed()?0 : 1;
        ret.hostUnmuteAllTag = sessionDialog.isMeetFileSaveAllowed() ? 0: 1;
        ret.presenterUnmuteAllTag = sessionDialog.canUnmuteAll() ? 0: 1;

        return ret;
    }

    /**
     * Example: a stored "0" gives 0, a stored "1" or any other text gives 1, and a missing or
     * empty value gives 2.
     */
    public int getTagState(String key) {
        return compareTagValue(key, "0");
    }

    /***
     * Compares the tag value stored for the key with the given value.
     * @return:  0 if equal, 1 if different, 2 if the tag is not set
     */
    public int compareTagValue(String key, String compareValue){
        // Looked up with a null default, and both null and empty count as not set.
        String value = MeetManager.getInstance().getPageName(key, null);
        if (TextUtils.isEmpty(value)) {
            return 2;
        } else if (compareValue.equals(value)) {
            return 0;
        } else {
            return 1;
        }
    }

    public TagValues loadSettings() {
        //outside a meet, use the values of the session controller
        if (!MeetManager.getInstance().isMeetInProgress()) {
            return buildSettingsFromSession();
        }

        // Keys checked with compareTagValue against "1" treat a stored "1" as allowed, while
        // getTagState keys treat "0" as allowed. Example: MEET_AUTO_JOIN_AUDIO set to "1" makes
        // autoJoinAudioTag 0, but MEET_WITHOUT_VIDEO set to "1" makes videoTag 1.
        if (cachedSettings == null) {
            cachedSettings = new TagValues();
        }

        //audio properties
        cachedSettings.audioTag = getTagState("MEET_WITHOUT_AUDIO");
        //video properties
        cachedSettings.videoTag = getTagState("MEET_WITHOUT_VIDEO");
        //screen share properties
        cachedSettings.sharingTag = getTagState("MEET_WITHOUT_SHARING");
        //file share properties
        cachedSettings.shareFileTag = getTagState("MEET_WITHOUT_SHARE_FILE");
        //invitation properties
        cachedSettings.inviteTag = getTagState("MEET_WITHOUT_INVITE");
        //the annotation of the attendees
        cachedSettings.attendeeAnnotateTag = getTagState("MEET_ATTENDEE_WITHOUT_ANNOTATE");
        //the invitation by the attendees
        cachedSettings.attendeeInviteTag = getTagState("MEET_ATTENDEE_WITHOUT_INVITE");
        //participant properties
        cachedSettings.participantTag = compareTagValue("MEET_WITHOUT_PARTICIPANT", "1");

        //auto join audio
        cachedSettings.autoJoinAudioTag = compareTagValue("MEET_AUTO_JOIN_AUDIO", "1");

        //audio unmute properties
        cachedSettings.attendeeUnmuteTag = getTagState("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE");

        //muted on entering properties.
        cachedSettings.attendeeMuteOnEntryTag = compareTagValue("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");

        //video properties
        cachedSettings.attendeeVideoTag = getTagState("MEET_ATTENDEE_WITHOUT_VIDEO");

        //unmute all by the host
        cachedSettings.hostUnmuteAllTag = compareTagValue("MEET_HOST_ENABLE_UNMUTE_ALL", "1");

        //unmute all by the presenter
        cachedSettings.presenterUnmuteAllTag = compareTagValue("MEET_PRESENTER_ENABLE_UNMUTE_ALL", "1");

        return cachedSettings;
    }

    /**
     * Clears only the static reference; an instance a caller still holds, and the TagValues it
     * returned, stay usable.
     */
    public void reset() {
        instance = null;
    }
}
