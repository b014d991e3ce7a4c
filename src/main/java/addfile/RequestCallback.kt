/*
 * Contract for a view that is told when a request is ready, when it fails with an error code and
 * message, and when it is dismissed.
 */
package addfile

import app.ui.base.BaseView

interface RequestCallback : BaseView {
    fun onReady()

    fun onError(errCode: Int, errMsg: String?)

    fun onDismiss()
}
