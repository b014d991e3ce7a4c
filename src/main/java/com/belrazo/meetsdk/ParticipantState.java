package com.belrazo.meetsdk;

/**
 * Read-only snapshot of one user's role, name and media state.
 */
public interface ParticipantState {

    /**
     * Join status types
     */
    enum JoinStatus {
        /**
         * The two "in" values also encode whether the camera is on, so being in the meeting and
         * camera state share one field.
         */
        NotIn,      /// user is not in the meeting
        InCameraOn,  /// user is in the meeting with camera on
        InCameraOff  /// user is in the meeting with camera off
    }

    /**
     * Video status type
     */
    enum VideoStatus{
        None,   /// user has no video
        Mute,   /// user's video is muted
        Unmute,  /// user's video is unmuted
    }

    /**
     * Audio status type
     */
    enum AudioStatus{
        None,   /// user has no audio
        Mute,   /// user's audio is muted
        Unmute,  /// user's audio is unmuted
    }

    /** The roster id the session keys this participant by. */
    String getParticipantId();

    /**
     * @return true if is the host
     */
    boolean isHost();

    /**
     * @return the user's display name
     */
    String getDisplayName();

    /**
     * Get user's join status
     *
     * @return join status
     */
    JoinStatus getJoinStatus();

    /**
     * Get user's video status
     * @return video status
     */
    VideoStatus getVideoStatus();

    /**
     * Get user's audio status
     * @return audio status
     */
    AudioStatus getAudioStatus();

    default String getRosterId() {
        return getParticipantId();
    }

}
