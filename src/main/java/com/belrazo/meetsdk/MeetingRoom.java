package com.belrazo.meetsdk;

import java.util.List;

/**
 * Meeting with members, a camera controller and end/kick operations; member events carry
 * AnnotationElement objects.
 */
public interface MeetingRoom {

    /**
     * Member events come in separate kinds: status, mute, join, leave, rename and a general
     * update.
     */
    public interface MeetingRoomListener {

        /**
         * Called when meeting is finished.
         *
         * @param meetingRoom sender.
         */
        void onRoomEnded(MeetingRoom meetingRoom);

        /**
         * Called when room is ready to use.
         *
         * @param meetingRoom meeting room.
         */
        void onRoomReady(MeetingRoom meetingRoom);

        /**
         * Called when item added.
         *
         * @param sender sender.
         * @param item item.
         */
        void onItemAdded(MeetingRoom sender, ListItem item);

        /**
         * Called when user status changed.
         *
         * @param sender sender.
         * @param member user status.
         * @param status new status.
         */
        void onMemberStatusChanged(MeetingRoom sender, AnnotationElement member, AnnotationElement.MemberStatus status);

        /**
         * Called when user is muted.
         *
         * @param sender sender.
         * @param member user.
         * @param isMuted user is muted.
         */
        void onMemberMuteChanged(MeetingRoom sender, AnnotationElement member, boolean isMuted);

        /**
         * Called when user joined.
         *
         * @param sender sender.
         * @param member user.
         */
        void onMemberJoined(MeetingRoom sender, AnnotationElement member);

        /**
         * Called when user left.
         *
         * @param sender sender.
         * @param member user.
         */
        void onMemberLeft(MeetingRoom sender, AnnotationElement member);

        /**
         * Called when user is renamed.
         *
         * @param sender sender.
         * @param member user.
         * @param newName new name.
         */
        void onMemberRenamed(MeetingRoom sender, AnnotationElement member, String newName);

        /**
         * Called when user is updated.
         *
         * @param sender sender.
         * @param member user.
         */
        void onMemberUpdated(MeetingRoom sender, AnnotationElement member);

        /**
         * Called when the user may not turn on video.
         *
         * @param sender sender.
         */
        void onVideoNotAllowed(MeetingRoom sender);

        /**
         * Called when a member's video track is disconnected.
         *
         * @param sender sender.
         * @param videoTrack the member whose video went away.
         */
        void onVideoDisconnected(MeetingRoom sender, AnnotationElement videoTrack);
    }

    /**
     * Ends meeting.
     *
     * @param callback completion callback.
     */
    void end(Callback<Void> callback);

    /**
     * @return list of members.
     */
    List<AnnotationElement> getMembers();

    /**
     * Removes user from the meeting.
     *
     * @param element user.
     * @param callback removing callback.
     */
    void kickMember(AnnotationElement element, Callback<Void> callback);

    /**
     * @return camera controller.
     */
    CameraController getCameraController();
}
