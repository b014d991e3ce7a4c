/*
 * Receives the result of a binder deletion and only logs it at debug level, whether it succeeds or
 * fails with a code and message.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.meet3.ResultListener

/**
 * Logs the result of deleting a binder.
 */
internal class DeleteBinderCallback : ResultListener<Void> {
    override fun onSuccess(void: Void?) {
        Log.d("ActionViewModel", "deleteBinder: success")
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.d("ActionViewModel", "deleteBinder: errorCode=$errorCode, message=$message")
    }
}
