/*
 * Relays the notifications of one binder's session subscription to up to seven optional listeners,
 * one per kind of event. The constructor only stores the SDK handle and binder id. subscribeEvents
 * registers a progress listener under a fresh request id, and every response reaching it goes
 * through onSubscribed. onSubscribed either records a reported board state or walks an event list
 * and calls the matching listener for each event name. Shared state is the last board state and
 * the active request id. cleanup calls unsubscribeEvents only while that id is set, then drops
 * every listener and the state, so it should follow subscribeEvents when the session is left.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;

/**
 * Subscribes to the session notifications of a binder.
 */
public class MeetSessionSubscriber {
    private static String TAG = "b3";
    /**
     * Used as the object id of both the subscribe and the unsubscribe request, so one instance
     * serves exactly one binder.
     */
    private String binderId;
    /**
     * Also read by the progress listener in subscribeEvents: a success without data fires
     * onSessionReady only when this is not already MEET_STATE_UPTODATE, because onSubscribed has
     * already reported readiness for that state; cleanup resets it to null.
     */
    private String boardState; // Last reported state, e.g. BOARD_STATE_READY or MEET_STATE_UPTODATE
    /**
     * Set by subscribeEvents and cleared by unsubscribeEvents; a non-null value is what makes
     * cleanup send the unsubscribe, so it doubles as the "subscribed" flag.
     */
    private String subscribeRequestId;

    /**
     * Every listener is optional and starts null; each dispatch in onSubscribed checks its
     * listener first, so an event whose listener is unset is silently dropped rather than queued.
     */
    private ConnectionListener connectionListener;
    private AudioStateListener audioStateListener;
    private RecordingListener recordingListener;
    private DocumentShareListener documentShareListener;
    private MeetingStateListener meetingStateListener;
    private VideoConferenceListener videoConferenceListener;
    private PageSharingListener pageSharingListener;
    private BinderSdkApi sdkApi;

    /**
     * Besides its own events, onConferenceStarted is fired for MEET_TELEPHONY_CONF_READY and also
     * for the audio, video and document share "started" events, after their specific listeners;
     * onSessionEnded is also fired when the subscription itself fails.
     */
    public interface MeetingStateListener {
        /**
         * When a telephony, audio, video or document share conference is ready.
         */
        void onConferenceStarted();

        /**
         * When session ends
         */
        void onSessionEnded();

        /**
         * When the session is ready
         */
        void onSessionReady();

        /**
         * When session expired.
         */
        void onSessionExpired();

        /**
         * When host is changed
         */
        void onHostChanged();

        /**
         * When presenter is changed
         */
        void onPresenterChanged();

        /**
         * @param elapsedTime:
         *            elapsed session time
         */
        void onElapsedTime(long elapsedTime);

        /**
         * When workspace is locked or unlocked
         */
        void onLockStatusChanged();
    }

    /**
     * Fed by exactly three event names: MEET_TIMEOUT, MEET_DISCONNECTED and MEET_RECONNECTED, one
     * callback each.
     */
    public interface ConnectionListener {
        /**
         * For disconnected event
         */
        void onDisconnected();

        /**
         * For reconnected event
         */
        void onReconnected();

        /**
         * For auto timeout event
         */
        void onTimeout();
    }

    /**
     * Receives the integer "status" of a MEET_RECORDING_UPDATE event unchanged; this class gives
     * the values no meaning.
     */
    public interface RecordingListener {
        /**
         * @param mRecorderStatus : recording status
         */
        void onRecordingStatusChanged(int mRecorderStatus);
    }

    /**
     * Fed by the five MEET_AUDIO_* events; an audio start also triggers
     * MeetingStateListener.onConferenceStarted right after onAudioConferenceStarted.
     */
    public interface AudioStateListener {
        /**
         * when audio conference is started
         */
        void onAudioConferenceStarted();

        /**
         * when audio conference is ended
         */
        void onAudioConferenceEnded();

        /**
         * when audio conference is updated
         */
        void onAudioConferenceUpdated();

        /**
         * When mute by host
         */
        void onMutedByHost();

        /**
         * When unmute by host
         */
        void onUnmutedByHost();
    }

