/*
 * Declares the callbacks the participant presenter drives: per-roster add, update and remove,
 * whole-list replacement and refresh, audio and recording state, invite success, and messages
 * passed as string resource ids.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.ParticipantState;

import java.util.List;

import app.ui.base.BaseView;

import app.model.SessionRoster;

public interface MeetParticipantView extends BaseView {
    void onParticipantAdded(SessionRoster roster);

    void showInviteSuccess();

    void showErrorToast(int resId);

    void onParticipantUpdated(SessionRoster roster);

    void refreshList();

    void setListItems(List<ParticipantState> participantStates);

    void onParticipantRemoved(SessionRoster roster);

    void onAudioUsersChanged(List<ParticipantState> participantStates);

    void onAudioStateChanged(List<AudioSession.ParticipantQuality> participantQualities);

    void setRsvpStatus(int res);

    void onRecordingStateChanged(boolean recording);
}
