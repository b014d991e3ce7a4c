package com.belrazo.binder.ui.action

import app.meet3.ResultListener
import app.model.BinderFile
import app.util4.ChatFileUtils
import com.belrazo.util.Log

/**
 * a callback to get the converted string of sub-files' data: the value made unique among the
 * sub-files' names
 */
class SubFilesToStringCallback(private val callback: ResultListener<String?>, private val value: String)
    : ResultListener<List<BinderFile?>> {
    override fun onSuccess(files: List<BinderFile?>?) {
        callback.onSuccess(ChatFileUtils.makeUniqueNameFromItems(value, files?.filterNotNull()))
    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
        // Reporting null through onSuccess lets the caller go on without a separate error path.
        callback.onSuccess(null)
    }
}