    /**
     * Most callbacks come from the "status" field of MEET_DS_STATUS_UPDATED (0, 10, 20 and 25 each
     * map to one method); the three conference methods come from the MEET_DS_CONF_* events.
     */
    public interface DocumentShareListener {
        /**
         * Called for status 0 with the event's page id, and also with a null page id when page
         * sharing stops, so implementations must accept null.
         */
        void onVideoPaused(String page_id);

        /**
         * Called for status 20; no page id is passed even though the event carries one.
         */
        void onVideoResumed();

        /**
         * When document share conference is updated
         */
        void onDocumentShareUpdated();

        /**
         * When document share conference started
         */
        void onDocumentShareStarted();

        /**
         * Called for status 25, also without the page id.
         */
        void onShareInterrupted();

        /**
         * When document share conference ended
         */
        void onDocumentShareEnded();

        /**
         * Called for status 10 with the event's page id.
         */
        void onVideoFinished(String page_id);
    }

    /**
     * The video status callback receives the event's "timestamp" field as its position argument;
     * laser callbacks get the raw "laser_px" and "laser_py" longs unscaled.
     */
    public interface PageSharingListener {
        /**
         * When video / movie playing state change detected
         *
         */
        void onVideoStatusUpdated(String page_id, int status, long positiontMS);

        /**
         * when page share confence was stoped
         */
        void onPageSharingStopped();

        /**
         * Page sharing switched
         */
        void onPageSharingSwitched();

        /**
         * laser point moved
         */
        void onLaserPointMoved(String page_id, long position_x, long position_y);

        /**
         * laser pointer cleared
         */
        void onLaserPointCleared(String page_id);
    }

    /**
     * Only MEET_VIDEO_CONF_STARTED reaches this listener, followed by
     * MeetingStateListener.onConferenceStarted.
     */
    public interface VideoConferenceListener {
        /**
         * When video conference started
         */
        void onVideoConferenceStarted();
    }

    /**
     * No request is sent here; nothing arrives until subscribeEvents is called.
     */
    public MeetSessionSubscriber(BinderSdkApi sdkApi, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.sdkApi = sdkApi;
        this.binderId = binderId;
    }

    /**
     * Takes one response payload. A "state" field wins over an "event" list: if both are present
     * the events are never dispatched. A null payload is logged and ignored, which matters because
     * the error path passes getData() through unchecked.
     */
    private void onSubscribed(JsonData jsonData) {
        Log.d(TAG, "onSubscribed dataResp = " + jsonData + " this=" + this);

        if (jsonData == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }

        if (jsonData.has("state")) {
            // Stored before comparing, so even an unrecognised state replaces the previous one and
            // affects the readiness check in subscribeEvents.
            this.boardState = jsonData.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
            // Of the three known states only MEET_STATE_UPTODATE triggers a callback; the two
            // BOARD_STATE values are recorded and nothing else happens.
            if ("BOARD_STATE_READY".equals(this.boardState)) {

            } else if ("BOARD_STATE_UPTODATE".equals(this.boardState)) {

            } else if ("MEET_STATE_UPTODATE".equals(this.boardState)) {
                if (this.meetingStateListener != null) {
                    this.meetingStateListener.onSessionReady();
                }
            }
        } else if (jsonData.has("event")) {
            // Events are dispatched in list order, so a batch such as [MEET_AUDIO_CONF_STARTED,
            // MEET_AUDIO_CONF_ENDED] reaches the listener as start then end.
            List<JsonData> events = jsonData.getObjectList("event");
            for (JsonData event : events) {
                String eventName = event.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName + " this=" + this);

                // Names not listed below fall through without a default branch and are ignored.
                switch (eventName) {
                    case "MEET_TELEPHONY_CONF_READY":
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onConferenceStarted();
                        }
                        break;

                    case "MEET_ENDED":
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onSessionEnded();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onSessionExpired();
                        }
                        break;
                    case "MEET_TIMEOUT":
                        if (this.connectionListener != null) {
                            this.connectionListener.onTimeout();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (this.connectionListener != null) {
                            this.connectionListener.onDisconnected();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (this.connectionListener != null) {
                            this.connectionListener.onReconnected();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onHostChanged();
                        }
                        break;
                    case "MEET_PRESENTER_CHANGED":
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onPresenterChanged();
                        }
                        break;
                    case "MEET_ELAPSED_TIME":
                        // Read as an int and widened to the long the listener takes.
                        int invitedTime = event.getInt("elapsed_time");
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onElapsedTime(invitedTime);
                        }
                        break;
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onLockStatusChanged();
                        }
                        break;

