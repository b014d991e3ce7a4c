package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.talmelor.pestdaily.R;

import app.meeting.MeetingLinkUtils;
import app.meeting.join.JoinMeetingViewModel;
import app.model.UserBinder;
import app.resource.LoadResult;
import app.ui.base.BaseFragmentHostActivity;
import app.util4.AppViewModelFactory;

/**
 * Takes a meet link, looks its meeting up by the link's session code and hands the meeting on as a
 * meeting binder is (MeetingLinkUtils.handleMeetingBinder2: signed-in users join, or go to the
 * password or waiting room; others to the join screen); a meeting not found shows so. Closes once
 * the next screen covers it, or when that dialog is dismissed.
 */
public class HandleJoinMeetActivity extends BaseFragmentHostActivity {

    public static void start(Context context, Uri uri) {
        startWithOptions(context, uri, null, null);
    }

    public static void startWithOptions(Context context, Uri uri, Bundle joinOptions, Bundle joinExtras) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.setData(uri);
        if (joinOptions != null) {
            intent.putExtra("join_options", joinOptions);
        }
        if (joinExtras != null) {
            intent.putExtra("join_extras", joinExtras);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String sessionCode = uri != null ? uri.getQueryParameter("sessioncode") : null;
        if (sessionCode == null) {
            finish();
            return;
        }
        JoinMeetingViewModel model = new ViewModelProvider(this, AppViewModelFactory.getDefault()).get(JoinMeetingViewModel.class);
        model.getMeetingStatusLiveData().observe(this, result -> {
            if (result.getState() == LoadResult.LoadState.COMPLETED) {
                MeetingLinkUtils.handleMeetingBinder2(this, uri.getHost(), uri, result.getData());
            } else if (result.getState() == LoadResult.LoadState.FAILED) {
                if (result.getErrorCode() == 2083) {
                    MeetingLinkUtils.showUnableToJoinDialog(this);
                } else {
                    AndroidUtils.showAlertDialog(this, R.string.Meeting_Doesnt_Exist, R.string.This_meeting_was_likely_canceled_by_the_host, R.string.Dismiss, (di, id) -> finish(), 0, null, false);
                }
            }
        });
        model.queryMeetingById(sessionCode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
