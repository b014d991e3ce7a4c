package app.binder.content

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.BinderItem
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.Board
import app.model.WorkflowTask
import app.meet3.FileManager
import app.meet3.ResultListener
import app.meetings.model.BusEvent
import com.belrazo.binder.ui.vo.BinderFolderVO
import org.greenrobot.eventbus.EventBus
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.talmelor.pestdaily.R
import org.parceler.Parcels

/**
 * The content library screen: lists the boards, files, transactions and to-dos the presenter
 * loads, filters them by a search key, and hands a picked item back to the activity that opened
 * it (a form opens its template preview). ContentListFragment narrows it to one board.
 */
open class ContentLibraryListFragment : BaseViewFragment(), ContentListListener, FileListAdapter.ItemListener {
    protected var presenter: ContentListView? = null
    protected var searchKeyword: String = ""
    protected lateinit var adapter: FileListAdapter
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var emptyView: View
    protected lateinit var newActionButton: View
    private lateinit var toolbar: Toolbar

    /** Everything loaded, unfiltered; search always filters from here. */
    protected val items: MutableList<BinderEntity> = ArrayList()
    protected var isSearchDisabled = false
    protected var isIncludeGroupItems = true

    fun getToolbar(): Toolbar = toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_content_library_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.content_library_toolbar)
        recyclerView = view.findViewById(R.id.content_library_list)
        emptyView = view.findViewById(R.id.content_library_empty)
        newActionButton = view.findViewById(R.id.content_library_new_action)
        adapter = FileListAdapter(context, this)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        val searchView = view.findViewById<EditText>(R.id.content_library_search)
        searchView.visibility = if (isSearchDisabled) View.GONE else View.VISIBLE
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                search(s?.toString() ?: "")
            }
        })
        updateNavigation()
        initPresenter()
        presenter?.let { allowKinds(it) }
        presenter?.attachView(this)
    }

    /** The library presenter; a board's content list (ContentListFragment) makes its own. */
    open fun initPresenter() {
        presenter = ContentLibraryPresenter().also { it.bindModel(null) }
    }

    /**
     * The item kinds the opener allowed in its arguments, on the library's presenter and on a
     * board's alike; files are always listed.
     */
    private fun allowKinds(presenter: ContentListView) {
        val args = arguments
        val supportTransaction = args?.getBoolean("arg_is_support_transaction", false) ?: false
        presenter.setEmptyVisible(true)
        presenter.setProgressVisible(supportTransaction)
        presenter.setListVisible(supportTransaction)
        presenter.setRefreshing(args?.getBoolean("arg_enable_todo_in_content_library", false) ?: false)
    }

    open fun updateNavigation() {
        arguments?.getString("title")?.let { toolbar.title = it }
    }

    /**
     * An empty key shows everything loaded again; any other key asks the presenter for a fresh
     * search, whose results arrive in onFilesLoaded.
     */
    open fun search(key: String) {
        searchKeyword = key
        if (searchKeyword.isEmpty()) {
            showItems(items)
        } else {
            presenter?.showSearchResult(searchKeyword, false)
        }
    }

    /** True when the item's shown name contains the search key, ignoring case. */
    protected fun matchesSearch(item: BinderEntity): Boolean {
        val name: String? = when (item) {
            is Board -> item.name
            is BinderItem -> item.name
            is BinderTransaction -> item.title
            is WorkflowTask -> item.name
            else -> null
        }
        return name != null && name.contains(searchKeyword, true)
    }

    private fun showItems(list: List<BinderEntity>) {
        adapter.items.clear()
        adapter.items.addAll(list)
        adapter.sortItems()
        adapter.notifyDataSetChanged()
        recyclerView.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onItemsLoaded(items: List<BinderEntity>) {
        this.items.clear()
        this.items.addAll(if (isIncludeGroupItems) items else items.filter { it !is Board })
        if (searchKeyword.isEmpty()) {
            showItems(this.items)
        } else {
            search(searchKeyword)
        }
    }

    /** selected is true for a further page of the same search, which is added to the list. */
    override fun onFilesLoaded(files: List<BinderEntity>, selected: Boolean) {
        val list = ArrayList<BinderEntity>()
        if (selected) {
            list.addAll(adapter.items)
        }
        list.addAll(files)
        showItems(list)
    }

    override fun onLoadError(errCode: Int, errMsg: String?) {
        hideProgress()
        onError(errCode, errMsg)
    }

    override fun onError(code: Int, message: String?) {
        hideProgress()
        showToast(message)
    }

    /** The picked item goes back to the opener as RESULT_OK, like a picked board in ContentListFragment. */
    private fun finishWith(key: String, vo: Any) {
        val args = Bundle()
        args.putParcelable(key, Parcels.wrap(vo))
        getHostActivity()?.setResult(Activity.RESULT_OK, Intent().also { it.putExtras(args) })
        getHostActivity()?.finish()
    }

    /**
     * A picked file is copied into the conversation (and folder) the opener names, as the page
     * viewer copies a content library file into its destination; the library screens then close
     * on the file's bus event (213), as after the page viewer's copy. With no destination it goes
     * back to the opener.
     */
    override fun onFileClick(file: BinderItem?) {
        file ?: return
        val dstBinderId = arguments?.getString("binder_id")
        if (dstBinderId.isNullOrEmpty()) {
            finishWith("BinderFileVO", BinderFileVO().also { it.copyFrom(file) })
            return
        }
        val folderVO: BinderFolderVO? = Parcels.unwrap(arguments?.getParcelable("BinderFolderVO"))
        val copier = FileManager()
        copier.initWithListeners(Board(file.objectId), null, null)
        copier.copyFiles(listOf(file), dstBinderId, folderVO?.toBinderFolder(), listOf(file.name), true, false, null,
            object : ResultListener<List<BinderItem>> {
                override fun onSuccess(result: List<BinderItem>?) {
                    copier.release()
                    EventBus.getDefault().post(BusEvent(file, 213))
                }

                override fun onError2(code: Int, message: String?) {
                    copier.release()
                    onError(code, message)
                }
            })
    }

    override fun onTransactionClick(transaction: BinderTransaction?) {
        transaction ?: return
        // A form opens its template preview (FormActivity closes with the library on 213); its Use
        // starts the new form in the opener's conversation, or in its flow step at its position.
        if (transaction.type == 50) {
            val stepVO = Parcels.unwrap<Any>(arguments?.getParcelable("WorkflowStepVO")) as WorkflowStepVO?
            startActivity(FormActivity.newIntent(requireContext(), FormViewType.TEMPLATE_PREVIEW, arguments?.getString("binder_id") ?: "",
                transaction, stepVO?.toWorkflowStep(), newPosition = arguments?.getInt("step_position", 100) ?: 100))
            return
        }
        finishWith("BinderTransactionVO", BinderTransactionVO().also { it.copyFrom(transaction) })
    }

    override fun onTodoClick(task: WorkflowTask?) {
        task ?: return
        finishWith("BinderTodoVO", BinderTodoVO().also { it.copyFrom(task) })
    }

    override fun close() {
        getHostActivity()?.finish()
    }

    /** A board opens its own content list, with the same arguments this screen was given. */
    override fun onBinderSelected(board: Board) {
        val args = Bundle()
        arguments?.let { args.putAll(it) }
        BinderObjectVO().also {
            it.copyFrom(board)
            args.putParcelable("BinderObjectVO", Parcels.wrap(it))
        }
        args.putString("title", board.name)
        UiUtils.startStackActivityWithName(
            context, MXStackActivity::class.java,
            ContentListFragment::class.java.name, args, ContentListFragment::class.java.name
        )
    }

    override fun onFileSelected(file: BinderItem) {
        presenter?.showFile(file)
    }

    override fun onItemSelected(item: BinderTransaction) {
        presenter?.showTransaction(item)
    }

    override fun onEntrySelected(board: Board) {
        onBinderSelected(board)
    }

    override fun onTaskSelected(task: WorkflowTask) {
        presenter?.showTodo(task)
    }

    /** The footer asks for the next page of the current search. */
    override fun onFooterSelected() {
        if (searchKeyword.isNotEmpty()) {
            presenter?.showSearchResult(searchKeyword, true)
        }
    }

    override fun onNewActionSelected() {}

    override fun onNewActionBound(view: ImageView?, titleView: TextView?) {}

    override fun onDestroyView() {
        presenter?.detachView()
        presenter?.destroy()
        super.onDestroyView()
    }
}
