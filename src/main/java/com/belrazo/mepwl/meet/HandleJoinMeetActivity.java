package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;

import app.ui.base.BaseActivity2;

/**
 * Takes a meet link and hands it to the join screen, then closes.
 */
public class HandleJoinMeetActivity extends BaseActivity2 {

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
        if (uri != null) {
            PreJoinMeetingActivity.launchInfoInput(this, uri.getHost(), uri, null, false, false);
        }
        finish();
    }
}
