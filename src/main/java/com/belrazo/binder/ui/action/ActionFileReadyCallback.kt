/*
 * Once a document's file is ready, closes the progress dialog and opens a stack activity that
 * hosts DocPreviewFragment. The document name and file path are passed as arguments.
 */
package com.belrazo.binder.ui.action

import android.os.Bundle
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.UiUtils
import app.model.docs.DocumentList
import docusign.DocPreviewFragment
import java.io.File

/**
 * Opens the preview of [document] once its file is ready.
 */
internal class ActionFileReadyCallback(
    private val document: DocumentList.Item,
    private val holder: ActionDetailsViewHolder
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        onFileReady(file)
    }

    fun onFileReady(file: File?) {
        ProgressDialogManager.dismissDialog()
        val args = Bundle()
        args.putString("doc_name", document.name)
        // When file is null, the path argument is stored as null rather than being left out.
        args.putString("file_path", file?.path)
        UiUtils.startStackActivityWithFragmentClass(
            holder.viewContext,
            MXStackActivity::class.java,
            DocPreviewFragment::class.java,
            args
        )
    }
}
