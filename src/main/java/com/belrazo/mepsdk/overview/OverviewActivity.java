/*
 * Shows one of two list screens in a single container, chosen by an int "type" extra. The two
 * factory methods set it to 0 for OverviewFragment and 1 for ActionOverviewFragment, which also
 * gets an argument marking it as opened from here. onCreate makes the toolbar the action bar with
 * up navigation. It points the app bar's lift-on-scroll at the chosen fragment's list and adds the
 * fragment only if the container does not already hold one of that kind. Toolbar navigation closes
 * the screen with finish, and the home menu item goes through onBackPressed.
 */
package com.belrazo.mepsdk.overview;

import app.action.ActionOverviewFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.base.BaseFragmentHostActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import overview.OverviewFragment;

import app.res.IdRes;
import app.res.LayoutRes;

public class OverviewActivity extends BaseFragmentHostActivity {
    private MaterialToolbar toolbar;

    public static Intent newFilesIntent(Context ctx) {
        return buildIntent(ctx, 1);
    }

    public static Intent newOverviewIntent(Context ctx) {
        return buildIntent(ctx, 0);
    }

    private static Intent buildIntent(Context ctx, int type) {
        Intent intent = new Intent(ctx, OverviewActivity.class);
        // An Application context has no task to host the activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (ctx instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_overview);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        AppBarLayout appBar = (AppBarLayout) findViewById(IdRes.app_bar);

        // With no "type" extra this is -1, which matches no case, so only the toolbar is set up
        // and the container stays empty.
        int type = intent.getIntExtra("type", -1);
        FragmentManager fm = getSupportFragmentManager();
        Fragment overviewFragment = fm.findFragmentById(IdRes.overview_container);

        switch (type) {
            case 0:
                // After recreation the restored fragment already fills the container. Returning
                // early avoids adding a duplicate and also skips the lift-on-scroll setup below.
                if (overviewFragment instanceof OverviewFragment) {
                    return;
                }
                appBar.setLiftOnScrollTargetViewId(IdRes.overview_list);
                overviewFragment = new OverviewFragment();
                fm.beginTransaction()
                        .add(IdRes.overview_container, overviewFragment)
                        .commit();
                break;

            case 1:
                if (overviewFragment instanceof ActionOverviewFragment) {
                    return;
                }
                appBar.setLiftOnScrollTargetViewId(IdRes.action_overview_list);
                // Tells ActionOverviewFragment it was opened from this overview screen.
                Bundle bundle = new Bundle();
                bundle.putBoolean("arg_is_from_overview", true);

                overviewFragment = new ActionOverviewFragment();
                overviewFragment.setArguments(bundle);
                fm.beginTransaction()
                        .add(IdRes.overview_container, overviewFragment)
                        .commit();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item goes through onBackPressed, while the toolbar's own navigation click calls
        // finish directly.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onNavigationClicked(View v) {
        finish();
    }
}
