package com.belrazo.binder.ui.meet.participant;

import java.util.List;

import app.model.SessionRoster;

/** One section of the participant list: its type (1 pending, 2 joined, 3 waiting room), title and rosters. */
class ParticipantSection {
    private final int type;
    private final String title;
    private final List<SessionRoster> participants;

    ParticipantSection(int type, String title, List<SessionRoster> participants) {
        this.type = type;
        this.title = title;
        this.participants = participants;
    }

    int getType() {
        return type;
    }

    String getTitle() {
        return title;
    }

    List<SessionRoster> getParticipants() {
        return participants;
    }
}
