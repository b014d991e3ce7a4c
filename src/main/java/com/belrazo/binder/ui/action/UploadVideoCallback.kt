/*
 * Applies a video upload result to the view model. Both outcomes first dismiss the large-file
 * alert. Success stores the BinderFile under the file's uuid, publishes the FileInfo and attaches
 * the file; failure posts an ActionFailure.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.files.FileInfo
import app.model.BinderFile
import app.meet3.ResultListener

/**
 * Handles the result of uploading a video file.
 */
internal class UploadVideoCallback(
    private val viewModel: ActionViewModel<*>,
    private val fileInfo: FileInfo
) : ResultListener<BinderFile> {
    override fun onSuccess(file: BinderFile?) {
        viewModel.largeFileAlert.setValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
        viewModel.uploadedFilesMap[fileInfo.uuid] = file!!
        // The map entry is written before this value is set, so an observer reacting to it can
        // already find the uploaded file by uuid.
        viewModel.uploadedFileLiveData.value = fileInfo
        viewModel.onFileAttached(file)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "uploadVideo(), errorCode=$errorCode, message=$message")
        viewModel.largeFileAlert.setValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
        viewModel.postUploadFailure(fileInfo, ActionFailure(errorCode, message))
    }
}
