/*
 * Declares the view-side callbacks of an attachment flow, extending BaseView with result,
 * lifecycle-style and loading-state hooks.
 */
package app.attachment

import app.resource.AttachmentResource
import app.ui.base.BaseView

interface AttachmentActions : BaseView {

    fun onResult(requestCode: Int, data: String?)

    fun onCancel()

    fun onStart()

    fun onAttach2(attachment: AttachmentResource)

    fun onRetry()

    fun onFinish()

    fun setLoading(loading: Boolean)
}
