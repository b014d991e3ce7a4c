/*
 * Hosts the pre-join screens for a user joining a meeting without signing in, showing either an
 * info-input fragment or a guide-to-login fragment. The static launch helpers pack the meeting,
 * domain, link and meeting flags into extras and start the activity. onCreate and onNewIntent read
 * page_id from those extras and pick the fragment, which receives the whole extras bundle as its
 * arguments. A local broadcast with action action_anonymous_join_close finishes the activity; its
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.belrazo.mepwl.anonymous;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import app.ui.base.BaseFragmentHostActivity;

import app.model.UserBinder;

import app.meet.join.InfoInputBeforeJoinMeetingFragment;

/**
 * Entry of anonymous user.
 */
public class PreJoinMeetingActivity extends BaseFragmentHostActivity {
    /**
     * Closes this screen when any component posts the close action through the local broadcast
     * manager; the filter registered in onCreate only admits that action, and the check repeats
     * it.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_anonymous_join_close")) {
                finish();
            }
        }
    };

    /**
     * Opens the info-input page (page_id 0), carrying the meeting and its password and
     * waiting-room flags through to the fragment.
     */
    public static void launchInfoInput(
            Context context,
            @Nullable String domain,
            @Nullable Uri uri,
            @Nullable UserBinder binder,
            boolean isMeetingPasswordEnabled,
            boolean isWaitingRoomEnabled) {
        launch(context, domain, uri, binder, 0, isMeetingPasswordEnabled, isWaitingRoomEnabled);
    }

    /**
     * Opens the guide-to-login page (page_id 1); no meeting is passed and both flags are false.
     */
    public static void launchGuide(Context context, @Nullable String domain, @Nullable Uri uri) {
        launch(context, domain, uri, null, 1, false, false);
    }

    /**
     * Optional values are written only when present, so a fragment reading "meet", "domain" or
     * "arg_uri" must handle their absence; page_id and the two flags are always written. A pageId
     * other than 0 or 1 starts an activity that shows no fragment.
     */
    public static void launch(Context context,
                                  @Nullable String domain,
                                  @Nullable Uri uri,
                                  @Nullable UserBinder binder,
                                  int pageId,
                                  boolean isMeetingPasswordEnabled,
                                  boolean isWaitingRoomEnabled) {
        Intent intent = new Intent(context, PreJoinMeetingActivity.class);
        Bundle bundle = new Bundle();
        if (binder != null) {
            // The meeting travels as a UserBinderVO copy wrapped by Parceler, so the receiving
            // side must unwrap it with Parcels rather than read a UserBinder.
            UserBinderVO meet = new UserBinderVO();
            meet.copyFrom(binder);
            bundle.putParcelable("meet", Parcels.wrap(meet));
        }
        // A null or empty domain is left out, so the key is absent rather than holding an empty
        // string.
        if (!TextUtils.isEmpty(domain)) {
            bundle.putString("domain", domain);
        }
        if (uri != null) {
            bundle.putParcelable("arg_uri", uri);
        }
        bundle.putInt("page_id", pageId);
        bundle.putBoolean("is_meeting_password_enabled", isMeetingPasswordEnabled);
        bundle.putBoolean("is_waiting_room_enabled", isWaitingRoomEnabled);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * popBackStackImmediate finishes each pop before returning, so after count pops the back stack
     * read at the start is empty.
     */
    private void popAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fm.popBackStackImmediate();
        }
    }

    private void showGuideFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // If the guide is already present, the back stack is cleared first; the fragment is then
        // always rebuilt from the current intent so new extras take effect.
        Fragment guide = fm.findFragmentByTag("GuideToLoginBeforeJoinMeetingFragment");
        if (guide != null) {
            popAllFragments();
        }
        guide = GuideToLoginFragment.Companion.newInstance();
        Bundle extras = super.getIntent().getExtras();
        // The fragment gets the activity's extras directly, including page_id and the optional
        // meeting, domain and link.
        guide.setArguments(extras);

        fm.beginTransaction().replace(R.id.fragment_container, guide, "GuideToLoginBeforeJoinMeetingFragment").commit();
    }

    private void showInfoInputFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Same pattern as showGuideFragment: clear the back stack when this page is already
        // present, then replace the container with a fresh instance built from the current extras.
        Fragment infoInput = fm.findFragmentByTag("InfoInputBeforeJoinMeetingFragment");
        if (infoInput != null) {
            popAllFragments();
        }
        infoInput = InfoInputBeforeJoinMeetingFragment.newInstance();
        Bundle extras = super.getIntent().getExtras();
        infoInput.setArguments(extras);

        fm.beginTransaction().replace(R.id.fragment_container, infoInput, "InfoInputBeforeJoinMeetingFragment").commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_anonymous_join_close");
        // Paired with the unregister in onDestroy; because it goes through the local broadcast
        // manager, only broadcasts sent inside this app reach it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
        setContentView(R.layout.activity_anonymous_enter_name);

        // page_id defaults to 0, so an intent without it opens the info-input page; this runs even
        // when savedInstanceState is non-null, replacing any restored fragment with a fresh one.
        int pageId = getIntent().getIntExtra("page_id", 0);
        if (pageId == 0) {
            showInfoInputFragment();
        } else if (pageId == 1) {
            showGuideFragment();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // setIntent makes getIntent() return the new intent, so its page_id and extras are used.
        int pageId = getIntent().getIntExtra("page_id", 0);
        if (pageId == 0) {
            showInfoInputFragment();
        } else if (pageId == 1) {
            showGuideFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }
}
