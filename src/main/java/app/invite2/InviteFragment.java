package app.invite2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mepsdk.provision.InputUserInfoFragment;
import com.talmelor.pestdaily.R;

import app.ui.base.BaseFragment2;

/**
 * Invite screen opened from the menus when the org uses secure links: it holds the invite form,
 * internal when "arg_invite_is_internal" is set.
 */
public class InviteFragment extends BaseFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            boolean isInternal = args != null && args.getBoolean("arg_invite_is_internal", false);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, InputUserInfoFragment.newInstance(true, isInternal, false, null), "InputUserInfoFragment")
                    .commit();
        }
    }
}
