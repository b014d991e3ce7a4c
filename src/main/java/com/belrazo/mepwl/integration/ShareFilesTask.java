/*
 * Copies the shared files on an IO thread so the send can continue on Android 11 and later.
 * doInBackground copies every URI from the callback's list into scratch space and replaces
 * EXTRA_STREAM on the callback's intent with the copies. Success dismisses the progress dialog and
 * resumes handleSendAction with that same intent. Failure dismisses the dialog and finishes the
 * activity.
 */
package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import app.util5.UriUtil;

class ShareFilesTask extends ThreadUtils.Task<Boolean> {

    final StoragePermissionCallback callback;

    @Override
    public Boolean doInBackground() {
        List<Uri> fileList = UriUtil.persistAllToScratchSpace(callback.list);
        // The returned list is cast to ArrayList, because putParcelableArrayListExtra requires
        // one.
        callback.intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) fileList);
        return true;
    }

    @Override
    public void onSuccess(Boolean aBoolean) {
        ProgressDialogManager.dismissDialog();
        callback.activity.handleSendAction(callback.intent);
    }

    @Override
    public void onFail(Throwable e) {
        ProgressDialogManager.dismissDialog();
        e.printStackTrace();
        callback.activity.finish();
    }

    @Override
    public void onCancel() {
    }

    ShareFilesTask(StoragePermissionCallback callback) {
        this.callback = callback;
    }
}
