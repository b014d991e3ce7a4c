/*
 * Receives the reassign picker's outcome for ChatSettingActivity. On success it sends the new
 * value for the selected member's user id through a new BinderActionsFactory bound to the
 * activity's board, and ReassignCompleteListener handles that result. Error 120 shows the upgrade
 * dialog. Other errors show a yes/no dialog whose listener restarts the reassign for the same
 * member.
 */
package com.belrazo.mepsdk.domain;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.meet3.BinderActionsFactory;
import app.meet3.ApiClient;
import app.meet3.ResultListener;
import app.util4.UserCapUtil;

class ReassignListener implements ResultListener<String> {
    final OpenChatSetting.ChatSettingActivity activity;

    ReassignListener(OpenChatSetting.ChatSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String newValue) {
        ApiClient controller = new BinderActionsFactory(activity.binderObject);
        controller.updateTag(
                activity.selectedMember.getUserId(),
                newValue,
                new ReassignCompleteListener(this));
    }

    @Override
    public void onError2(int errorCode, String message) {
        if (errorCode == 120) {
            UserCapUtil.showUpgradeDialog(activity);
        } else {
            showReassignErrorDialog(errorCode == 3000);
        }
    }

    private void restartReassign(DialogInterface dialog, int which) {
        activity.startReassign(activity.selectedMember);
    }

    final void showReassignErrorDialog(boolean errorConflict) {
        AndroidUtils.showYesNoAlert(
                activity,
                errorConflict, this::restartReassign, null);
    }
}
