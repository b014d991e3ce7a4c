/*
 * Holds the local on/off switches for meet features in one Switches object, owned by a lazily
 * created MeetSettings singleton. getSettings hands out that live object, not a copy, so a field
 * written by any caller is what every later reader sees, including the gates in MeetFeatureConfig.
 * Nothing here stores the values anywhere or checks them.
 */
package app.meet.config;

public class MeetSettings {

    private static MeetSettings instance;

    /**
     * Created with the instance and never replaced here, so references obtained from getSettings
     * stay current.
     */
    private Switches settings = new Switches();

    /**
     * Plain public mutable fields. Most default to true, while the schedule, auto-join,
     * auto-start, entry-mute and unmute-all switches, the fields named Disabled and hideMeetID
     * default to false.
     */
    public static class Switches {
        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;
        public boolean meetRecordingEnabled = true;
        public boolean scheduleMeetEnabled = false;
        public boolean autoJoinVOIP = false;
        public boolean autoStartVideo = false;
        public boolean autoJoinVideoDisabled = false;
        public boolean inviteParticipants = true;
        public boolean inviteForAttendee = true;
        public boolean inviteViaSMS = true;
        public boolean inviteViaEmail = true;
        public boolean meetLinkEnabled = true;
        public boolean enableAnnotateOfParticipants = true;

        /**
         * Deprecated, yet still public, still defaulting to true and still printed by toString.
         */
        @Deprecated
        public boolean hasParticipantsList = true;

        public boolean attendeeJoinMeetMuted = false;
        public boolean hasUnmuteForAttendee = true;
        public boolean hasVideoForAttendee = true;
        public boolean unMuteAttendeeForHostEnabled = false;
        public boolean unMuteAttendeeForPresenter = false;
        public boolean supportMeetFloatMode = true;

        public boolean clipMeetScreenEnabled = true;

        public boolean saveMeetFileEnabled = true;

        /**
         * Fields named Disabled work inverted: true turns the feature off.
         */
        public boolean chatDisabled = false;
        public boolean participantPanelDisabled = false;

        public boolean ringCallEnabled = true;

        public boolean hideMeetID = false;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(Switches.class.getSimpleName());
            sb.append("[");
            sb.append("telephonyEnabled=").append(telephonyEnabled).append(",");
            sb.append("voiceIPEnabled=").append(voiceIPEnabled).append(",");
            sb.append("videoEnabled=").append(videoEnabled).append(",");
            sb.append("shareScreenEnabled=").append(shareScreenEnabled).append(",");
            sb.append("shareDocumentEnabled=").append(shareDocumentEnabled).append(",");
            sb.append("meetRecordingEnabled=").append(meetRecordingEnabled).append(",");
            sb.append("scheduleMeetEnabled=").append(scheduleMeetEnabled).append(",");
            sb.append("autoJoinVOIP=").append(autoJoinVOIP).append(",");
            sb.append("autoStartVideo=").append(autoStartVideo).append(",");
            sb.append("inviteParticipants=").append(inviteParticipants).append(",");
            sb.append("inviteForAttendee=").append(inviteForAttendee).append(",");
            sb.append("inviteViaSMS=").append(inviteViaSMS).append(",");
            sb.append("inviteViaEmail=").append(inviteViaEmail).append(",");
            sb.append("meetLinkEnabled=").append(meetLinkEnabled).append(",");
            sb.append("enableAnnotateOfPartcipants=").append(enableAnnotateOfParticipants).append(",");
            sb.append("hasParticipantsList=").append(hasParticipantsList).append(",");
            sb.append("attendeeJoinMeetMuted=").append(attendeeJoinMeetMuted).append(",");
            sb.append("hasUnmuteForAttendee=").append(hasUnmuteForAttendee).append(",");
            sb.append("hasVideoForAttendee=").append(hasVideoForAttendee).append(",");
            sb.append("unMuteAttendeeForHostEnabled=").append(unMuteAttendeeForHostEnabled).append(",");
            sb.append("unMuteAttendeeForPresenter=").append(unMuteAttendeeForPresenter).append(",");
            sb.append("supportMeetFloatMode=").append(supportMeetFloatMode).append(",");

            sb.append("clipMeetScreenEnabled=").append(clipMeetScreenEnabled).append(",");
            sb.append("saveMeetFileEnabled=").append(saveMeetFileEnabled).append(",");

            sb.append("chatDisabled=").append(chatDisabled).append(",");
            sb.append("participantPanelDisabled=").append(participantPanelDisabled).append(",");
            sb.append("ringCallEnabled=").append(ringCallEnabled).append(",");
            sb.append("hideMeetID=").append(hideMeetID).append(",");

            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Creates the single instance on first call. No reset exists here, so the same Switches object
     * serves every later caller.
     */
    public static MeetSettings getInstance() {
        if (instance == null) {
            instance = new MeetSettings();
        }

        return instance;
    }

    /**
     * Returns the live Switches object; writes through it take effect immediately for all readers.
     */
    public Switches getSettings() {
        return settings;
    }
}
