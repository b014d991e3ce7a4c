package acknowledge

import app.model.Binder4
import app.ui.base.BaseView

interface AcknowledgeReviewView : BaseView {
    fun showPendingAttachments(attachments: MutableList<Binder4>?)

    fun showAcknowledgedAttachments(attachments: MutableList<Binder4>?)

    /**
     * The presenter passes only attachments whose original file is not deleted.
     */
    fun showUnacknowledgedAttachments(attachments: List<Binder4>?)

    fun showFailedAttachments(attachments: MutableList<Binder4>?)
}
