/*
 * Declares the roster actions the participant screen asks its presenter for; the presenter is
 * attached to a MeetParticipantView and takes no model. Most actions take the selected
 * SessionRoster, while inviteMembers reports its outcome later through a ResultListener.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.meetsdk.ParticipantState;

import java.util.List;

import app.ui.base.Presenter;

import app.model.GroupMembership;
import app.model.SessionRoster;

import app.meet3.ResultListener;

public interface ParticipantPresenter extends Presenter<MeetParticipantView, Void> {
    void reinviteParticipant(SessionRoster userRoster);
    void leaveVoip();
    void makePresenter(SessionRoster userRoster);
    void makeHost(SessionRoster roster);
    void muteAll();
    void removeParticipant(SessionRoster userRoster);
    void unmuteSelf();
    void unmuteSelfFromMenu();
    void muteParticipant(SessionRoster userRoster);
    void unmuteParticipant(SessionRoster userRoster);
    void inviteMembers(List<ParticipantState> rosters, ResultListener<List<ParticipantState>> rosterListener);
    List<GroupMembership> getInvitedMembers();
    boolean isActive();
}
