package com.belrazo.meetsdk;

/**
 * The id is a long here, while removeParticipant in ParticipantManager takes a String id.
 */
public interface Participant {
    /**
     * return unique id of the user.
     * @return unique id.
     */
    public String getId();

    public long getCreatedTime();

    public long getSequence();

    /**
     * @return participant state.
     */
    public ParticipantState getState();
}
