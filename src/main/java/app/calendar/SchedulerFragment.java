package app.calendar;

import android.os.Bundle;

import com.belrazo.mepsdk.calendar.AbsSchedulerFragment;

import icepick.Icepick;

/**
 * SchedulerFragment with save state.
 */
public class SchedulerFragment extends AbsSchedulerFragment {

    /**
     * The base state is saved first, then SaveStateHelper adds this fragment's own fields to the
     * same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this,outState);
    }
}
