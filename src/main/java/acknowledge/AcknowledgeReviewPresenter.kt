/*
 * Connects a review item to a feed interactor and passes its reference entries to an attached
 * view. loadReview builds the interactor and forwards its feed add, update and delete events to
 * the view, while attachView starts a fetch of the current references. The interactor is lateinit,
 * so loadReview has to run before attachView or destroy, or reading it throws.
 */
package acknowledge

import app.meet3.FeedInteractor
import app.meet3.ResultListener
import app.meet3.TransactionFeedInteractor
import app.model.BinderTransaction as Attachment
import app.model.ReferenceEntry
import app.ui.base.BasePresenter
import com.belrazo.util.Log

class AcknowledgeReviewPresenter : BasePresenter<AcknowledgeReviewView, Attachment>() {

    /**
     * Set only by loadReview; fetchFlowAttachments and destroy read it.
     */
    lateinit var mInteractor: FeedInteractor

    private var review: Attachment? = null

    override fun destroy() {
        super.destroy()
        mInteractor.release()
    }

    /**
     * Keeps the review and starts listening for its changes; the three step callbacks do nothing,
     * so only reference entry changes reach the view.
     */
    fun loadReview(review: Attachment?) {
        this.review = review
        mInteractor = TransactionFeedInteractor()
        mInteractor.attach(review, object : FeedInteractor.FeedListener {
            override fun onStepsAdded(pending: List<Attachment.Step>?) {

            }

            override fun onStepsUpdated(pending: List<Attachment.Step>?) {

            }

            override fun onStepsDeleted(pending: List<Attachment.Step>?) {

            }

            override fun onFeedsAdded(attachments: MutableList<ReferenceEntry>?) {

                view?.onAttachmentsAdded(attachments);
            }

            override fun onFeedsUpdated(attachments: MutableList<ReferenceEntry>?) {

                view?.onAttachmentsUpdated(attachments)
            }

            override fun onFeedsDeleted(attachments: MutableList<ReferenceEntry>?) {

                view?.onAttachmentsRemoved(attachments)
            }
        })
    }

    override fun attachView(view: AcknowledgeReviewView?) {
        super.attachView(view)
        // Every attach issues a new fetch.
        fetchFlowAttachments()
    }

    /** Fetch attachments, skipping those whose original file was deleted */
    private fun fetchFlowAttachments() {
        mInteractor.fetchReferences(object : ResultListener<List<ReferenceEntry>?> {
            override fun onSuccess(result: List<ReferenceEntry>?) {
                Log.i(TAG, "fetchFlowAttachments: success")
                val binders: MutableList<ReferenceEntry> = ArrayList<ReferenceEntry>()
                // A null result counts as empty. For example, three entries where one has its
                // original file deleted reach the view as two.
                for (b in result.orEmpty()) {
                    if (!b.isOriginalFileDeleted()) {
                        binders.add(b)
                    }
                }
                view?.setAttachments(binders)
            }

            override fun onError2(errorCode: Int, message: String) {
                // Failures are only logged; the view gets no list.
                Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    companion object {
        private var TAG: String = "AcknowledgeReviewContract.Presenter"
    }
}
