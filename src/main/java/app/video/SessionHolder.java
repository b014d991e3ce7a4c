/*
 * Connects a live meeting to the video engine. join reads the conference values stored under the
 * meeting's binder id and joins through AVProvider; release leaves the conference and drops the
 * engine. The tracks map holds one Track per broadcasting roster, and refreshTracks rebuilds it
 * after joining and on engine events, reporting arrivals and departures to the room listener.
 * Status, spotlight, block and size events also go to that listener, and a Left status reaches the
 * leave listener too. Call init before join, and call the camera and spotlight methods only while
 * av is set.
 */
package app.video;

import android.content.Context;
import android.view.ViewGroup;

import com.belrazo.binder.ui.meet.video.main.MeetVideoMainView;
import com.belrazo.meetsdk.AnnotationElement;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.meet.SessionComponent;
import app.meet.error.MeetError;
import app.meet.video.VideoWindowMode;
import app.meet3.LiveSessionInteractor;
import app.model.SessionRoster;
import app.sdk.BinderSdkApi;
import meet.config.ProxyConfig;

/**
 * The video of a live meeting over the video engine: joins the meeting's video conference, keeps
 * one track per member who shows video, and tells the room listener (the video screen) when
 * members' video starts, stops or changes size.
 */
public class SessionHolder implements VideoProvider, MeetingRoom, CameraController, SessionComponent,
        AVProvider.IAVProviderSink {
    private static final String TAG = "SessionHolder";

    private final Context context;
    private BinderSdkApi api;
    private LiveSessionInteractor session;
    private AVProvider av;
    private MeetingRoomListener roomListener;
    private LeaveListener leaveListener;
    /**
     * Insertion order is kept, so getVideoTracks and getMembers list members in the order their
     * video was first seen. Keys are display names.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    /**
     * Stays -1 until startMyVideo records a camera. getFacing compares it with the back camera id.
     */
    private int cameraId = -1;

    public SessionHolder(Context context) {
        this.context = context;
    }

    /**
     * Must run before join, which reads the binder id and own roster from session and the
     * conference values from api.
     */
    public void init(BinderSdkApi api, LiveSessionInteractor session) {
        this.api = api;
        this.session = session;
    }

    public void setLeaveListener(LeaveListener listener) {
        this.leaveListener = listener;
    }

    /** Joins the meeting's video conference; members' video is reported to listener. */
    public void join(MeetingRoomListener listener, final Callback<Void> callback) {
        roomListener = listener;
        try {
            // Any exception while getting the engine is reported as ERR_VIDEO_NO_DEVICE, and join
            // returns without contacting the conference.
            av = AVProvider.getInstance(context, this);
        } catch (Exception e) {
            Log.e(TAG, "join: no video engine", e);
            callback.onError(MeetError.fromAVError(AVProvider.AVErrorCode.ERR_VIDEO_NO_DEVICE));
            return;
        }
        String sessionConfig = session.getBinderId();
        AVProvider.VideoConfig config = new AVProvider.VideoConfig();
        config.tpConfig.meetId = api.getStringValue(sessionConfig, "", "video_conf_id");
        config.tpConfig.token = api.getStringValue(sessionConfig, "", "video_conf_token");
        config.tpConfig.serverAddr = api.getStringValue(sessionConfig, "", "video_conf_server_name");
        config.tpConfig.serverUrl = api.getStringValue(sessionConfig, "", "video_conf_server_url");
        config.tpConfig.rosterId = session.getMyRoster().getParticipantId();
        config.quality = AVProvider.VideoQuality.Standard;
        config.isPresenter = ((SessionRoster) session.getMyRoster()).isPresenter();
        av.joinVideo(config, ProxyConfig.getInstance().getProxy(), new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                // Tracks are built before the callback runs, so the caller is told only once
                // getVideoTracks already lists the current broadcasters.
                refreshTracks();
                callback.onSuccess(null);
            }

            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                callback.onError(MeetError.fromAVError(errorCode));
            }
        });
    }

    /** Leaves the video conference. */
    public void release(final Callback<Void> callback) {
        // With no engine (never joined, or already cleaned up), the callback succeeds at once.
        if (av == null) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        av.leaveVideo(new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                cleanup();
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                // Cleanup also runs on failure, so a failed leave still drops the tracks and the
                // engine instance.
                cleanup();
                if (callback != null) callback.onError(MeetError.fromAVError(errorCode));
            }
        });
    }

    /**
     * Nulls av, so isMyVideoOn returns false and onReady stops refreshing. setSpotlightTrack and
     * startMyVideo use av without a check, so they need a new join first.
     */
    public void cleanup() {
        tracks.clear();
        av = null;
        AVProvider.releaseInstance();
    }

    /** Keeps a track for each member showing video, telling the room listener who came and went. */
    private void refreshTracks() {
        // Example: tracks hold A and B, and the broadcasting rosters are now B and C. C is added
        // and reported joined, A is removed and reported left, and B is kept as it is.
        List<String> seen = new ArrayList<>();
        for (ParticipantState participant : session.getRosters()) {
            SessionRoster roster = (SessionRoster) participant;
            if (!roster.isBroadcasting()) continue;
            String id = roster.getDisplayName();
            seen.add(id);
            if (!tracks.containsKey(id)) {
                Track track = new Track(roster);
                tracks.put(id, track);
                if (roomListener != null) roomListener.onMemberJoined(this, track);
            }
        }
        // Walks a copy of the keys, because removing entries while walking the map's own key set
        // would throw ConcurrentModificationException.
        for (String id : new ArrayList<>(tracks.keySet())) {
            if (!seen.contains(id)) {
                Track gone = tracks.remove(id);
                if (roomListener != null) roomListener.onMemberLeft(this, gone);
            }
        }
    }

    // ---- VideoProvider ----

    @Override
    public Collection<AnnotationElement> getVideoTracks() {
        // Returns a copy, so later refreshes do not change a list that a caller holds.
        return new ArrayList<AnnotationElement>(tracks.values());
    }

    @Override
    public void setSpotlightTrack(AnnotationElement track, final Callback<Void> callback) {
        // A null track passes a null user id. Otherwise the engine gets the member's display name.
        String userId = track == null ? null : track.getParticipant().getDisplayName();
        av.setSpotlight(userId, apiCallback(callback));
    }

    @Override
    public boolean isMyVideoOn() {
        return av != null && av.isMyVideoStarted();
    }

    @Override
    public void startMyVideo(int cameraId, Callback<Void> callback) {
        // The camera is recorded before the engine answers, so getFacing reports the requested
        // camera even if starting fails.
        this.cameraId = cameraId;
        av.startMyVideo(cameraId, apiCallback(callback));
    }

    @Override
    public void setOwnerView(Object view) {
        // Only a MeetVideoMainView listener receives the view; with any other listener this does
        // nothing.
        if (roomListener instanceof MeetVideoMainView) {
            ((MeetVideoMainView) roomListener).setOwnerView(view);
        }
    }

    @Override
    public void setVideoWindowMode(VideoWindowMode mode) {
        if (roomListener instanceof MeetVideoMainView) {
            ((MeetVideoMainView) roomListener).setVideoWindowMode(mode);
        }
    }

    @Override
    public AVProvider getAvProvider() {
        return av;
    }

    // ---- MeetingRoom ----

    @Override
    public void end(Callback<Void> callback) {
        release(callback);
    }

    @Override
    public List<AnnotationElement> getMembers() {
        return new ArrayList<AnnotationElement>(tracks.values());
    }

    /** Stops showing the member's video here. */
    @Override
    public void kickMember(AnnotationElement element, Callback<Void> callback) {
        // Only stops drawing this member's video on this device. The track stays in the map and
        // the callback succeeds at once.
        element.unrequestVideo();
        if (callback != null) callback.onSuccess(null);
    }

    @Override
    public CameraController getCameraController() {
        return this;
    }

    // ---- CameraController ----

    @Override
    public CameraFacing getFacing() {
        return cameraId == MXCamerasUtil.getBackCameraId() ? CameraFacing.Back : CameraFacing.Front;
    }

    @Override
    public void setFacing(CameraFacing facing, Callback<Void> callback) {
        int id = facing == CameraFacing.Back ? MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
        // Changing the facing restarts this device's video through startMyVideo with the other
        // camera's id.
        startMyVideo(id, callback);
    }

    @Override
    public void switchCamera(Callback<Void> callback) {
        setFacing(getFacing() == CameraFacing.Front ? CameraFacing.Back : CameraFacing.Front, callback);
    }

    // ---- SessionComponent ----

    @Override
    public void onReady() {
        // Refreshes only while av is set, which is from the moment join obtains the engine until
        // cleanup.
        if (av != null) refreshTracks();
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onStopped() {
        release(null);
    }

    // ---- video engine events ----

    @Override
    public void onAVError(AVProvider provider, AVProvider.AVErrorCode errorCode) {
        Log.e(TAG, "video error: " + errorCode);
    }

    @Override
    public void onAVStatus(AVProvider provider, AVProvider.MXVideoStatus status, boolean isShareSessionReady) {
        // Joined tells the room listener the room is ready. Left tells it the room ended, then
        // notifies the leave listener.
        if (status == AVProvider.MXVideoStatus.kAVVideoStatusJoined) {
            if (roomListener != null) roomListener.onRoomReady(this);
        } else if (status == AVProvider.MXVideoStatus.KAVVideoStatusLeft) {
            if (roomListener != null) roomListener.onRoomEnded(this);
            if (leaveListener != null) leaveListener.onVideoLeft(this);
        }
    }

    @Override
    public void onAVSpotlightChanged(AVProvider provider, String userID) {
        // userID is looked up among the track keys, which are display names. An id with no track
        // is ignored.
        Track track = tracks.get(userID);
        if (track != null && roomListener != null) roomListener.onMemberUpdated(this, track);
    }

    @Override
    public void onAVBroadcasted(AVProvider provider, boolean isBroadcasted, String userID) {
        // Ignores the event's arguments and rebuilds the whole map from the session's rosters.
        refreshTracks();
    }

    @Override
    public void onAVBlockedStatus(AVProvider provider, boolean isBlocked, String userID) {
        Track track = tracks.get(userID);
        if (track != null && roomListener != null) roomListener.onMemberMuteChanged(this, track, isBlocked);
    }

    @Override
    public void onAVActiveSpeakerChanged(AVProvider provider, String userID) {
    }

    @Override
    public void onAVSelfVideoEnabled(AVProvider provider, boolean enabled) {
        refreshTracks();
    }

    @Override
    public void onAVSizeChanged(AVProvider provider, int width, int height, String userID) {
        Track track = tracks.get(userID);
        if (track == null) return;
        // Updates the track's single MemberStatus in place (the object getWindowMode returns)
        // before handing it to the listener.
        track.status.width = width;
        track.status.height = height;
        if (roomListener != null) roomListener.onMemberStatusChanged(this, track, track.status);
    }

    private AVProvider.ApiCallback apiCallback(final Callback<Void> callback) {
        // Adapts an engine callback to a Callback<Void>, mapping engine errors through
        // MeetError.fromAVError. A null callback is allowed.
        return new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                if (callback != null) callback.onError(MeetError.fromAVError(errorCode));
            }
        };
    }

    /** One member's video, drawn into a view on request. */
    private class Track implements AnnotationElement {
        private final SessionRoster roster;
        private final MemberStatus status = new MemberStatus();
        /**
         * The view last passed to requestVideo, kept so that unrequestVideo can name it to the
         * engine.
         */
        private ViewGroup view;

        Track(SessionRoster roster) {
            this.roster = roster;
        }

        @Override
        public ParticipantState getParticipant() {
            return roster;
        }

        @Override
        public MemberStatus getWindowMode() {
            return status;
        }

        @Override
        public void requestVideo(RenderViewGroup view, VideoQuality quality) {
            this.view = view;
            // Maps the quality by ordinal, so both VideoQuality enums must list their constants in
            // the same order. An ordinal past the engine's last constant throws
            // ArrayIndexOutOfBoundsException.
            av.requestVideo(roster.getDisplayName(), AVProvider.VideoQuality.values()[quality.ordinal()], view, null);
        }

        @Override
        public void unrequestVideo() {
            // Skips the engine call when the engine is gone or no view was requested, and clears
            // the view either way.
            if (av != null && view != null) av.unRequestVideo(roster.getDisplayName(), view, null);
            view = null;
        }
    }
}
