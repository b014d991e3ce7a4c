/*
 * Settings screen with one switch bound to the shared profile interactor. The switch shows what
 * isLoggedIn reports, and a user toggle calls setNotifications with the inverse of the new checked
 * state. Toggling without a network connection puts the switch back to the isLoggedIn value and
 * shows an error dialog instead of writing. Going back flushes the interactor's queue before
 * finishing the activity.
 */
package app.binder.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import app.ui.base.PresenterFragment;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.res.IdRes;
import app.res.LayoutRes;

import app.meet3.MyProfileInteractorImpl;

public class PrivacySettingsFragment extends PresenterFragment {
    private Toolbar toolbar;
    private SwitchCompat switchView;
    /**
     * Set only while onSwitchToggled resets the switch, so the listener call caused by that
     * setChecked returns at once instead of re-entering.
     */
    private boolean resetting;

    private void onBackClicked(View view) {
        // Pending profile changes are flushed before the activity finishes.
        MyProfileInteractorImpl.getInstance().flushQueue();
        getActivity().finish();
    }

    private void refreshSwitch() {
        // Does nothing before the view has been created.
        if (switchView != null) {
            switchView.setChecked(MyProfileInteractorImpl.getInstance().isLoggedIn());
        }
    }

    private void onSwitchToggled() {
        if (switchView == null || resetting)
            return;

        if (!AndroidUtils.isNetworkConnected(getActivity())) {
            resetting = true;
            refreshSwitch();
            resetting = false;
            AndroidUtils.showErrorDialog(getActivity(), null);
            return;
        }

        // The stored flag is the inverse of the switch state
        boolean sync = !switchView.isChecked();
        // Example: switching the control on makes isChecked true, so false is written.
        MyProfileInteractorImpl.getInstance().setNotifications(sync);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        switchView = view.findViewById(IdRes.settingSwitch);
        // The initial state is set before the listener is attached, so it does not trigger a
        // write.
        refreshSwitch();

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchToggled();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentPrivacySettings, container, false);
    }
}
