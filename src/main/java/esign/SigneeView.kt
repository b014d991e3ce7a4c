package esign

import app.model.Document2
import app.ui.base.BaseView

/**
 * A view that shows a signature file and updates its enabled state.
 */
interface SigneeView : BaseView {
    fun onSignatureFileLoaded(file: Document2)
    fun closeScreen()
    fun showUploadError(quotaExceeded: Boolean)
}
