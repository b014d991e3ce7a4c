/*
 * Shows a meeting's details from the intent's extras. start packs the meeting, the guest's join
 * data and the domain into the intent. onCreate unpacks the meeting and adds the fragment from
 * MepClientInternal.createMeetFragment, passing the meeting and the join data. When no meeting
 * arrives, the screen closes at once.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import app.meeting.join.JoinMeetingData;
import app.model.UserBinder;
import app.res.MepClientInternal;
import app.ui.base.BaseFragmentHostActivity;

/**
 * The details of a meeting that cannot be joined yet, with the join data the guest entered, so
 * the join can go on from there (MeetDetailsFragment in handler mode).
 */
public class MeetInfoActivity extends BaseFragmentHostActivity {

    /**
     * A null context returns silently. Each extra is added only when present, and an empty domain
     * is left out.
     */
    public static void start(Context context, UserBinder meeting, JoinMeetingData data, String domain) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MeetInfoActivity.class);
        if (meeting != null) {
            // The meeting is converted to UserBinderVO and wrapped with Parceler so it can travel
            // in the intent. onCreate unwraps it and turns it back with toUserBinder.
            intent.putExtra("meet", Parcels.wrap(UserBinderVO.fromUserBinder(meeting)));
        }
        if (data != null) {
            intent.putExtra("join_meeting_data", data);
        }
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        // A context that is not an Activity has no task to start into, so a new task is requested.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // After recreation the fragment manager restores the fragment, so adding it only on first
        // creation avoids a duplicate.
        if (savedInstanceState == null) {
            UserBinderVO vo = Parcels.unwrap(getIntent().getParcelableExtra("meet"));
            // Without a meeting there is nothing to show, so the screen closes.
            if (vo == null) {
                finish();
                return;
            }
            // The join data may be absent, and null is then passed to the fragment.
            JoinMeetingData data = getIntent().getParcelableExtra("join_meeting_data");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MepClientInternal.createMeetFragment(vo.toUserBinder(), data), "MeetDetailsFragment")
                    .commit();
        }
    }
}
