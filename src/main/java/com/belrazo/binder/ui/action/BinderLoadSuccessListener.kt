/*
 * Finishes preparing the view model once a binder has loaded, then continues the commit. When
 * onOnlineChanged fires, it points tempBinder at the user binder and builds the uploader and
 * attachment service around tempBinder, with the view model as listener. It then attaches any
 * pending file and snapshots the cached step state from SignatureConfig. continueCommit is called
 * last, so all of this is set before the commit goes on.
 */
package com.belrazo.binder.ui.action

import app.model.BinderFile
import app.meet3.BinderActionsFactory
import app.model.UserBinder
import app.meet3.ApiClient as BinderLoadListener
import sdk.FileUploader
import config.SignatureConfig
import tracking.GetVisitIDUtil
import com.belrazo.util.Log

class BinderLoadSuccessListener(
    private val viewModel: ActionViewModel<*>,
    private val userBinder: UserBinder?
) : BinderLoadListener.FullListenerAdapter() {
    override fun onOnlineChanged(loaded: Boolean) {
        Log.d("ActionViewModel", "onBinderLoadSuccess: ")
        // userBinder must be non-null by now; the !! throws otherwise.
        viewModel.tempBinder.setObjectId(userBinder!!.getId())
        viewModel.fileUploader = BinderActionsFactory.getInstance().getUserId()
        val uploader = viewModel.fileUploader!!
        uploader.setBinder(viewModel.tempBinder)
        uploader.setListener(viewModel)
        uploader.setVisitInfo(viewModel.destBinder, GetVisitIDUtil.getVisitID())

        viewModel.attachmentService = FileUploader()
        val service = viewModel.attachmentService!!
        service.initialize(viewModel.tempBinder, viewModel, null)
        service.subscribeSubFiles(null, SubscribeSubFilesCallback())

        // attach the pending file, if any
        viewModel.targetBinderId?.let { filePath ->
            // new a temp binder file to stand for the file to be processed.
            val file = BinderFile()
            file.setName(filePath)
            file.setParent(viewModel.destBinder?.getObjectId() ?: "")
            // viewModel.targetBinderId is used as the file name. Position 200 attaches the file
            // through addAttachmentFrom; any other position imports it into destBinder from
            // tempBinder.
            if (viewModel.stepInsertion.position == 200) {
                viewModel.addAttachmentFrom(file)
            } else {
                viewModel.importActionFile(
                    viewModel.destBinder?.getObjectId() ?: "",
                    listOf(file),
                    null,
                    viewModel.tempBinder.getObjectId(),
                    null
                )
            }
        }
        // Cleared so that the same pending file is not attached again by a later call.
        viewModel.targetBinderId = null
        // The cache is read only when a step is cached. Each value falls back to 0f or null when
        // SignatureConfig.get() returns null.
        if (viewModel.cachedStep != null) {
            viewModel.cachedOrderNumber = SignatureConfig.Companion.get()?.getOrderNumber() ?: 0f
            viewModel.cachedFlow = SignatureConfig.Companion.get()?.getWorkflow()
            viewModel.cachedNextStep = SignatureConfig.Companion.get()?.getStep()
            viewModel.cachedStepIndex = SignatureConfig.Companion.get()?.getIndex()
            Log.d(
                "ActionViewModel",
                "onBinderLoadSuccess: cachedStepOrder=${viewModel.cachedOrderNumber}, cachedFlow=${viewModel.cachedFlow}, cachedNextStep=${viewModel.cachedNextStep}"
            )
        }
        Log.d("ActionViewModel", "onBinderLoadSuccess: actionTemplate=${viewModel.actionConfig}")
        viewModel.continueCommit()
    }
}
