/*
 * Callbacks for a loaded signature file, closing the screen, and upload errors.
 */
package esign

import app.model.SignDocument
import app.ui.base.BaseView

interface SigneeView : BaseView {
    fun onSignatureFileLoaded(file: SignDocument)
    fun closeScreen()
    fun showUploadError(quotaExceeded: Boolean)
}
