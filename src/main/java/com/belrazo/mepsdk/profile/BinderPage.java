/*
 * Shows one user's profile as a fragment. newInstance keeps the user and board in fields and puts
 * the three hide flags in the arguments Bundle. onViewCreated fills in the name, email and phone,
 * and shows or hides the meet and edit buttons from those arguments. The meet, edit and close
 * clicks are only forwarded to the ProfileListener set through setListener4, and nothing is acted
 * on here.
 */
package com.belrazo.mepsdk.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmelor.pestdaily.R;

import app.model.Board;
import app.model.UserProfile;
import app.ui.base.BaseViewFragment;

/**
 * A user's profile page: name, email and phone, with chat/meet and edit buttons that the
 * "hide_chat_meet" and "hide_edit_button" arguments can hide. The clicks go to the ProfileListener.
 */
public class BinderPage extends BaseViewFragment {

    /**
     * Callbacks for the page's three buttons; the edit button calls onFabClick.
     */
    public interface ProfileListener {
        void onFabClick();

        void onMeetClick();

        void onClose();
    }

    private UserProfile user;
    private Board binder;
    private ProfileListener listener;

    public static BinderPage newInstance(UserProfile user, Board binder, boolean hideChatMeet,
                                         boolean hideEditButton, boolean hideChangePassword) {
        BinderPage fragment = new BinderPage();
        fragment.user = user;
        fragment.binder = binder;
        // The flags go in the arguments Bundle so they survive when the system recreates the
        // fragment, but user and binder are plain fields and come back null then.
        Bundle args = new Bundle();
        args.putBoolean("hide_chat_meet", hideChatMeet);
        args.putBoolean("hide_edit_button", hideEditButton);
        args.putBoolean("hide_change_password", hideChangePassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Optional: with no listener set, the button clicks do nothing.
     */
    public void setListener4(ProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_binder_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // A null user leaves the three text views with their layout defaults.
        if (user != null) {
            ((TextView) view.findViewById(R.id.profile_page_name)).setText(user.getDisplayName());
            ((TextView) view.findViewById(R.id.profile_page_email)).setText(user.getDisplayEmail());
            ((TextView) view.findViewById(R.id.profile_page_phone)).setText(user.getDisplayPhoneNumber());
        }
        View meetButton = view.findViewById(R.id.profile_page_meet);
        View editButton = view.findViewById(R.id.profile_page_edit);
        // Missing arguments read as false, so both buttons show. For example, hide_chat_meet true
        // with hide_edit_button false makes the meet button GONE and leaves the edit button
        // VISIBLE.
        meetButton.setVisibility(args != null && args.getBoolean("hide_chat_meet") ? View.GONE : View.VISIBLE);
        editButton.setVisibility(args != null && args.getBoolean("hide_edit_button") ? View.GONE : View.VISIBLE);
        // Each click reads the listener at click time, so a listener set after the view is built
        // still gets the clicks.
        meetButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMeetClick();
            }
        });
        editButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFabClick();
            }
        });
        view.findViewById(R.id.profile_page_close).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClose();
            }
        });
    }
}
