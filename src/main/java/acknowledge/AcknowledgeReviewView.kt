package acknowledge

import app.model.Binder4
import app.ui.base.BaseView

interface AcknowledgeReviewView : BaseView {
    fun onAttachmentsAdded(added: List<Binder4>?)

    fun onAttachmentsUpdated(updated: List<Binder4>?)

    /**
     * The presenter passes only attachments whose original file is not deleted.
     */
    fun setAttachments(items: List<Binder4>)

    fun onAttachmentsRemoved(removed: List<Binder4>?)
}
