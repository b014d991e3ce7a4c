/*
 * Holds the form transaction, the view type and a preview flag for one activity, and builds from
 * them the web form URLs that FormFragment loads. initForm stores the form and subscribes to it,
 * and onCleared later releases that subscriber, so initForm must run before the model is cleared.
 * shareAsPdf submits the form's converted PDF and reports the result through PublicUrlCallback.
 */
package com.belrazo.binder.ui.form

import androidx.lifecycle.ViewModel
import app.meet3.BinderActionsFactory
import app.model.BinderTransaction
import app.model.Board
import app.model.Resource
import app.res.MepClientInternal
import app.actionobject.ActionObjectSubscriber
import app.util2.LogUtil

class FormViewModel : ViewModel() {
    private lateinit var form: BinderTransaction
    private lateinit var viewType: FormViewType
    private lateinit var objSubscriber: ActionObjectSubscriber

    /**
     * This flag is read only for workflow forms in getViewUrl.
     */
    private var templatePreview = false
    override fun onCleared() {
        objSubscriber.cleanup()
        super.onCleared()
    }

    fun getViewUrl(): String {
        var domain = MepClientInternal.getCurrentAccountId()
        val url = if (form.isWorkflowForm) {
            val step = form.workflowStep
            val previewUrl = "https://$domain/web/form/?boardId=${step?.tmpBoardId
                    ?: ""}&view_token=${step?.tmpBoardViewToken ?: ""}&transactionSeq=${form.sequence}&requestType=VIEW_FORM"
            if (templatePreview) "$previewUrl&previewMode=isTemplatePreview" else previewUrl
        } else {
            val previewUrl = "https://$domain/web/form/?boardId=${form.binderId}&transactionSeq=${form.sequence}&requestType=VIEW_FORM"
            if (viewType == FormViewType.TEMPLATE_PREVIEW) "$previewUrl&previewMode=isTemplatePreview" else previewUrl
        }
        return url
    }

    fun getViewType(): FormViewType {
        return viewType
    }

    fun getForm(): BinderTransaction {
        return form
    }

    fun setForm(form: BinderTransaction) {
        this.form = form
    }

    /**
     * The fill URL always uses binderId and FILL_FORM, and it never carries a view token.
     */
    fun getFillUrl(): String {
        val domain = MepClientInternal.getCurrentAccountId()
        return "https://$domain/web/form/?boardId=${form.binderId}&transactionSeq=${form.sequence}&requestType=FILL_FORM"
    }

    /**
     * Each call makes a new subscriber and subscribes it to the given form.
     */
    fun initForm(form: BinderTransaction) {
        LogUtil.logInfo("FormViewModel", "init: form=$form")
        setForm(form)
        objSubscriber = ActionObjectSubscriber()
        objSubscriber.subscribe(form)
    }

    /**
     * When convertedPdf is null, nothing is submitted and neither callback is called.
     */
    fun shareAsPdf(success: ((Resource) -> Unit)?, failure: ((Int, String?) -> Unit)?) {
        val pdf: Resource? = form.convertedPdf
        if (pdf != null) {
            LogUtil.logInfo("FormViewModel", "shareAsPdf: ")
            val binderId: String? = form.displayId
            val tmpBinder = Board(binderId)
            BinderActionsFactory(tmpBinder).submitEntry(pdf, PublicUrlCallback(success, pdf, failure))
        }
    }

    fun setViewType(viewType: FormViewType) {
        this.viewType = viewType
    }

    fun setTemplatePreview(templatePreview: Boolean) {
        this.templatePreview = templatePreview
    }
}
