/*
 * Routes an invite-people broadcast to one of two screens: when the extras carry a true
 * binder_search flag, a member picker fragment opens in a stack activity; otherwise the invitation
 * activity starts. Both branches hand on the broadcast's extras unchanged, so the target screen
 * reads the keys the sender put in.
 */
package app.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.assignee.MemberPickerFragment;
import app.kit.IntentActions;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.invitation.InviteActivity;

public class InviteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (IntentActions.ACTION_INVITE_PEOPLE.equals(action)) {
            Bundle bundle = intent.getExtras();
            // A missing flag reads as false, which selects the invitation screen; other actions
            // are ignored entirely.
            boolean isBinderSearch = bundle.getBoolean("binder_search", false);
            if (isBinderSearch) {
                UiUtils.startStackActivityWithFragmentName(context, MXStackActivity.class, MemberPickerFragment.class.getName(), intent.getExtras());
            } else {
                Intent inviteIntent = InviteActivity.newIntent(context);
                inviteIntent.putExtras(intent.getExtras());
                context.startActivity(inviteIntent);
            }
        }
    }
}
