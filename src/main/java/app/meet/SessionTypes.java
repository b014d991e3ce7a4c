/*
 * Declares the shared types of the meet session layer: an interface whose implementers supply a
 * session interactor, a state enum with numeric codes, callback interfaces for results, session
 * end and component progress, and the join configuration classes. SessionConfig extends BaseConfig
 * with participant and media options, and its toString builds a log line from the config.
 */
package app.meet;

import com.belrazo.meetsdk.MeetSdk;

import app.meet3.LiveSessionInteractor;
import app.model.UserBinder;

public interface SessionTypes {
    LiveSessionInteractor getSessionInteractor();

    /**
     * Codes are spaced by ten (STOPPED 0, STARTED 10, PAUSED 20, RESUMED 30), and fromValue
     * matches these exact numbers.
     */
    enum SessionState {
        STOPPED(0),
        STARTED(10),
        PAUSED(20),
        RESUMED(30);

        final int value;
        SessionState(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * Scans every constant in turn; an unmatched code such as 15 falls back to STOPPED instead
         * of failing, so a caller can't tell an unknown value from a real stop.
         */
        public static SessionState fromValue(int value) {
            for (SessionState s : values()) {
                if (s.getValue() == value) return s;
            }
            return STOPPED;
        }
    }
    interface ResultCallback {
        void onSuccess();
        void onFailure();
    }
    /**
     * SessionManager installs one of these on each new session; both callbacks end in its app
     * cleanup.
     */
    interface LifeCycleListener {
        void onSessionEnded();
        /**
         * Reports that ending the session failed; SessionManager queues the given ghost session,
         * if not already queued, for a later END_MEET or LEAVE_MEET request.
         */
        void onSessionEndFailed(final MeetSdk.GhostSession session, final int errorCode, final String description);
    }

    interface ComponentListener {
        void onSessionStarted(final MeetSdk session);
        void onProgress(final MeetSdk session, final long timeInSeconds);
        void onSessionStopped(final MeetSdk session);
    }

    class BaseConfig {
        public String topic;
        public String sessionId;
        public String token;
        public boolean autoRecordEnabled;
    }
    class SessionConfig extends BaseConfig
    {
        // Participant info
        public String username;
        public String email;
        public String originalBinderId;
        public String meetBinderId;
        public boolean isUCCall;
        public boolean isAudioCall;
        public UserBinder personalRoom;
        public boolean allVideoOn;
        public boolean hostVideoOn;
        public boolean participantVideoOn;
        public boolean isVideoDisabled;
        public boolean hostMuteParticipantOn;
        public boolean hideRecordingCtrl;
        public boolean isRestart;
        public boolean persist;
        public boolean useCache;

        @Override
        public String toString() {
            // Leaves out token, persist and useCache, so log output never shows the token.
            return "MxSessionConfig{" +
                    "topic='" + topic + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", autoRecordEnabled=" + autoRecordEnabled +
                    ", username='" + username + '\'' +
                    ", email='" + email + '\'' +
                    ", originalBinderId='" + originalBinderId + '\'' +
                    ", meetBinderId='" + meetBinderId + '\'' +
                    ", isUCCall=" + isUCCall +
                    ", isAudioCall=" + isAudioCall +
                    ", personalRoom=" + personalRoom +
                    ", isVideoDisabled=" + isVideoDisabled +
                    ", allVideoOn=" + allVideoOn +
                    ", hostVideoOn=" + hostVideoOn +
                    ", participantVideoOn=" + participantVideoOn +
                    ", hostMuteParticipantOn=" + hostMuteParticipantOn +
                    ", hideRecordingCtrl=" + hideRecordingCtrl +
                    ", isRestart=" + isRestart +
                    '}';
        }
    }
}
