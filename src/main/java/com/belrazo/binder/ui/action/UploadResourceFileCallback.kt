package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.files.FileInfo
import app.model.BinderFile
import app.meet3.ResultListener

/**
 * Handles the result of uploading a resource file.
 */
internal class UploadResourceFileCallback(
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
        // Same handling as the other upload callback: the view model gets the file, the uploaded
        // BinderFile and the listener.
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
        // Uses placeholder arguments instead of string templates; the values appear only if Log
        // fills in the braces.
        Log.e("ActionViewModel", "uploadResourceFile() onError, errorCode={}, message={}", errorCode, message)
        viewModel.handleFileUploadError(
            fileInfo, ForbiddenActionError(errorCode, message), listener
        )
    }
}