                    // Two listeners are notified in a fixed order: the audio-specific one first,
                    // then the general conference start.
                    case "MEET_AUDIO_CONF_STARTED":
                        if (this.audioStateListener != null) {
                            this.audioStateListener.onAudioConferenceStarted();
                        }
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (this.audioStateListener != null) {
                            this.audioStateListener.onAudioConferenceUpdated();
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (this.audioStateListener != null) {
                            this.audioStateListener.onMutedByHost();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (this.audioStateListener != null) {
                            this.audioStateListener.onUnmutedByHost();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (this.audioStateListener != null) {
                            this.audioStateListener.onAudioConferenceEnded();
                        }
                        break;

                    case "MEET_RECORDING_UPDATE":
                        int status = event.getInt("status");
                        if (this.recordingListener != null) {
                            this.recordingListener.onRecordingStatusChanged(status);
                        }
                        break;

                    case "MEET_VIDEO_CONF_STARTED":
                        if (this.videoConferenceListener != null) {
                            this.videoConferenceListener.onVideoConferenceStarted();
                        }
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onConferenceStarted();
                        }
                        break;

                    case "MEET_DS_STATUS_UPDATED":
                        if (this.documentShareListener != null) {
                            // Status and page id are read only when a listener is set. The long
                            // status is narrowed to int; values other than 0, 10, 20 and 25 do
                            // nothing.
                            int status_video = (int) event.getLong("status");
                            String page_id = event.getString("page_id");
                            switch (status_video) {
                                case 0:
                                    this.documentShareListener.onVideoPaused(page_id);
                                    break;
                                case 10:
                                    this.documentShareListener.onVideoFinished(page_id);
                                    break;
                                case 20:
                                    this.documentShareListener.onVideoResumed();
                                    break;
                                case 25:
                                    this.documentShareListener.onShareInterrupted();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Unlike the document share status, this status is read with getInt and passed
                    // through without mapping, together with the page id and the timestamp.
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (this.pageSharingListener != null) {
                            String page_id = event.getString("page_id");
                            int status_video = event.getInt("status");
                            long ts = event.getLong("timestamp");
                            this.pageSharingListener.onVideoStatusUpdated(page_id, status_video, ts);
                        }
                        break;
                    case "MEET_LASER_POINT_MOVED":
                        if (this.pageSharingListener != null) {
                            String page_id = event.getString("page_id");
                            long position_x = event.getLong("laser_px");
                            long position_y = event.getLong("laser_py");
                            this.pageSharingListener.onLaserPointMoved(page_id, position_x, position_y);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED":
                        if (this.pageSharingListener != null) {
                            String page_id = event.getString("page_id");
                            this.pageSharingListener.onLaserPointCleared(page_id);
                        }
                        break;
                    // Notifies both listeners: page sharing gets onPageSharingStopped, and
                    // document share gets onVideoPaused with a null page id because this event
                    // carries none.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (this.pageSharingListener != null) {
                            this.pageSharingListener.onPageSharingStopped();
                        }
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onVideoPaused(null);
                        }
                        break;
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (this.pageSharingListener != null) {
                            this.pageSharingListener.onPageSharingSwitched();
                        }
                        break;

                    case "MEET_DS_CONF_UPDATED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentShareUpdated();
                        }
                        break;
                    // Fires the document share start and then the general conference start, the
                    // same pattern as the audio and video starts.
                    case "MEET_DS_CONF_STARTED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentShareStarted();
                        }
                        if (this.meetingStateListener != null) {
                            this.meetingStateListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onDocumentShareEnded();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each setter keeps one listener per kind and replaces any earlier one; passing null stops
     * that kind of callback, and events that arrived before a listener was set are not replayed.
     */
    public void setPageSharingListener(PageSharingListener l) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + l);
        this.pageSharingListener = l;
    }

