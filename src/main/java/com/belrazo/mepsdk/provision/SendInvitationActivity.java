package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelor.pestdaily.R;

import app.ui.base.BaseActivity2;

/**
 * Invites a person by name, email or phone through InputUserInfoFragment. The intents differ in
 * whether the invite is internal, the search text carried in, and what the invite was opened for
 * ("arg_invite_target").
 */
public class SendInvitationActivity extends BaseActivity2 {

    private static Intent buildIntent(Context context, boolean isInternal, int target, boolean canInviteUsers, String keyword) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        intent.putExtra("arg_is_invite_internal", isInternal);
        intent.putExtra("arg_invite_target", target);
        intent.putExtra("arg_can_invite_users", canInviteUsers);
        intent.putExtra("arg_search_text", keyword);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getInviteInternalIntent(Context context) {
        return buildIntent(context, true, 0, false, null);
    }

    public static Intent getOpenRelationChatIntent(Context context, boolean canInviteUsers) {
        return buildIntent(context, false, 1, canInviteUsers, null);
    }

    public static Intent getOpenProfileIntent(Context context, boolean canInviteUsers) {
        return buildIntent(context, false, 2, canInviteUsers, null);
    }

    public static Intent getDirectConversationIntent(Context context, boolean isInternal, String keyword) {
        return buildIntent(context, isInternal, 3, false, keyword);
    }

    public static Intent getGroupConversationIntent(Context context, boolean isInternal, String keyword) {
        return buildIntent(context, isInternal, 4, false, keyword);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, InputUserInfoFragment.newInstance(true,
                            intent.getBooleanExtra("arg_is_invite_internal", false), true,
                            intent.getStringExtra("arg_search_text")), "InputUserInfoFragment")
                    .commit();
        }
    }
}
