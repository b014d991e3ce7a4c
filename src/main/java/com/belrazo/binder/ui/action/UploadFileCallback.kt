/*
 * Listens for the result of a file upload and only logs it: success at debug level without the
 * returned file, failure at error level with its code and message.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.model.BinderFile
import app.meet3.ResultListener

/**
 * Logs the result of uploading a file.
 */
internal class UploadFileCallback : ResultListener<BinderFile> {
    override fun onSuccess(f: BinderFile?) {
        Log.d("ActionViewModel", "uploadFile: success")
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadFile: errorCode=$errorCode, message=$message")
    }
}
