/*
 * Holds one participant's video state. Name, id, role and media flags come from a SessionRoster;
 * muted, blocked and windowMode are filled in only by the setters or copyFrom. equalsState
 * compares two instances field by field, and copyFrom, which the copy constructor also uses,
 * duplicates one into another.
 */
package app.meet.video;

import com.belrazo.meetsdk.AnnotationElement;

import app.model.SessionRoster;

public class VideoParticipant {

    private String name;
    private String userId;
    private boolean presenter;
    private boolean host;
    private boolean audioEnabled;
    private boolean videoStarted;

    /**
     * audioEnabled is read from isHost2() and userId from getDisplayName(); muted and blocked
     * start false and windowMode starts null.
     */
    public VideoParticipant(SessionRoster sessionRoster) {
        this.videoStarted = sessionRoster.isBroadcasting();
        this.name = sessionRoster.getFullName();
        this.audioEnabled = sessionRoster.isHost2();
        this.presenter = sessionRoster.isPresenter();
        this.host = sessionRoster.isHost();
        this.userId =  sessionRoster.getDisplayName();
    }

  private AnnotationElement.MemberStatus windowMode; // 用户 在 video 里的状态显示模式

  private boolean muted;
  private boolean blocked;


    /////////////////////////////////// public methods begin/////////////////////////////////
    public boolean sameUser(VideoParticipant p) {
        // Unlike equalsState, two null ids count as different users here: a null on either side
        // returns false.
        if (p == null) {
            return false;
        }
        String newUserId = p.getUserId();
        String oldUserId = this.getUserId();
        if (newUserId == null || oldUserId == null) {
            return false;
        }
        return newUserId.equals(oldUserId);
    }

    /**
     * state指的是以下属性:
     * userid; name; windowMode; videoStarted; blocked; muted; audioEnabled; presenter;
     *
     * @param p 用于比较的participant
     * @return  如果信息相同则返回true 否则false
     */
    public boolean equalsState(VideoParticipant p) {
        if (p == null) {
            return false;
        }
        if (this.userId == null) {
            if (p.getUserId() != null) {
                return false;
            }
        } else if (!this.userId.equals(p.getUserId())) {
            return false;
        }

        if (this.name == null) {
            if (p.getName() != null) {
                return false;
            }
        } else if (!this.name.equals(p.getName())) {
            return false;
        }

        // Window modes match when both are null, or when both have equal major and minor values;
        // the two objects need not be the same instance.
        AnnotationElement.MemberStatus status = p.getWindowMode();
        if (this.windowMode != null && status != null) {
            if (this.windowMode.major == status.major && this.windowMode.minor == status.minor) {
                // pass
            } else {
                return false;
            }
        } else if (this.windowMode == null && status == null) {
            // pass
        } else {
            return false;
        }
        // host is not compared, so two instances that differ only in host status still count as
        // equal.
        return (this.videoStarted == p.isVideoStarted()) && (this.blocked == p.isBlocked()) && (this.muted == p.isMuted())
                && (this.audioEnabled == p.isAudioEnabled()) && (this.presenter == p.isPresenter());
    }

    /**
     * Refreshes only audioEnabled (from isHost2()) and presenter; name, id, host, videoStarted and
     * the local flags keep their values.
     */
    public void updateMediaState(SessionRoster sessionRoster) {
        this.audioEnabled = sessionRoster.isHost2();
        this.presenter = sessionRoster.isPresenter();
    }

    /**
     * Copies all nine fields. windowMode is copied by reference, so both instances then share one
     * MemberStatus object. A null p throws NullPointerException.
     */
    public void copyFrom(VideoParticipant p) {
      this.videoStarted = p.isVideoStarted(); // 参见 SessionRoster.isBroadcasting
              this.name = p.getName();
      this.audioEnabled = p.isAudioEnabled();
              this.presenter = p.isPresenter();
              this.host = p.isHost();
              this.userId = p.getUserId();
              this.muted = p.isMuted();
              this.blocked = p.isBlocked();
              this.windowMode = p.getWindowMode();
    }

    /**
     * Includes only name, id, videoStarted, blocked and presenter.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName()).append(":").append(getUserId()).append(" videoStart=").append(isVideoStarted())
                .append(" isBlocked=").append(blocked).append(" isPresenter=").append(isPresenter());
        return sb.toString();
    }
    /////////////////////////////////// public methods end/////////////////////////////////


    /////////////////////////////////// constructors begin/////////////////////////////////
    public VideoParticipant(VideoParticipant p) {
        // Delegates to copyFrom, so every field matches p, with windowMode shared by reference.
        this.copyFrom(p);
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public AnnotationElement.MemberStatus getWindowMode() {
        return windowMode;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isHost() {
        return host;
    }

    public boolean isPresenter() {
        return presenter;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }


    /////////////////////////////////// getter/setter except static/////////////////////////////////
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setWindowMode(AnnotationElement.MemberStatus windowMode) {
        this.windowMode = windowMode;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }
}
