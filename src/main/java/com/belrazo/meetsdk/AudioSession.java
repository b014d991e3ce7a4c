package com.belrazo.meetsdk;

import java.util.List;

/**
 * Audio conference session: connect (unmute), disconnect, mute, with listener events for
 * speakers and network quality.
 */
public interface AudioSession {

    /**
     * Network quality
     */
    public enum NetworkQuality {
        /**
         * The int codes run from 0 (Good) to 3 (Bad), so a higher value means worse quality.
         */
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private int value;

        NetworkQuality(int value) {
            this.value = value;
        }

        // Falls back to Good for unknown values.
        public static NetworkQuality fromValue(int intValue){
            for (NetworkQuality quality : values()){
                if (quality.getValue() == intValue){
                    return quality;
                }
            }
            return Good;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Represent user and quality
     */
    public class ParticipantQuality {
        public ParticipantState participant;
        public NetworkQuality quality;
    }

    /**
     * Audio session listener.
     */
    public interface AudioSessionListener {

        /**
         * Called when audio session is started.
         *
         * @param session audio session
         */
        public void onConnected(AudioSession session);

        /**
         * Called when audio session is stopped
         *
         * @param session audio session
         */
        public void onDisconnected(AudioSession session);

        /**
         * Called when an audio error occurred.
         *
         * @param session the audio session
         * @param error   error.
         */
        public void onAudioError(AudioSession session, ListItem error);

        /**
         * Return active speaker list
         *
         * @param session          audio session
         * @param activeSpeakerSet the active speaker list
         */
        public void onSpeakersChanged(AudioSession session, List<ParticipantState> activeSpeakerSet);

        /**
         * Return user quality list
         *
         * @param session        audio session
         * @param qualityMapping user and quality mapping
         */
        public void onQualitiesUpdated(AudioSession session, List<ParticipantQuality> qualityMapping);
    }

    /**
     * Mute microphone.
     *
     * @param isMuted yes or no.
     */
    public void setMuted(boolean isMuted);

    /**
     * Connects audio session.
     *
     * @param callback callback.
     */
    void connect(Callback<Void> callback);

    /**
     * Disconnects audio session.
     *
     * @param callback callback.
     */
    public void disconnect(final Callback<Void> callback);

    /**
     * Mutes the own microphone in the audio conference.
     *
     * @param callback callback.
     */
    public void muteSelf(final Callback<Void> callback);
}
