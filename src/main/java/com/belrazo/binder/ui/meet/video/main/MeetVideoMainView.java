/*
 * Shows a meeting's video as one large active tile plus a strip of thumbnails, and keeps both in
 * step with roster and video-track events from the meeting room. Two maps keyed by a roster's
 * display name hold the state: participantRosters for joined members and videoRosters for members
 * whose video track has started. Events update these maps and then flow through addVideoRoster,
 * updateVideoRoster or removeVideoRoster into the thumbnail container and the active view. The
 * active tile's roster is chosen by spotlightState, with the last non-host active speaker kept as
 * a fallback. Each tile pulls video by requesting a track into a fresh render view and releases it
 * by unrequesting: HD for the active tile, low quality for thumbnails.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.OrgBranding;
import app.meet.video.VideoParticipant;
import app.meet.video.VideoWindowMode;
import app.video.VideoProvider;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.AnnotationElement;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.util.Log;
import app.model.SessionRoster;
import app.res.IdRes;
import app.res.LayoutRes;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MeetVideoMainView extends FrameLayout
                               implements MXVideoThumbsContainerView.ItemChangedListener,
                                          MXVideoActiveView.SwitchBackListener,
                                          MeetingRoom.MeetingRoomListener {
    private final static String TAG = MeetVideoMainView.class.getSimpleName();

    private MXVideoThumbsContainerView thumbsView;
    private ViewGroup ownerView;
    private MXVideoActiveView activeView;

    private int deviceRotation;
    /**
     * Gap kept between the thumbnail strip and the bottom edge; onLayout drops it to zero in
     * presenting mode, and setThumbsBottomMargin changes it.
     */
    private int thumbsBottomMargin = 20;

    private int pendingCount;

    /**
     * Normal mode shows the active tile on a black background; presenting hides the active tile,
     * turns the background transparent and makes onMeasure size the view to the thumbnail strip
     * alone.
     */
    private VideoWindowMode videoWindowMode = VideoWindowMode.kAVVideoWindowModeNormal;

    /**
     * Only onRosterClicked sets 0 and only onSetSpotlightRoster sets 2; most roster changes return
     * it to 1. Taps are ignored while it is 2, and active-speaker switching runs only at 1.
     */
    private int spotlightState = 1; // 0 : pin 1 : none 2 : spotlight

    /**
     * Last non-host roster reported as speaking. switchToPendingRoster prefers it over the
     * thumbnails' active roster, and removeVideoRoster clears it once that user is no longer in
     * participantRosters.
     */
    private VideoParticipant activeSpeakerRoster = null;

    /**
     * Members whose video track has been added, keyed by display name; onMemberUpdated adds
     * entries and onMemberJoined removes them.
     */
    private HashMap<String, VideoParticipant> videoRosters = new HashMap<String, VideoParticipant>();
    /**
     * Joined members keyed by display name. Its size decides when the strip appears and whether a
     * host may stay on the active tile, and its membership decides whether a spotlight or speaker
     * fallback survives a lost video.
     */
    private HashMap<String, VideoParticipant> participantRosters =
            new HashMap<String, VideoParticipant>();

    public MeetVideoMainView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Rebalances the views after a roster's video stops or its participant leaves. The active tile
     * receives the new state, and the thumbnail refreshes. If that user was on the active tile, or
     * no tile is active, a pin is released and another roster is chosen. A spotlight survives this
     * only while its user is still a participant.
     */
    private void removeVideoRoster(VideoParticipant roster) {

        Log.d(TAG, "removeVideoRoster roster=" + roster.toString());
        if (activeSpeakerRoster != null && activeSpeakerRoster.sameUser(roster)
                && !participantRosters.containsKey(roster.getUserId())) {
            activeSpeakerRoster = null;
        }
        if (activeView.isSameRoster(roster)) {
            activeView.setActiveRoster(roster);
        }
        thumbsView.onRosterUpdated(roster);
        VideoParticipant activeRoster = activeView.getActiveRoster();
        // Example: a pinned user (state 0) stops video. The lock is released, state becomes 1, and
        // switchToPendingRoster picks the last speaker or else the thumbnails' active roster.
        if (activeRoster == null || activeRoster.sameUser(roster)) {
            if (spotlightState == 0) {
                activeView.unlockActiveVideo();
            }
            if (spotlightState == 2) {
                if (!participantRosters.containsKey(roster.getUserId())) {
                    activeView.deactivate();
                    spotlightState = 1;
                    switchToPendingRoster();
                }
            } else {
                spotlightState = 1;
                switchToPendingRoster();
            }
        }
        // In normal mode one roster is already shown on the active tile, so the strip hides at one
        // roster or fewer. In presenting mode the active tile is hidden, so the strip hides only
        // when it is empty.
        if (thumbsView.getRosterCount() <= 1
                && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }
        if (thumbsView.getRosterCount() < 1
                && videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }
        // Re-checks the active tile, which may still hold a render view for video that has just
        // stopped.
        refreshActiveRoster();
    }

    /**
     * Makes a new RenderViewGroup for each request and installs it in the container before the
     * track draws into it. When no track matches, nothing changes and the container keeps no
     * render view, which the callers read as "not requested".
     */
    private void requestSourceVideo(VideoParticipant roster, AnnotationElement.VideoQuality quality,
            MXVideoSurfaceContainerView amv) {
        AnnotationElement videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            RenderViewGroup renderView = new RenderViewGroup(getContext());
            amv.setRenderView(renderView);
            videoTrack.requestVideo(renderView, quality);
            amv.layoutRenderView();
            Log.d(TAG, "requestSourceVideo, rosterID=" + roster.getUserId() + " name="
                    + roster.getName());
        }
    }

    /**
     * Returns early when the blocked flag already matches, so repeated mute events cause no
     * redraw. Otherwise the active tile shows its progress indicator while blocked, and the
     * thumbnail refreshes.
     */
    private void setRosterVideoBlocked(VideoParticipant roster, boolean isBlocked) {
        Log.d(TAG, "setRosterVideo roster=" + roster.toString() + " isBlocked=" + isBlocked);
        if (roster.isBlocked() == isBlocked) {
            Log.w(TAG, "setRosterVideo nothging changed!");
            return;
        }
        roster.setBlocked(isBlocked);
        if (activeView != null && activeView.isSameRoster(roster)) {
            activeView.showProgress(isBlocked);
        }
        thumbsView.onRosterUpdated(roster);
    }

    /**
     * Ignores null and the roster already on the active tile, so the current HD stream is not torn
     * down and requested again.
     */
    private void switchActiveVideo(VideoParticipant roster) {
        if (roster == null) {
            return;
        }
        Log.d(TAG, "switchActiveVideo tap roster=" + roster.toString() + " mVideoWindowMode="
                + videoWindowMode);
        if (!activeView.isSameRoster(roster)) {
            switchActiveRoster(roster);
        } else {
            Log.d(TAG, "switchActiveVideo Same roster, skip");
        }
    }

    /**
     * Prefers the last non-host speaker and falls back to whichever roster the thumbnail container
     * marks as active.
     */
    private void switchToPendingRoster() {
        if (activeSpeakerRoster != null) {
            switchActiveVideo(activeSpeakerRoster);
        } else {
            switchActiveVideo(thumbsView.getActiveRoster());
        }
    }

    /**
     * Requests only when a roster is active and the container has no render view yet, so repeated
     * calls from setOwnerView or setVideoWindowMode never open a second stream. A roster whose
     * video has not started gets its progress indicator hidden instead.
     */
    private void requestActiveVideo() {
        MXVideoSurfaceContainerView amv = activeView.getSurfaceContainer();
        VideoParticipant activeRoster = activeView.getActiveRoster();
        if (activeRoster != null && (null == amv.getRenderView())) {
            if (activeRoster.isVideoStarted()) {
                activeView.showProgress(true);
                Log.d(TAG, "requestActiveVideo, request new active view");
                requestSourceVideo(activeRoster, AnnotationElement.VideoQuality.HD, amv);
                Log.d(TAG, "Request HD video");
            } else {
                activeView.showProgress(false);
                Log.d(TAG, "requestActiveVideo, video isn't start for new active");
            }
        }
    }

    /**
     * Releases the active tile's stream only if a render view exists; with no active roster there
     * is nothing to look up.
     */
    private void unrequestActiveVideo() {
        VideoParticipant activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }
        MXVideoSurfaceContainerView amv = activeView.getSurfaceContainer();
        if (amv.getRenderView() != null) {
            Log.d(TAG, "unrequestActiveVideo already have render, unrquest it");
            unrequestSourceVideo(activeRoster, amv);
        }
    }

    /**
     * The render view is removed even when no matching track is found, so the container always
     * ends empty and a later request can go ahead.
     */
    private void unrequestSourceVideo(VideoParticipant roster, MXVideoSurfaceContainerView amv) {
        AnnotationElement videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            videoTrack.unrequestVideo();
            Log.d(TAG, "unRequestSourceVideo, rosterID=" + roster.getUserId() + " name="
                    + roster.getName());
        }
        amv.removeRenderView();
    }

    /**
     * Order matters here. The old stream is released while the old roster is still active, because
     * unrequestActiveVideo finds the track through the current active roster. The new roster is
     * then installed, both thumbnails refresh, and HD video is requested. Passing the current
     * roster restarts its stream, which refreshActiveRoster uses to resync.
     */
    private void switchActiveRoster(VideoParticipant roster) {
        unrequestActiveVideo();
        VideoParticipant last = activeView.getActiveRoster();
        activeView.setActiveRoster(roster);
        if (last != null) {
            last.setMuted(false);
        }
        thumbsView.onRosterUpdated(last);
        thumbsView.onRosterUpdated(roster);
        activeView.showProgress(false);
        requestActiveVideo();
    }

    /**
     * Pushes a roster's changed media state into the active tile if it shows that user, re-checks
     * the active tile, then refreshes the thumbnail.
     */
    private void updateVideoRoster(VideoParticipant roster) {
        Log.d(TAG, "updateVideoRoster roster=" + roster);
        if (activeView.isSameRoster(roster)) {
            activeView.setActiveRoster(roster);
        }
        refreshActiveRoster();
        thumbsView.onRosterUpdated(roster);
    }

    /**
     * A null roster ends a spotlight only if one is in place. A non-null roster first overrides a
     * pin by unlocking it, then activates the active view and switches to that roster. Because
     * state becomes 2 before the switch, onActiveSpeaker no longer moves the tile away.
     */
    private void onSetSpotlightRoster(VideoParticipant roster) {
        if (roster == null) {
            if (spotlightState == 2) {
                activeView.deactivate();
                spotlightState = 1;
                Log.d(TAG, "OnSetSpotlightRoster unlock spotlightroster");
            }
        } else {
            if (spotlightState == 0) {
                activeView.unlockActiveVideo();
            }
            activeView.activate();
            spotlightState = 2;
            switchActiveVideo(roster);
            Log.d(TAG, "OnSetSpotlightRoster spotlightroster and roster is " + roster.toString());
        }
    }

    /**
     * Handles a newly started video. It shows the active tile in normal mode, or the strip in
     * presenting mode. If this user is already on the active tile, it restarts that stream. It
     * then adds or refreshes the user's thumbnail.
     */
    private void addVideoRoster(VideoParticipant roster) {
        Log.d(TAG, "addVideoRoster roster=" + roster);
        if (activeView.getVisibility() == View.GONE
                && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            activeView.setVisibility(View.VISIBLE);
        }
        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }
        if (activeView.isSameRoster(roster)) {
            switchActiveRoster(roster);
        }
        refreshActiveRoster();
        // Joined members already have a thumbnail from addJoinedParticipant, so only its state is
        // refreshed. A track from someone missing in participantRosters gets a new thumbnail.
        if (participantRosters.containsKey(roster.getUserId())) {
            thumbsView.onRosterUpdated(roster);
        } else {
            Log.d(TAG, "addVideoRoster: how did a non-participant start video?");
            thumbsView.addRoster(roster);
        }
        // Example: in normal mode with two rosters, one sits on the active tile and the other
        // needs the strip, so the strip becomes visible.
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting
                && thumbsView.getRosterCount() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the active tile consistent through three checks, each ending in switchActiveRoster.
     * With no active roster, it takes the thumbnails' choice. A host yields to the thumbnails'
     * choice once others have joined and nothing is pinned or spotlit. If having a render view
     * disagrees with whether video started, the same roster is switched to itself.
     */
    private void refreshActiveRoster() {
        VideoParticipant activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            switchActiveRoster(thumbsView.getActiveRoster()); // no active roster yet, take the one
                                                              // the thumbnails hold as active.
            return;
        }
        if (activeRoster.isHost() && participantRosters.size() > 1 && spotlightState == 1) {
            switchActiveRoster(thumbsView.getActiveRoster());
            return;
        }
        boolean hasRender = (activeView.getSurfaceContainer().getRenderView() != null);
        boolean rosterVideoStarted = activeRoster.isVideoStarted();
        // Example: the active user turns video on, so isVideoStarted is true but the render view
        // is still null. The mismatch restarts the roster, and that requests HD video.
        if (hasRender != rosterVideoStarted) {
            switchActiveRoster(activeView.getActiveRoster());
        }
    }

    /**
     * Matches a roster to a track by comparing the track participant's display name with the
     * roster's user id, and takes the first match. Returns null when video is not joined, the
     * provider gives no track list, or nothing matches.
     */
    private AnnotationElement getVideoTrack(VideoParticipant roster) {
        AnnotationElement ret = null;
        VideoProvider vp = MeetManager.getInstance().getVideoProvider();
        if (vp == null) {
            Log.e(TAG, "Video not joined, get video track failed!");
            return null;
        }
        if (MeetManager.getInstance().getVideoProvider() != null) {
            Collection<AnnotationElement> participants = MeetManager.getInstance().getVideoProvider().getVideoTracks();
            if (participants == null) {
                return null;
            }
            for (AnnotationElement p : participants) {
                if (p.getParticipant().getDisplayName().equals(roster.getUserId())) {
                    ret = p;
                    break;
                }
            }
        }
        if (ret == null) {
            Log.w(TAG, "getVideoTrack, can not get the video track!");
            return ret;
        }
        return ret;
    }

    /**
     * The active view starts hidden until a video roster arrives. During initView thumbsView is
     * still null here, so one-on-one mode starts false; it is recomputed when participants join or
     * leave.
     */
    private void bindActiveView() {
        activeView = (MXVideoActiveView) super.findViewById(IdRes.k0);
        activeView.setSwitchBackToActiveSpeakerListener(this);
        activeView.setVisibility(View.GONE);
        activeView.set1On1Mode(isOneOnOneMode());
        requestLayout();
    }

    /**
     * Inflates the layout with the organisation theme and binds both children with their
     * visibility set to hidden. It then seeds the maps and thumbnails from the meeting's current
     * roster list, adding each joined participant, so the view reflects a meeting already in
     * progress.
     */
    private void initView(Context context) {
        int themeRes = OrgBranding.getInstance().getThemeRes(context);
        Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);

        // inflate the XML layout
        LayoutInflater inflater =
                LayoutInflater.from(new ContextThemeWrapper(context, themeRes));
        inflater.inflate(LayoutRes.O9, this);

        super.setBackgroundColor(Color.BLACK);

        bindActiveView();
        thumbsView = (MXVideoThumbsContainerView) super.findViewById(IdRes.zw);
        thumbsView.setVideoWindowMode(videoWindowMode);
        thumbsView.setOnItemChangedListener(this);
        thumbsView.setVisibility(View.GONE);
        thumbsView.setActiveView(activeView);

        List<ParticipantState> participants = MeetManager.getInstance().getRosters();
        for (ParticipantState p : participants) {
            // Each ParticipantState from the manager is cast to SessionRoster, so any other type
            // would throw ClassCastException here.
            SessionRoster r = (SessionRoster) p;
            if (r.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
                addJoinedParticipant(r);
            }
        }
        pendingCount = 0;
    }

    private boolean isOneOnOneMode() {
        if (thumbsView == null) {
            return false;
        }
        return thumbsView.is1On1();
    }

    /**
     * The new margin takes effect at the next layout pass, which the thumbnail container's
     * requestLayout triggers.
     */
    public void setThumbsBottomMargin(int margin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + margin);
        thumbsBottomMargin = margin;
        thumbsView.requestLayout();
    }

    /**
     * Drops the participant entry before removeVideoRoster runs, because that method uses
     * membership to decide whether the speaker fallback and the spotlight must be cleared. A fresh
     * VideoParticipant built from the session roster stands for the user in both views.
     */
    public void onParticipantRemoved(SessionRoster sessionRoster) {
        participantRosters.remove(sessionRoster.getDisplayName());
        VideoParticipant roster = new VideoParticipant(sessionRoster);
        thumbsView.removeRoster(roster);
        removeVideoRoster(roster);
        thumbsView.refreshMode();
        activeView.set1On1Mode(isOneOnOneMode());
    }

    /**
     * A joined member is stored again, and its thumbnail refreshes unless a video roster exists
     * for it, since that entry carries the live media state. A member that is no longer joined
     * loses its thumbnail only if it had been recorded.
     */
    public void onParticipantStatusChanged(SessionRoster sessionRoster) {
        VideoParticipant participant = new VideoParticipant(sessionRoster);
        if (sessionRoster.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
            participantRosters.put(sessionRoster.getDisplayName(), participant);
            if(!videoRosters.containsKey(sessionRoster.getDisplayName())) {
                thumbsView.onRosterUpdated(participant);
            }
            if (participant.isHost()) {
                activeView.updateStatusView();
            }
        } else if (participantRosters.remove(sessionRoster.getDisplayName()) != null) {
            thumbsView.removeRoster(participant);
        }
    }

    /**
     * Only users with a video roster are updated; the stored entry takes the new media state
     * before it is pushed to the views.
     */
    public void onParticipantUpdated(SessionRoster updatedRoster) {
        String rosterID = updatedRoster.getDisplayName();

        if (!videoRosters.containsKey(rosterID)) {
            Log.w(TAG, "updateParticipant, does not contain this video roster(id={})", rosterID);
            return;
        }
        VideoParticipant roster = videoRosters.get(rosterID);
        if (roster != null) {
            roster.updateMediaState(updatedRoster);
            updateVideoRoster(roster);
        }
    }

    /**
     * Maps the room's mute flag onto the roster's blocked state; users without a video roster are
     * ignored.
     */
    @Override
    public void onMemberMuteChanged(MeetingRoom room, AnnotationElement annotation, boolean isMuted) {
        SessionRoster sr = (SessionRoster) annotation.getParticipant();
        Log.d(TAG, "onVideoBlockStatusChanged, rosterID=" + sr.getDisplayName() + " isBlocked="
                + isMuted + " name=" + sr.getFullName());

        if (!videoRosters.containsKey(sr.getDisplayName())) {
            Log.w(TAG, "onVideoBlockStatusChanged, does not contain this video roster");
            return;
        }
        VideoParticipant vr = videoRosters.get(sr.getDisplayName());
        if (vr != null) {
            setRosterVideoBlocked(vr, isMuted);
        }
    }

    /**
     * In normal mode, a tap pins the tapped roster to the active tile (state 0). A roster without
     * video can be tapped only in one-on-one mode. Taps do nothing during a spotlight or in
     * presenting mode.
     */
    @Override
    public void onRosterClicked(VideoParticipant roster) {
        if (!roster.isVideoStarted() && !isOneOnOneMode()) {
            return;
        }
        if (spotlightState == 2) {
            return;
        }
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            switchActiveVideo(roster);
            if (activeView != null) {
                activeView.lockActiveVideo();
            }
            spotlightState = 0;
        }
    }

    /**
     * Carries a track's new dimensions and window mode to the roster. The active tile resizes only
     * when it shows this roster, while the thumbnails always reposition their collapsed view.
     */
    @Override
    public void onMemberStatusChanged(MeetingRoom room, AnnotationElement annotation,
                                         AnnotationElement.MemberStatus memberStatus) {
        SessionRoster sr = (SessionRoster) annotation.getParticipant();
        Log.d(TAG, "onVideoDimensionChanged, rosterID=" + sr.getDisplayName() + " width="
                + memberStatus.width + " height=" + memberStatus.height + " name=" + sr.getFullName());

        if (!videoRosters.containsKey(sr.getDisplayName())) {
            Log.w(TAG, "onVideoDimensionChanged, does not contain this video roster");
            return;
        }

        VideoParticipant vr = videoRosters.get(sr.getDisplayName());
        if (vr != null) {
            vr.setWindowMode(annotation.getWindowMode());
            if (activeView.isSameRoster(vr)) {
                activeView.onVideoSizeChanged(memberStatus.width, memberStatus.height);
            }
            thumbsView.updateCollapsedPosition(vr, memberStatus.width, memberStatus.height);
        }
    }

    /**
     * Handles a video track going away. A new VideoParticipant built from the stored one, marked
     * as not started, goes through removeVideoRoster so the views release that stream. Only
     * afterwards is the entry dropped from videoRosters.
     */
    @Override
    public void onMemberJoined(MeetingRoom room, AnnotationElement annotation) {
        SessionRoster sr = (SessionRoster) annotation.getParticipant();
        String rosterID = sr.getDisplayName();
        Log.d(TAG, "onVideoTrackRemoved, rosterID=" + rosterID + " name=" + sr.getFullName());

        if (!videoRosters.containsKey(sr.getDisplayName())) {
            Log.w(TAG, "onVideoTrackRemoved, does not contain this video roster");
            return;
        }

        VideoParticipant r = videoRosters.get(rosterID);
        if (r != null) {
            VideoParticipant rCopy = new VideoParticipant(r);
            rCopy.setVideoStarted(false);
            removeVideoRoster(rCopy);
            videoRosters.remove(rosterID);
        }
    }

    /**
     * Returns null if the thumbnail container is absent.
     */
    public MXVideoThumbsContainerView.ViewMode getViewMode() {
        return thumbsView != null ? thumbsView.getViewMode() : null;
    }

    /**
     * When the active view is unlocked during a spotlight and the local user is the presenter, the
     * spotlight is cleared through onPresenterSet with spotlight off.
     */
    @Override
    public void onUnlocked() {
        if (spotlightState == 2 && MeetManager.getInstance().getMyRoster().isPresenter()) {
            onPresenterSet(null, false);
        }
    }

    /**
     * Treats the event as a spotlight change. A null annotation clears the spotlight and a known
     * video roster becomes the spotlight; an unknown user returns before either view is touched.
     */
    @Override
    public void onMemberLeft(MeetingRoom room, AnnotationElement annotation) {
        SessionRoster sr = annotation != null ? (SessionRoster) annotation.getParticipant() : null;
        Log.d(TAG,
                "onSpotlightTrackChanged, rosterID=" + (sr == null ? "null" : sr.getDisplayName())
                        + " name=" + (sr != null ? sr.getFullName() : "null"));
        VideoParticipant roster = null;
        if (sr != null) {
            if (!videoRosters.containsKey(sr.getDisplayName())) {
                Log.w(TAG, "onSpotlightTrackChanged, does not contain this video roster");
                return;
            }
            roster = videoRosters.get(sr.getDisplayName());
        }
        onSetSpotlightRoster(roster);
        if (thumbsView != null) {
            thumbsView.setSpotlight(roster);
        }
    }

    /**
     * Treats the string as the id of the current active speaker. The roster comes from
     * videoRosters first. Failing that, it is built from the annotation's participant, and only
     * without an annotation is participantRosters consulted, returning early for an unknown id.
     */
    @Override
    public void onMemberRenamed(MeetingRoom room, AnnotationElement annotation, String s) {
        String rosterID = s;
        Log.d(TAG, "onActiveSpeakerTrackChanged, rosterID=" + rosterID);

        VideoParticipant roster = null;
        if (!videoRosters.containsKey(rosterID)) {
            if (annotation != null) {
                roster = new VideoParticipant((SessionRoster) annotation.getParticipant());
            } else {
                if (!participantRosters.containsKey(rosterID)) {
                    Log.w(TAG, "onActiveSpeakerTrackChanged, does not contain this video roster");
                    return;
                }
                roster = participantRosters.get(rosterID);
            }
        } else {
            roster = videoRosters.get(rosterID);
        }

        onActiveSpeaker(roster);
    }

    /**
     * Only a tap pin is released here; a spotlight stays in place.
     */
    @Override
    public void onSwitchBackRequested() {
        if (spotlightState == 0) {
            switchToPendingRoster();
            spotlightState = 1;
        }
    }

    /**
     * Brings a newly visible thumbnail's stream in line with its roster. A stream still held for
     * the item's previous roster is released first. A started video then gets a low-quality
     * stream, drawn on top, if the container is empty, and leftover streams for stopped video are
     * released. The progress bar shows only for started but blocked video.
     */
    @Override
    public void onItemAttached(VideoThumbView item) {
        if(item == null) {
            return;
        }
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();
        VideoParticipant roster = item.getRoster();
        VideoParticipant lastRoster = item.getLastRoster();
        Log.d(TAG, "onItemDisplay renderView=" + renderView);
        if (roster != null) {

            if (roster.isVideoStarted()) {
                // The item was reused for another roster, so the old stream must be freed, leaving
                // the container empty for the new request below.
                if (renderView != null && lastRoster != null) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    unrequestSourceVideo(lastRoster, item.getSurfaceContainer());
                    item.clearLastRoster();
                }
                if (item.getSurfaceContainer().getRenderView() == null) {
                    Log.d(TAG, "onItemDisplay, need request video,rosterId=" + roster.getUserId());
                    requestSourceVideo(roster, AnnotationElement.VideoQuality.Low,
                            item.getSurfaceContainer());
                    item.getSurfaceContainer().setZOrderOnTop(true);
                }
                item.showProgressingBar(roster.isBlocked());
            } else {
                if (renderView != null) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    // Releases under the previous roster when one is recorded, since that roster's
                    // track fed the render view.
                    unrequestSourceVideo(lastRoster != null ? lastRoster : roster,
                            item.getSurfaceContainer());
                    item.clearLastRoster();
                }
                item.showProgressingBar(false);
            }
        }
    }

    /**
     * Handles a new video track and ignores users already present. The roster is stored, marked as
     * started and given the track's window mode, before addVideoRoster runs, so lookups during
     * that pass find it.
     */
    @Override
    public void onMemberUpdated(MeetingRoom room, AnnotationElement annotation) {
        SessionRoster sr = (SessionRoster) annotation.getParticipant();
        String rosterID = sr.getDisplayName();
        Log.d(TAG, "onVideoTrackAdded, rosterID=" + rosterID + " name=" + sr.getFullName());

        if (videoRosters.containsKey(rosterID)) {
            Log.w(TAG, "onVideoTrackAdded, already has this video roster");
            return;
        }

        VideoParticipant roster = new VideoParticipant(sr);
        roster.setWindowMode(annotation.getWindowMode());
        roster.setVideoStarted(true);
        videoRosters.put(rosterID, roster);
        addVideoRoster(roster);
    }

    /**
     * Frees a hidden thumbnail's stream. Items without a render view, or whose roster has no user
     * id, are left alone.
     */
    @Override
    public void onItemDetached(VideoThumbView item) {
        Log.d(TAG, "onItemHidden item=" + item);
        if (item == null) {
            return;
        }
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();
        if (renderView == null) {
            Log.w(TAG, "onItemHidden No render");
            return;
        }
        VideoParticipant roster = item.getRoster();
        Log.d(TAG, "onItemHidden renderHandle=" + renderView + " roster=" + roster);
        if (roster != null && roster.getUserId() != null) {
            Log.d(TAG, "onItemHidden unrequest sourceVideo");
            unrequestSourceVideo(roster, item.getSurfaceContainer());
        }

        Log.d(TAG, "onItemHidden end");
    }

    /**
     * The active tile fills the whole view; the strip's width comes from calcViewWidth and its
     * height from getExpectedHeight. Example: width 1080 and tw 600 in expand mode give thumbsLeft
     * 240, so the strip spans 240 to 840, its bottom thumbsBottomMargin above the view's bottom.
     * Otherwise it is right-aligned.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout changed=" + changed + " left=" + left + " top=" + top + " right="
                + right + " bottom=" + bottom);

        final int width = right - left;

        int tw = thumbsView.calcViewWidth(width);
        if (activeView != null) {
            activeView.layout(left, top, right, bottom);
        }
        int thumbsHeight = thumbsView.getExpectedHeight();
        // Because && binds tighter than ||, presenting mode always takes the centered branch,
        // whatever the width or view mode.
        if (tw != 0 && thumbsView.getViewMode() == MXVideoThumbsContainerView.ViewMode.EXPAND_MODE
                || videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            final int thumbsLeft = (width - tw) / 2;
            int margin = thumbsBottomMargin;
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                margin = 0;
            }
            thumbsView.layout(thumbsLeft, bottom - thumbsHeight - margin,
                    tw + thumbsLeft, bottom - margin);
        } else {
            thumbsView.layout(right - tw, bottom - thumbsHeight - thumbsBottomMargin,
                    right, bottom - thumbsBottomMargin);
        }
    }

    /**
     * In normal mode the view measures like a FrameLayout. In other modes it shrinks to the
     * strip's computed width and expected height, and only the strip is measured, with the
     * parent's specs passed through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            int w = thumbsView.calcViewWidth(width);
            setMeasuredDimension(w, thumbsView.getExpectedHeight());
            int childWidthSpec = widthMeasureSpec;
            int childHeightSpec = heightMeasureSpec;
            thumbsView.measure(childWidthSpec, childHeightSpec);
        }
    }

    /**
     * Each joined roster is stored and gets a thumbnail, one-on-one mode is recomputed, and the
     * active tile is re-checked; for the first participant, that picks the thumbnails' active
     * roster. Non-joined rosters are not stored, but the visibility check still runs.
     */
    public void addJoinedParticipant(SessionRoster sr) {
        if (sr.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
            VideoParticipant vr = new VideoParticipant(sr);
            participantRosters.put(sr.getDisplayName(), vr);
            thumbsView.addRoster(vr);
            thumbsView.refreshMode();
            activeView.set1On1Mode(isOneOnOneMode());
            refreshActiveRoster();
        }
        // The strip appears once a second participant has joined.
        if (participantRosters.size() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
            thumbsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves this view into a new parent, detaching it from the old one first. Attaching requests
     * the active stream, which does nothing if it is already rendering, and restores strip
     * visibility by mode: presenting shows it with any roster, normal with more than one. Passing
     * null releases the active stream and hides both children.
     */
    public void setOwnerView(Object view) {
        Log.d(TAG, "setOwnerView ownerView=" + view + " mywidth=" + getWidth() + " mOwnerView="
                + ownerView);
        if (ownerView != null) {
            int index = ownerView.indexOfChild(this);
            if (index != -1) {
                ownerView.removeView(this);
                Log.d(TAG, "setOwnerView, remove from OwnerView, mOwnerView childCnt="
                        + ownerView.getChildCount());
            }
            ownerView = null;
        }

        ownerView = (ViewGroup) view;
        if (ownerView != null) {
            ownerView.addView(this);
            Log.d(TAG, "setOwnerView, is attached to ownerView this. thisVisibity="
                    + getVisibility() + " thumbsViewVisibility=" + thumbsView.getVisibility());

            if (activeView != null) {
                requestActiveVideo();
            }
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                if (thumbsView.getRosterCount() > 0
                        && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            } else if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
                if (thumbsView.getRosterCount() > 1
                        && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Log.w(TAG, "setOwnerView ownerView is null now!");
            if (activeView != null) {
                unrequestActiveVideo();
                activeView.setVisibility(GONE);
            }

            if (thumbsView != null) {
                thumbsView.setVisibility(GONE);
            }
        }
    }

    /**
     * Presenting hides the active tile, releases its HD stream and makes the background
     * transparent, showing the strip whenever any roster exists. Normal shows the active tile when
     * there is a roster, shows the strip only for two or more, re-requests the active stream and
     * restores black. Other modes only store the value.
     */
    public void setVideoWindowMode(VideoWindowMode mode) {
        videoWindowMode = mode;
        if (thumbsView != null) {
            thumbsView.setVideoWindowMode(videoWindowMode);
        }
        switch (videoWindowMode) {
            case kAVVideoWindowModePresenting: {
                activeView.setVisibility(View.GONE);
                setBackgroundColor(Color.TRANSPARENT);
                unrequestActiveVideo();
                if (thumbsView.getRosterCount() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() == 0
                        && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }
                break;
            }
            case kAVVideoWindowModeNormal: {
                if (thumbsView.getRosterCount() > 0) {
                    activeView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() > 1
                        && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() < 2 && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }
                requestActiveVideo();
                setBackgroundColor(Color.BLACK);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void setViewMode(MXVideoThumbsContainerView.ViewMode mode) {
        if (thumbsView != null) {
            thumbsView.setViewMode(mode);
        }
    }

    /**
     * Hosts are never recorded as the fallback and are not moved onto the active tile by speaking.
     * The fallback is recorded even while pinned or spotlit, so a later switch-back lands on the
     * latest speaker; the tile itself follows speakers only in state 1.
     */
    public void onActiveSpeaker(VideoParticipant roster) {
        if (roster == null) {
            Log.d(TAG, "onActiveSpeaker roster=null");
            return;
        }
        Log.d(TAG, "onActiveSpeaker roster=" + roster.toString());
        if (!roster.isHost()) {
            activeSpeakerRoster = roster;
        }
        if (spotlightState != 1) {
            return;
        }
        if (!roster.isHost()) {
            switchActiveVideo(roster);
        }
        thumbsView.updateCollapsedView();
    }

    @Override
    public void onVideoNotAllowed(MeetingRoom room) {
        MeetManager.getInstance().showNotAllowedToast();
    }

    @Override
    public void onVideoDisconnected(MeetingRoom room, AnnotationElement videoTrack) {
        MeetManager.getInstance().onVideoDisconnected(videoTrack);
    }

    public void setDeviceRotation(int rot) {
        deviceRotation = rot;
    }

    /**
     * Asks the video provider to spotlight the roster's track, or to clear the spotlight when
     * spotlight is false. The local views change only in onCompleted, so they follow the
     * provider's confirmed result; on failure both views stay as they were.
     */
    @Override
    public void onPresenterSet(VideoParticipant roster, final boolean spotlight) {
        final VideoParticipant finalRoster = roster;
        final boolean finalSpotlight = spotlight;
        MeetManager.getInstance().getVideoProvider().setSpotlightTrack(spotlight ? getVideoTrack(roster) : null, new Callback<Void>() {

            @Override
            public void onCompleted(Void v) {

                onSetSpotlightRoster(finalSpotlight ? finalRoster : null);
                if (thumbsView != null) {
                    thumbsView.setSpotlight(finalSpotlight ? finalRoster : null);
                }
            }

            @Override
            public void onFailed(ListItem error) {
            }
        });
    }

    @Override
    public void onRoomReady(MeetingRoom meet) {
    }

    @Override
    public void onRoomEnded(MeetingRoom meet) {
    }

    @Override
    public void onItemAdded(MeetingRoom room, ListItem item) {
    }
}
