/*
 * Receives the storage permission outcome for a share and holds the activity, the stream URIs and
 * the original intent that ShareFilesTask later reads. On a grant under Android 11 or later, it
 * shows a progress dialog and runs ShareFilesTask on ThreadUtils' IO pool. On earlier versions it
 * passes the intent straight to handleSendAction. On denial it dismisses progress and finishes the
 * activity only when showRational is false.
 */
package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.os.Build;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.List;

import permission.PermissionRequester;

class StoragePermissionCallback implements PermissionRequester.RationaleCallback {

    /**
     * Same tag as the activity, so share logs from both appear together.
     */
    private static final String TAG = "MoxoSchemeActivity";

    final MoxoSchemeActivity activity;
    final List list;
    final Intent intent;

    @Override
    public void onPermissionResult(int requestCode) {
        Log.d(TAG, "onAllPermissionsGranted: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+, scratch space
            ProgressDialogManager.showDefault(activity);
            ThreadUtils.executeByIo(new ShareFilesTask(this));
        } else {
            activity.handleSendAction(intent);
        }
    }

    @Override
    public void onRationaleResult(int requestCode, boolean showRational) {
        Log.w(TAG, "onAnyPermissionDenied: showRationale={}", showRational);
        ProgressDialogManager.dismissDialog();
        if (!showRational) {
            activity.finish();
        }
    }

    StoragePermissionCallback(MoxoSchemeActivity activity, List list, Intent intent) {
        this.activity = activity;
        this.list = list;
        this.intent = intent;
    }
}
