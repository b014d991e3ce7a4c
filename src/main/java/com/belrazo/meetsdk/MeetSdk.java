package com.belrazo.meetsdk;

import android.app.Application;

import app.meet.SessionManager;

/**
 * Entry point for the SDK; initialize must be called once before other use.
 */
public abstract class MeetSdk {

    /**
     * Whether the SDK has been initialized.
     */
    private static boolean initialized;

    /**
     * MeetSdk listener.
     */
    public interface MeetSdkListener {

        /**
         * Reports a user status is changed.
         *
         * @param sender sender.
         * @param status user status.
         */
        public void onParticipantStatusChanged(MeetSdk sender, ParticipantState status);

        /**
         * Reports a user joined.
         *
         * @param sender sender.
         * @param status user status.
         */
        public void onParticipantJoined(MeetSdk sender, ParticipantState status);

        /**
         * Reports live meet recording state.
         * @param sender sender.
         * @param state recording state.
         */
        public void onRecordingStateChanged(MeetSdk sender, RecordingState state);

        /**
         * Reports a user left.
         *
         * @param sender sender.
         * @param status user status.
         */
        public void onParticipantLeft(MeetSdk sender, ParticipantState status);

        /**
         * Reports connection state is changed.
         *
         * @param isConnected connected/disconnected.
         */
        public void onConnectionChanged(boolean isConnected);

        /**
         * Called when a meet is closed.
         *
         * @param sender sender.
         */
        public void onSessionEnded(MeetSdk sender);

        /**
         * Called when a meet is ready.
         *
         * @param sender sender.
         */
        default void onSessionReady(MeetSdk sender) {
        }

        /**
         * Called when connection to meet service is re-established.
         *
         * @param sender sender.
         */
        public void onSessionReconnected(MeetSdk sender);

        /**
         * Called when meet encounters problems.
         *
         * @param sender sender.
         */
        default void onSessionError(MeetSdk sender) {
        }

        /** Connection to the meet service was lost and is being re-established. */
        default void onSessionStartReconnecting(MeetSdk sender) {
        }

        /** Re-establishing the connection gave up. */
        default void onSessionReconnectTimeout(MeetSdk sender) {
        }

        /**
         * Called when feature is started.
         *
         * @param sender  sender.
         * @param feature feature type.
         */
        public void onFeatureStarted(MeetSdk sender, MeetFeature feature);

        /**
         * Called when feature is stopped.
         *
         * @param sender  sender.
         * @param feature feature type.
         */
        public void onFeatureStopped(MeetSdk sender, MeetFeature feature);
    }

    /**
     * Meet recording state.
     */
    public enum RecordingState {
        None,
        Started,
        Paused
    }

    /**
     * Meet feature type.
     */
    public enum MeetFeature {
        Chat,
        Audio,
        Video,
        ScreenShare,
        TalvaVia,
        CoBrowse
    }

    /**
     * Ghost sessions class.
     */
    public static class GhostSession {

        /**
         * Host or attendee.
         */
        public boolean isHost;

        /**
         * Session enqueue time.
         */
        public long enqueueTime;

        /**
         * Session ID.
         */
        public String sessionId;

        public GhostSession(boolean isHost, long enqueueTime, String sessionId) {
            this.isHost = isHost;
            this.enqueueTime = enqueueTime;
            this.sessionId = sessionId;
        }

        /**
         * Equality compares isHost and sessionId only, so two sessions that differ only in
         * enqueueTime are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            GhostSession that = (GhostSession) obj;

            if (isHost != that.isHost) return false;

            // Null-safe string comparison: two null sessionIds count as equal.
            return !(sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null);
        }

        @Override
        public int hashCode() {
            // Standard 31-based hash over the fields equals compares; enqueueTime is left out, as
            // equals ignores it, so equal objects hash alike.
            int result = (isHost ? 1 : 0);
            result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "GhostSession{" +
                    "mIsHost=" + isHost +
                    ", mEnqueueTime=" + enqueueTime +
                    ", mSessionId='" + sessionId + '\'' +
                    '}';
        }
    }

    /**
     * Initialize the SDK.
     *
     * @throws java.lang.Exception Any exception thrown during initialization.
     */
    public static void initialize(Application application) throws Exception {
        // Checks that the caller is on the main thread before any initialization work starts.
        SessionManager.checkMainThread();
        SessionManager.getInstance().initialize(application);
        // Set last, so a failed initialize leaves the SDK marked uninitialized.
        initialized = true;
    }
}
