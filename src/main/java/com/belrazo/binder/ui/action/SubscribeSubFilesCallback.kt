/*
 * Listener for a sub-file subscription that only logs errors.
 */
package com.belrazo.binder.ui.action

import app.meet3.ResultListener
import app.model.BinderFile
import com.belrazo.util.Log

class SubscribeSubFilesCallback : ResultListener<List<BinderFile>> {
    /**
     * The delivered list is not used here.
     */
    override fun onSuccess(files: List<BinderFile>?) {

    }

    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
    }
}
