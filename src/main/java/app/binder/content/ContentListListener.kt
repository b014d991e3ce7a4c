/*
 * Callbacks that a content list screen receives: loaded items or files, load errors and general
 * errors, clicks on files, transactions and tasks, a close request, and a chosen board.
 */
package app.binder.content

import app.model.BinderItem
import app.model.Board
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.WorkflowTask
import app.ui.base.BaseView

interface ContentListListener : BaseView {
    fun onItemsLoaded(items: List<BinderEntity>)

    fun onLoadError(errCode: Int, errMsg: String?)

    fun onFileClick(file: BinderItem?)

    fun onTransactionClick(transaction: BinderTransaction?)

    fun onTodoClick(task: WorkflowTask?)

    fun onFilesLoaded(files: List<BinderEntity>, selected: Boolean)

    fun close()

    fun onError(code: Int, message: String?)

    fun onBinderSelected(board: Board)
}
