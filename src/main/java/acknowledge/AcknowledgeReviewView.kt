/*
 * Callbacks a presenter uses to hand reference entries to the screen, as a full list or as added,
 * updated and removed batches.
 */
package acknowledge

import app.model.ReferenceEntry
import app.ui.base.BaseView

interface AcknowledgeReviewView : BaseView {
    fun onAttachmentsAdded(added: List<ReferenceEntry>?)

    fun onAttachmentsUpdated(updated: List<ReferenceEntry>?)

    fun setAttachments(items: List<ReferenceEntry>)

    fun onAttachmentsRemoved(removed: List<ReferenceEntry>?)
}
