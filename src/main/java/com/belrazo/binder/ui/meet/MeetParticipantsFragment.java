/*
 * Hosts the meet's participant list as a child fragment. onCreate first makes sure the application
 * is initialized, then creates a LiveMeetPresenter and binds it with a null model. onViewCreated
 * puts the list fragment in the IdRes.ul container, gives it this fragment as parent, and attaches
 * the presenter to this view. This means onCreate must run before onViewCreated for the presenter
 * to be attached.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.MeetParticipantListFragment;

import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.util4.FragmentUtil;

public class MeetParticipantsFragment extends AbsMeetFragment {
    private static final String TAG14 = MeetParticipantsFragment.class.getSimpleName();

    private MeetParticipantListFragment participantFragment;


    ///////////////////////////////////////////////////////////
    // Override
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Close the hosting activity when the application is not initialized
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            getActivity().finish();
            return;
        }

        mPresenter = new LiveMeetPresenter();
        mPresenter.bindModel(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentManager fm = super.getChildFragmentManagerCached();

        // Create the fragment
        participantFragment = (MeetParticipantListFragment) FragmentUtil.findFragmentById(fm, IdRes.ul);
        if (participantFragment == null) {
            participantFragment = new MeetParticipantListFragment();
            FragmentUtil.addFragmentWithBundle(fm, participantFragment, null, IdRes.ul);
        }
        // Runs on both the new and the restored path, so a restored child also gets its parent
        // reference.
        participantFragment.setParent(this);
        if (mPresenter != null ) {
            mPresenter.attachView(this);
        }
    }

    @Override
    protected void onMeetFinish() {
        super.onMeetFinish();
    }

    ///////////////////////////////////////////////////////////////////
    // Protected Methods

    @Override
    protected void endMeetFiles(){
        // Ending the meet's files is left to the base class's processEndMeetFiles.
        super.processEndMeetFiles();
    }

}
