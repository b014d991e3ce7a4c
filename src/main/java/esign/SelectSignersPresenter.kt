/*
 * Sends a signature file to its signers through a chain of asynchronous service calls.
 * startSigning copies the file into the destination binder; first it syncs a local binder or, when
 * asked, switches to the user's current binder. prepareSigners then removes signees already marked
 * submitted, along with their signature elements, and assigns the pending ones. uploadAndSend
 * renames the file if its title collides and reports the loaded file to the attached SigneeView.
 * Each step runs in the previous call's success callback, and every failure hides progress and
 * shows an upload error. init must run before startSigning, and destroy undoes its EventBus
 * registration and session.
 */
package esign

import app.ui.base.Presenter
import com.belrazo.util.Log
import app.core.TermsManager
import app.event.UserBinderEvent
import app.meetings.model.BusEvent
import app.util6.ContactRequest
import app.model.Board
import app.model.SignDocument
import app.model.Element
import app.model.GroupMembership
import app.model.SignatureRequest
import app.model.UserBinder
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.FileManager
import app.meet3.ResultListener
import app.meet3.SignatureFileService
import app.util4.ChatFileUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SelectSignersPresenter : Presenter<SigneeView, SignDocument> {
    /**
     * Set by attachView and cleared by detachView. All calls on it are null-safe, so callbacks
     * that arrive after detaching do nothing.
     */
    var view: SigneeView? = null
        private set
    /**
     * lateinit, so it is created in init. Any signing call made before init throws.
     */
    lateinit var mInteractorImpl: SignatureFileService
    /**
     * This is created lazily by startSession or replaced by createBinderAndSign. destroy
     * disconnects whichever instance is current.
     */
    private var sessionManager: ApiClient? = null
    /**
     * Holds the copy made by the last copySignatureFile. A non-null value makes the next
     * startSigning delete it before copying again.
     */
    private var file: SignDocument? = null

    /**
     * On the first call it only opens a session for the binder. The delete of the stored file
     * happens when the session reports an online change. Later calls reuse the open session and
     * delete the file at once. In both cases callback receives the result of deleteItem.
     */
    private fun startSession(binderId: String, callback: ResultListener<Void>) {
        if (sessionManager == null) {
            sessionManager = BinderActionsFactory()
            sessionManager?.setEventListener(object : ApiClient.EventListener2 {
                override fun onSyncStarted() {
                }

                override fun onSyncFinished() {
                }

                override fun onOnlineChanged(online: Boolean) {
                    // Every online change deletes the stored file, if one is still set, and passes
                    // the result to the caller's callback.
                    file?.let { sessionManager?.deleteItem(it, callback) }
                }

                override fun onLogin() {
                }

                override fun onLogout() {
                }

                override fun onReset() {
                }

                override fun onConnected() {
                }

                override fun onDisconnected() {
                }

                override fun onItemChanged(item: ApiClient.ItemRecord) {
                }

                override fun onItemsLoaded(items: List<GroupMembership>) {
                }

                override fun onItemsUpdated(items: List<GroupMembership>) {
                }

                override fun onItemsRemoved(items: List<GroupMembership>) {
                }

                override fun onProgress(item: GroupMembership, timestamp: Long) {
                }

                override fun onFailure(code: Int, message: String) {
                }

                override fun onErrorCode(code: Int, message: String) {
                }

                override fun onWarning(code: Int, message: String) {
                }

                override fun onStatus(status: Int) {
                }
            })
            // Start the session
            sessionManager?.fetchDetails(binderId, null)
        } else {
            file?.let { sessionManager?.deleteItem(it, callback) }
        }
    }

    /**
     * It does not upload anything. It lists the binder's signature files and picks a title: the
     * requested one, or a unique variant when the title already appears more than once. The result
     * always arrives through onSuccess.
     */
    private fun uploadFile(objectId: String, title: String, callback: ResultListener<String>) {
        val binder = Board(objectId)
        val interactor = FileManager()
        // The temporary FileManager is released in both callbacks once a name has been chosen.
        interactor.initWithListeners(binder, null, null)
        interactor.subscribeSignatureFiles2(object : ResultListener<List<SignDocument>> {
            override fun onSuccess(result: List<SignDocument>) {
                val fileNames = result.map { d -> d.name }
                // A count above one means a name collision. For example, with names ["Deed",
                // "Deed", "Plan"] and title "Deed", the count is 2, so makeUniqueName is used.
                // With ["Deed", "Plan"] the count is 1, and "Deed" is kept.
                if (fileNames.count { s -> title == s } > 1) {
                    callback.onSuccess(ChatFileUtils.makeUniqueName(title, fileNames))
                } else {
                    // Without a collision the requested title is used as it is.
                    callback.onSuccess(title)
                }
                interactor.release()
            }

            override fun onError2(code: Int, message: String) {
                // A failed listing is not treated as an error; the requested title is used
                // unchanged.
                callback.onSuccess(title)
                interactor.release()
            }
        })
    }

    /**
     * It fetches the user's current binder and opens a session on it. On the session's online
     * change, it calls startSigning again with that binder as destination and createNewBinder
     * false. originalBinderId remains the copy source.
     */
    private fun createBinderAndSign(originalBinderId: String, signatureFileId: String, signers: List<SignatureRequest>, title: String) {
        TermsManager.getInstance().newFileService().getCurrentItem(object : ResultListener<UserBinder> {
            override fun onSuccess(result: UserBinder?) {
                // This replaces any earlier session without disconnecting it.
                sessionManager = BinderActionsFactory()
                sessionManager?.setEventListener(object : ApiClient.EventListener2 {
                    override fun onSyncStarted() {
                    }

                    override fun onSyncFinished() {
                    }

                    override fun onOnlineChanged(online: Boolean) {
                        // This runs on every online change reported by this session, not only the
                        // first.
                        startSigning(originalBinderId, result!!.id, signatureFileId, signers, title, false)
                    }

                    override fun onLogin() {
                    }

                    override fun onLogout() {
                    }

                    override fun onReset() {
                    }

                    override fun onConnected() {
                    }

                    override fun onDisconnected() {
                    }

                    override fun onItemChanged(item: ApiClient.ItemRecord) {
                    }

                    override fun onItemsLoaded(items: List<GroupMembership>) {
                    }

                    override fun onItemsUpdated(items: List<GroupMembership>) {
                    }

                    override fun onItemsRemoved(items: List<GroupMembership>) {
                    }

                    override fun onProgress(item: GroupMembership, timestamp: Long) {
                    }

                    override fun onFailure(code: Int, message: String) {
                    }

                    override fun onErrorCode(code: Int, message: String) {
                    }

                    override fun onWarning(code: Int, message: String) {
                    }

                    override fun onStatus(status: Int) {
                    }
                })
                // Start the session
                sessionManager?.fetchDetails(result!!.id, null)
            }

            override fun onError2(code: Int, errorMsg: String) {
                view?.hideProgress()
                // The flag passed to showUploadError is whether the error code equals 3000. The
                // same rule is used in every error callback in this class.
                view?.showUploadError(code == 3000)
            }
        })

    }

    /**
     * Each entry in signers is matched by position to file.orderedSignees. Submitted signers keep
     * their signee id and signature elements for removal. For pending signers, the signee id is
     * kept along with the email of the user to assign.
     */
    private fun prepareSigners(binderId: String, file: SignDocument, signers: List<SignatureRequest>, title: String) {
        val existingSigners = file.orderedSignees
        val existingSignersToUpdate = mutableListOf<String>()
        val newSignersToUpdate = mutableListOf<String>()
        val newSignerEmails = mutableListOf<String>()
        val signatureElements = mutableListOf<Element>()
        // indexOf returns the first equal entry, so signers that compare equal resolve to the same
        // signee. orderedSignees must have at least as many entries as signers.
        signers.forEach { signer ->
            val existingSigner = existingSigners[signers.indexOf(signer)]
            if (signer.isSubmitted) {
                existingSignersToUpdate.add(existingSigner.id)
                signatureElements.addAll(existingSigner.elements)
            } else {
                newSignersToUpdate.add(existingSigner.id)
                newSignerEmails.add(signer.nextSigner.userId)
            }
        }

        // With no submitted signers, nothing needs removing and the pending signees are assigned
        // directly.
        if (existingSignersToUpdate.isEmpty()) {
            requestSignatures(binderId, file, newSignersToUpdate, newSignerEmails, title)
        } else {
            // Submitted signees' elements are grouped by the page they belong to, so
            // deleteSignatureElements2 is called once for each page that has any.
            for (page in file.pages) {
                val currentSignatureElements = mutableListOf<Element>()
                for (signature in signatureElements) {
                    if (signature.currentSignaturePage.equals(page.id)) {
                        currentSignatureElements.add(signature)
                    }
                }
                if (!currentSignatureElements.isEmpty()) {
                    // The success callback is empty, and sendToSigners below is called without
                    // waiting for these deletions to finish.
                    mInteractorImpl.deleteSignatureElements2(file.objectId, page.id, currentSignatureElements, object : ResultListener<Void> {
                        override fun onSuccess(result: Void?) {
                        }

                        override fun onError2(code: Int, errorMsg: String?) {
                            view?.hideProgress()
                            view?.showUploadError(code == 3000)
                        }
                    })
                }
            }
            // Delete the existing signee first
            sendToSigners(existingSignersToUpdate, file, binderId, newSignersToUpdate, newSignerEmails, title)
        }
    }

    /**
     * createNewBinder diverts to createBinderAndSign, which calls back here with it set to false.
     * Every other path ends in one of three ways: it calls itself again with adjusted state,
     * starts the copy, or reports an error.
     */
    fun startSigning(originalBinderId: String, dstBinderId: String, signatureFileId: String, signers: List<SignatureRequest>, title: String, createNewBinder: Boolean) {
        if (createNewBinder) {
            createBinderAndSign(originalBinderId, signatureFileId, signers, title)
            return
        }
        view?.showProgress()
        // A copy left from an earlier attempt is deleted first. file is cleared and the call
        // repeats whether the delete succeeds or fails, so this branch runs once per leftover
        // copy.
        if (file != null) {
            startSession(dstBinderId, object : ResultListener<Void> {
                override fun onSuccess(result: Void?) {
                    file = null
                    startSigning(originalBinderId, dstBinderId, signatureFileId, signers, title, createNewBinder)
                }

                override fun onError2(code: Int, errorMsg: String?) {
                    file = null
                    startSigning(originalBinderId, dstBinderId, signatureFileId, signers, title, createNewBinder)
                }
            })

            return
        }
        val targetBinder = Board(dstBinderId)
        // A local binder is synced first. The call repeats with the id returned by the sync, which
        // may differ from dstBinderId.
        if (targetBinder.isLocal) {
            ContactRequest.syncLocalBoard(dstBinderId, object : ResultListener<String> {
                override fun onSuccess(binderId: String?) {
                    class UserBinderResult : ResultListener<UserBinder> {
                        override fun onSuccess(result: UserBinder?) {
                            Log.i("c", "queryBinder: success==$result")
                            // The event carries the original local id together with the binder
                            // loaded for the synced id.
                            EventBus.getDefault().post(UserBinderEvent(null, dstBinderId, result))
                            startSigning(originalBinderId, binderId!!, signatureFileId, signers, title, createNewBinder)
                        }

                        override fun onError2(code: Int, message: String?) {
                            Log.e("SelectSignersForContentPresent", "queryBinder: errorCode={}, message={}", code, message)
                            view?.hideProgress()
                            view?.showUploadError(code == 3000)
                        }
                    }
                    TermsManager.getInstance().newFileService().getItemByToken(binderId!!, UserBinderResult())
                }

                override fun onError2(code: Int, errorMsg: String?) {
                    view?.hideProgress()
                    view?.showUploadError(code == 3000)
                }
            })
            return
        }
        // Copy the signature file
        mInteractorImpl.copySignatureFile(originalBinderId, dstBinderId, signatureFileId, true, object : ResultListener<SignDocument> {
            override fun onSuccess(result: SignDocument?) {
                // The copy is stored so that a later startSigning can delete it.
                file = result
                file?.let { prepareSigners(dstBinderId, it, signers, title) }
            }

            override fun onError2(code: Int, errorMsg: String) {
                view?.hideProgress()
                view?.showUploadError(code == 3000)
            }
        })
    }

    private fun requestSignatures(binderId: String, file: SignDocument, existingSignersToUpdate: List<String>, newSignerEmails: List<String>, title: String) {
        // Here existingSignersToUpdate holds the ids of pending signees, and newSignerEmails lists
        // in the same order the users to assign to them.
        mInteractorImpl.updateSignatureSigners(binderId, file.id, existingSignersToUpdate, newSignerEmails, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                uploadAndSend(file, title)
            }

            override fun onError2(code: Int, errorMsg: String) {
                view?.hideProgress()
                view?.showUploadError(code == 3000)
            }
        })
    }

    private fun sendToSigners(existingSignersToUpdate: List<String>, file: SignDocument, binderId: String, newSignersToUpdate: List<String>, newSignerEmails: List<String>, title: String) {
        // Submitted signees are removed before the pending ones are assigned. The assignment does
        // not start if the removal fails.
        mInteractorImpl.deleteSigners(existingSignersToUpdate, file, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                requestSignatures(binderId, file, newSignersToUpdate, newSignerEmails, title)
            }

            override fun onError2(code: Int, errorMsg: String) {
                view?.hideProgress()
                view?.showUploadError(code == 3000)
            }
        })
    }

    private fun uploadAndSend(file: SignDocument, title: String) {
        // The chosen title is applied with updateSignatureFileTitle, even when it equals the
        // requested one. Progress is hidden only after that update finishes.
        uploadFile(file.objectId, title, object : ResultListener<String> {
            override fun onSuccess(result: String) {
                mInteractorImpl.updateSignatureFileTitle(file, result, null, object : ResultListener<Void> {
                    override fun onSuccess(result: Void?) {
                        view?.hideProgress()
                        view?.onSignatureFileLoaded(file)
                    }

                    override fun onError2(code: Int, errorMsg: String?) {
                        view?.hideProgress()
                        view?.showUploadError(code == 3000)
                    }
                })
            }

            override fun onError2(code: Int, errorMsg: String) {
                view?.hideProgress()
                view?.showUploadError(code == 3000)
            }
        })
    }

    override fun attachView(view: SigneeView) {
        this.view = view
    }

    override fun bindModel(model: SignDocument) {
    }

    fun init(arguments: Void?) {
        // This creates the service required by every signing step. It also registers for BusEvent
        // so that a commit elsewhere closes the screen.
        mInteractorImpl = SignatureFileService()
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // code 213 is posted once the e-sign envelope has been committed
        if (event.code == 213) {
            // The screen closes only if a view is attached when the event arrives.
            view?.closeScreen()
        }
    }

    override fun destroy() {
        // This mirrors init's registration; without it, EventBus would keep referencing this
        // presenter.
        EventBus.getDefault().unregister(this)
        // Only the current session is disconnected. The presenter does not clear the reference.
        sessionManager?.let {
          it.disconnect()
        }
    }

    /**
     * Pending callbacks may still arrive later; they find no view and skip their UI calls.
     */
    override fun detachView() {
        view = null
    }
}
