package com.belrazo.binder.ui.form

import app.meet3.EventNotifier
import app.model.Resource
import app.util2.LogUtil

/**
 * Turns EventNotifier results into the optional lambdas. On success it ignores the three URLs and
 * passes back the resource given at construction. On error it forwards the code and message. A
 * null lambda means the event is only logged.
 */
class PublicUrlCallback(private val success: ((Resource) -> Unit)?, private val resource: Resource, private val failure: ((Int, String?) -> Unit)?) : EventNotifier {
    override fun notifyEvent(viewUrl: String, pictureUrl: String, downloadUrl: String) {
        LogUtil.logInfo("FormViewModel", "onRequestPublicViewUrlSuccess: ")
        success?.invoke(resource)
    }

    override fun notifyError(code: Int, message: String?) {
        LogUtil.logError("FormViewModel", "onRequestPublicViewUrlFailed() called with: code = $code, message = $message")
        failure?.invoke(code, message)
    }

}
