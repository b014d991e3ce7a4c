/*
 * Settings screen whose single switch mirrors the auto-sync flag in the shared profile config.
 * With a network connection, a user toggle writes the new value through setAutoSync. Offline, or
 * when the write reports an error, refreshSwitch puts the switch back to the stored flag. The
 * refreshing flag separates those programmatic updates from user toggles, and the up button
 * flushes the interactor's queue and finishes the activity.
 */
package app.binder.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import app.ui.base.PresenterFragment;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

public class ToggleSettingsFragment extends PresenterFragment {
    private Toolbar toolbar;
    private SwitchCompat switchView;
    /**
     * True only while refreshSwitch calls setChecked.
     */
    private boolean refreshing;

    private void setupToolbar() {
        // Without an activity the toolbar is left unconfigured.
        if (getActivity() == null)
            return;

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(DrawableResources.homeAsUpIcon);
    }

    /**
     * Reads the stored flag, not the UI, so calling it after a failed write undoes the user's
     * toggle. It can fire the checked-change listener, but onSwitchToggled ignores that call.
     */
    private void refreshSwitch() {
        if (switchView != null) {
            refreshing = true;
            switchView.setChecked(MyProfileInteractorImpl.getInstance().getConfig().isAutoSync());
            refreshing = false;
        }
    }

    private void onSwitchToggled() {
        if (switchView == null || refreshing)
            return;

        if (!AndroidUtils.isNetworkConnected(getActivity())) {
            // Offline, no write is attempted; the switch is reverted and an error dialog is shown.
            refreshSwitch();
            AndroidUtils.showErrorDialog(getActivity(), null);
            return;
        }

        // The switch already shows the new value, and that value is sent as is; for example,
        // turning it on sends true.
        boolean sync = switchView.isChecked();
        // Success needs no handling because the switch already matches; only a failure needs a
        // revert.
        MyProfileInteractorImpl.getInstance().setAutoSync(sync, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) { }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                // Restore the switch to the stored value when the update fails
                refreshSwitch();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the up-arrow item set up in setupToolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Queued profile changes are flushed before leaving.
            MyProfileInteractorImpl.getInstance().flushQueue();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        // Needs toolbar assigned first, because it becomes the support action bar.
        setupToolbar();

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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentToggleSettings, container, false);
    }
}