    public void setMeetingStateListener(MeetingStateListener l) {
        this.meetingStateListener = l;
    }

    public void setVideoConferenceListener(VideoConferenceListener l) {
        this.videoConferenceListener = l;
    }

    public void setAudioStateListener(AudioStateListener l) {
        this.audioStateListener = l;
    }

    public void setRecordingListener(RecordingListener l) {
        this.recordingListener = l;
    }

    public void setDocumentShareListener(DocumentShareListener l) {
        this.documentShareListener = l;
    }

    public void setConnectionListener(ConnectionListener l) {
        this.connectionListener = l;
    }

    /**
     * You have to call cleanup() to remove the listener when you leave
     */
    public void subscribeEvents() {
        // A fresh random request id is stored on each call, overwriting any earlier one, so only
        // the most recent subscription is left by unsubscribeEvents.
        Log.d(TAG, "subscribeEvents this=" + this);

        // subscribe to event notification
        ApiRequest subReq = new ApiRequest("SUBSCRIBE_BOARD");
        subReq.setRequestId(this.subscribeRequestId = UUID.randomUUID().toString());
        subReq.setObjectId(this.binderId);

        // All responses for the stored id come through this listener: a success with data goes to
        // onSubscribed; a success without data counts as ready; a non-pending failure is treated
        // as the session ending.
        sdkApi.loadBinder(this.subscribeRequestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (response.getData() == null) {
                        Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                        if (MeetSessionSubscriber.this.meetingStateListener != null
                                && !"MEET_STATE_UPTODATE".equals(MeetSessionSubscriber.this.boardState)) {
                            MeetSessionSubscriber.this.meetingStateListener.onSessionReady();
                        }
                        return;
                    }
                    MeetSessionSubscriber.this.onSubscribed(response.getData());
                } else if (!response.isPending()) {
                    Log.e(TAG, "onExecute response=" + response + " requestId=" + requestId);
                    if (MeetSessionSubscriber.this.meetingStateListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        MeetSessionSubscriber.this.meetingStateListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d(TAG, "onResponse response=" + response + " requestId=" + requestId);
                // A completed error response is still parsed; onSubscribed copes with a null
                // payload. Any other error is reported as the session ending.
                if (response.isCompleted()) {
                    MeetSessionSubscriber.this.onSubscribed(response.getData());
                } else {
                    Log.e(TAG, "onResponse response=" + response);
                    if (MeetSessionSubscriber.this.meetingStateListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        MeetSessionSubscriber.this.meetingStateListener.onSessionEnded();
                    }
                }
            }
        });

        this.sdkApi.cancelRequest(subReq);
    }

    public void unsubscribeEvents() {
        // Leaves the binder under the stored subscribe id, then sends UNSUBSCRIBE_BOARD under a
        // new id; the reply is only logged, so a failed unsubscribe is not reported to any
        // listener.
        Log.w(TAG, "unsubscribeEvents");

        this.sdkApi.leaveBinder(this.subscribeRequestId);

        // Cleared before the unsubscribe request is sent, so a second cleanup call finds no id and
        // does not unsubscribe again.
        this.subscribeRequestId = null;

        ApiRequest unreq = new ApiRequest("UNSUBSCRIBE_BOARD");
        String id = UUID.randomUUID().toString();
        unreq.setRequestId(id);
        unreq.setObjectId(this.binderId);

        sdkApi.sendRequest(unreq, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isCompleted()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }

    public void cleanup() {
        // Unsubscribes only when a subscription id is set, then nulls every listener so that any
        // later response dispatched by onSubscribed is dropped.
        Log.w(TAG, "cleanup mReqIdSubscribed=" + this.subscribeRequestId);

        if (this.subscribeRequestId != null) {
            unsubscribeEvents();
        }

        this.audioStateListener = null;
        this.documentShareListener = null;
        this.meetingStateListener = null;
        this.connectionListener = null;
        this.pageSharingListener = null;
        this.recordingListener = null;
        this.videoConferenceListener = null;

        // Reset so that the next subscription's success without data reports ready again instead
        // of being suppressed by the old state.
        this.boardState = null;
    }

}
