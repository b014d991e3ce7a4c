/*
 * Records a created image file against its upload entry and notifies the view model, or reports
 * the failure for that entry.
 */
package com.belrazo.binder.ui.action

import app.meet3.ResultListener
import app.model.BinderFile
import app.files.FileInfo
import com.belrazo.util.Log

class CreateImageFileCallback(private val viewModel: ActionViewModel<*>,
                              private val fileInfo: FileInfo): ResultListener<BinderFile> {
    override fun onSuccess(file: BinderFile?) {
        Log.d("ActionViewModel", "createImageFile() onCompleted")
        // Keyed by the FileInfo's uuid. A null file throws here, before the map or the live data
        // change.
        viewModel.uploadedFilesMap[fileInfo.getUuid()] = file!!
        viewModel.uploadedFileLiveData.postValue(fileInfo)
        viewModel.onFileAttached(file)
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "createImageFile() onError, errorCode={}, message={}", errorCode, message)
        viewModel.postUploadFailure(
            fileInfo,
            ServerActionError(errorCode, message)
        )
    }
}
