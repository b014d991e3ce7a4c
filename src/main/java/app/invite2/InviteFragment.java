/*
 * Shows the invite form as a child fragment. Toolbar menu clicks go to an InvitationSender that
 * onCreate builds with the same internal flag, and the sender lives until onDestroy releases it.
 */
package app.invite2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mepsdk.provision.InputUserInfoFragment;
import com.belrazo.mepsdk.provision.InvitationSender;
import com.google.android.material.appbar.MaterialToolbar;
import com.talmelor.pestdaily.R;

import app.ui.base.BaseViewFragment;

/**
 * Invite screen opened from the menus when the org uses secure links: it holds the invite form,
 * internal when "arg_invite_is_internal" is set, and its Invite item.
 */
public class InviteFragment extends BaseViewFragment {

    private InvitationSender sender;

    private boolean isInternal() {
        // No arguments means an external invite.
        return getArguments() != null && getArguments().getBoolean("arg_invite_is_internal", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here, before any view exists, so the toolbar listener in onViewCreated can reach
        // it.
        sender = new InvitationSender(requireActivity(), isInternal());
    }

    @Override
    public void onDestroy() {
        sender.release();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        // The sender's return value tells the toolbar whether the click was handled.
        toolbar.setOnMenuItemClickListener(sender::onOptionsItemSelected);
        // After recreation the child fragment manager restores the form itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, InputUserInfoFragment.newInstance(true, isInternal(), false, null), "InputUserInfoFragment")
                    .commit();
        }
    }
}
