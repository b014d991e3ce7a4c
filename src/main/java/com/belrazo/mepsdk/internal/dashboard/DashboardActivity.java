package com.belrazo.mepsdk.internal.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.dashboard.DashboardFragment;

import app.ui.base.BaseFragmentHostActivity;

/**
 * The signed-in home screen when the dashboard is on: it shows DashboardFragment full screen.
 * "tag" names the screen that asked for it (kept on the intent for the fragment).
 */
public class DashboardActivity extends BaseFragmentHostActivity {
    private static final String FRAGMENT_TAG = "DashboardFragment";

    /**
     * The class the org resolves (ClientProjectActivity on the free plan), the one showMepWindow lands on; with
     * extras (none set here), which the project screen copies into its fragments' arguments.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, Navigator.resolveActivityClass(DashboardActivity.class)).putExtras(new Bundle());
    }

    public static Intent newIntentWithTag(Context context, String tag) {
        return newIntent(context).putExtra("tag", tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), DashboardFragment.newInstance(false, false, false), FRAGMENT_TAG)
                    .commit();
        }
    }

    /** Brings the top of the dashboard (where ongoing meetings show) into view. */
    public void scrollToTop() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        View view = fragment == null ? null : fragment.getView();
        if (view instanceof NestedScrollView) {
            ((NestedScrollView) view).smoothScrollTo(0, 0);
        }
    }
}
