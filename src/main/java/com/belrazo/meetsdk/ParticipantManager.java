package com.belrazo.meetsdk;

import app.files.FileInfo;

import java.util.List;

/**
 * Lists session participants and reports additions and removals as lists, so one event may cover
 * several participants.
 */
public interface ParticipantManager {

    public interface ParticipantListener {

        /**
         * Called when participants added.
         *
         * @param sender       manager.
         * @param participants list of participants.
         */
        void onParticipantsAdded(ParticipantManager sender, List<Participant> participants);

        /**
         * Called when participants removed.
         *
         * @param sender       manager.
         * @param participants list of participants.
         */
        void onParticipantsRemoved(ParticipantManager sender, List<Participant> participants);
    }

    /**
     * @return list of participants.
     */
    public List<Participant> getParticipants();

    /**
     * Invite contact to the session
     */
    public void inviteContact(FileInfo contact, Callback<Void> callback);

    /**
     * Remove participant from list of participants.
     * @param participantId participant's id.
     * @param callback callback.
     */
    public void removeParticipant(String participantId, Callback<Void> callback);

}
