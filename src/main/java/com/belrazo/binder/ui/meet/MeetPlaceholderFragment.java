/*
 * Fragment that only inflates the meet placeholder layout and keeps it in contentView, adding no
 * behavior of its own.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutRes;
import app.ui.base.BaseViewFragment;

public class MeetPlaceholderFragment extends BaseViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragmentMeetPlaceholder, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Nothing beyond the base class setup happens here.
        super.onViewCreated(view, savedInstanceState);
    }
}
