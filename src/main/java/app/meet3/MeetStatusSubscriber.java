/*
 * Contract for following one meeting's status: attach a meeting and a listener, subscribe, then
 * unsubscribe or release.
 */
package app.meet3;

public interface MeetStatusSubscriber {
    void attach(String meetId, MeetStatusListener listener);

    void subscribe();

    void unsubscribe();

    void release();

    interface MeetStatusListener {
        void onUserJoined();
        void onUserNotJoined(int status, long joinTime);

        void onMeetEnded();
        @Deprecated
        void onMeetDeclined();
        void onRsvpStatusUpdated(int status);
    }
}
