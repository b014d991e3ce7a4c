package com.belrazo.meetsdk;

/**
 * The video of one meeting member: who it is, how its picture is laid out, and asking for the
 * picture to be drawn into a view.
 */
public interface AnnotationElement {

    /** Size and layout of a member's picture. */
    class MemberStatus {
        public int width;
        public int height;
        public int major;
        public int minor;
    }

    enum VideoQuality {
        Low,
        Standard,
        High,
        HD
    }

    ParticipantState getParticipant();

    MemberStatus getWindowMode();

    void requestVideo(RenderViewGroup view, VideoQuality quality);

    void unrequestVideo();
}
