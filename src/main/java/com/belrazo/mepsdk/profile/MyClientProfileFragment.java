/*
 * Fills in a client's own profile page from the signed-in member that SessionManager returns when
 * the view is created. Taps on the cover and back views go to the ProfileCallback set through
 * setCallback. Nothing comes from arguments, and the name and email are read fresh each time the
 * view is made.
 */
package com.belrazo.mepsdk.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmelor.pestdaily.R;

import app.model.Member;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;

/**
 * A client user's own settings page: the user's name and email on a cover; tapping the cover or
 * back goes to the ProfileCallback.
 */
public class MyClientProfileFragment extends BaseViewFragment {

    public interface ProfileCallback {
        void onCoverClick();

        void onBack();
    }

    private ProfileCallback callback;

    /**
     * Optional; while it is unset, taps on the cover and back views do nothing.
     */
    public void setCallback(ProfileCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_client_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Member me = SessionManager.getInstance().getCurrentUser();
        // With no current user, the name and email views keep their layout text.
        if (me != null) {
            ((TextView) view.findViewById(R.id.client_profile_name)).setText(me.getDisplayName());
            ((TextView) view.findViewById(R.id.client_profile_email)).setText(me.getDisplayEmail());
        }
        // The callback is looked up at tap time, so it can be set after the view exists.
        view.findViewById(R.id.client_profile_cover).setOnClickListener(v -> {
            if (callback != null) {
                callback.onCoverClick();
            }
        });
        view.findViewById(R.id.client_profile_back).setOnClickListener(v -> {
            if (callback != null) {
                callback.onBack();
            }
        });
    }
}
