package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The send-invitation screen: the user info input over the invite kind in the intent (internal
 * user or client, with the search text to start from). The extras "extra_email_off" and
 * "extra_create_blank_workflow" are handed to the screen's {@link UserProvisionViewModel}.
 */
public class SendInvitationActivity extends MXStackActivity {

    private InvitationSender sender;

    private static Intent createIntent(Context context, boolean isInviteInternal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        // A context that is not an activity has no task to start the screen in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("primary_fragment_clazz", InputUserInfoFragment.class.getName());
        intent.putExtra("primary_fragment_args",
                InputUserInfoFragment.newInstance(true, isInviteInternal, true, searchText).getArguments());
        return intent;
    }

    public static Intent getInviteInternalIntent(Context context) {
        return createIntent(context, true, null);
    }

    /** A client invite from the timeline; a user who can invite users creates the client's workflow. */
    public static Intent getOpenRelationChatIntent(Context context, boolean createBlankWorkflow) {
        Intent intent = createIntent(context, false, null);
        intent.putExtra("extra_create_blank_workflow", createBlankWorkflow);
        return intent;
    }

    /** A client invite from the profile; a user who can invite users creates the client's workflow. */
    public static Intent getOpenProfileIntent(Context context, boolean createBlankWorkflow) {
        Intent intent = createIntent(context, false, null);
        intent.putExtra("extra_create_blank_workflow", createBlankWorkflow);
        return intent;
    }

    public static Intent getDirectConversationIntent(Context context, boolean isInviteInternal, String keyword) {
        return createIntent(context, isInviteInternal, keyword);
    }

    public static Intent getGroupConversationIntent(Context context, boolean isInviteInternal, String keyword) {
        return createIntent(context, isInviteInternal, keyword);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserProvisionViewModel viewModel = new ViewModelProvider(this).get(UserProvisionViewModel.class);
        viewModel.setCreateBlankWorkflowEnabled(getIntent().getBooleanExtra("extra_create_blank_workflow", false));
        viewModel.setSendEmailNotification(!getIntent().getBooleanExtra("extra_email_off", false));
        Bundle args = getIntent().getBundleExtra("primary_fragment_args");
        sender = new InvitationSender(this, args != null && args.getBoolean("arg_is_invite_internal", false));
    }

    @Override
    protected void onDestroy() {
        sender.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sender.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return sender.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
