package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.meetsdk.ParticipantState;

import java.util.List;

/** The participant list inside a live meeting's screen. */
public class MeetParticipantListFragment extends ParticipantListFragment {

    /** The list keeps to itself; the meeting screen hosting it needs no call back. */
    public void setParent(AbsMeetFragment parent) {
    }

    @Override
    protected ParticipantAdapter createAdapter() {
        return new MeetParticipantAdapter(getContext());
    }

    @Override
    public void showErrorToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void onAudioUsersChanged(List<ParticipantState> participantStates) {
        refreshList();
    }
}
