package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.files.FileInfo
import app.model.BinderFile
import app.meet3.ResultListener

internal class UploadMXFileCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: FileInfo,
    private val listener: ResultListener<BinderFile>
) : ResultListener<BinderFile> {
    /**
     * Called when the asynchronous operation succeeds.
     *
     * @param response The response to the asynchronous method call.
     */
    override fun onSuccess(response: BinderFile) {
        // Success and failure both go through the view model, which receives the caller's listener
        // to report the final result.
        Log.d("ActionViewModel", "uploadResourceFile onCompleted")
        viewModel.handleFileUploadSuccess(fileInfo, response, listener)
    }

    /**
     * Called when the asynchronous operation fails.
     *
     * @param errorCode The error code of this error.
     * @param message   The error message of this error.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadMXFile() onError, errorCode=$errorCode, message=$message")
        // The raw error code and message are wrapped in a ForbiddenActionError before reaching the
        // view model, together with the listener to notify.
        viewModel.handleFileUploadError(
            fileInfo, ForbiddenActionError(errorCode, message), listener
        )
    }
}
