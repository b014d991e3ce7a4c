/*
 * Presenter contract for the content list, bound to a ContentListListener and a Board. It toggles
 * the refresh, empty, list, search and progress states, shows counts, titles and search results,
 * loads data, and opens files, transactions and tasks.
 */
package app.binder.content

import app.model.BinderItem
import app.model.Board
import app.model.BinderTransaction
import app.model.WorkflowTask
import app.ui.base.Presenter

interface ContentListView : Presenter<ContentListListener, Board> {
    fun setRefreshing(refreshing: Boolean)

    fun setEmptyVisible(visible: Boolean)

    fun showSearchResult(key: String, found: Boolean)

    fun setListVisible(visible: Boolean)

    fun setSearchVisible(visible: Boolean)

    fun setProgressVisible(visible: Boolean)

    fun showCount(count: Int)

    fun setTitle(title: String)

    fun loadData()

    fun showFile(file: BinderItem)

    fun showTransaction(record: BinderTransaction)

    fun showTodo(task: WorkflowTask)
}
