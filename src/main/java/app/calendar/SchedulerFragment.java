package app.calendar;

import android.os.Bundle;

import com.belrazo.mepsdk.calendar.AbsSchedulerFragment;

import state.SaveStateHelper;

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
        SaveStateHelper.saveState(this,outState);
    }
}
