/*
 * Shows the content of one board and lets the user pick an item. The board comes from the fragment
 * arguments as a Parceler-wrapped BinderObjectVO and is handed to a ContentListPresenter. Search
 * filters the inherited item list locally. Choosing a board returns it to the host activity's
 * caller and finishes the activity. Choosing a file, transaction or task is passed to the
 * inherited click handlers.
 */
package app.binder.content

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model.BinderItem
import app.model.Board
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.WorkflowTask
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log
import org.parceler.Parcels

class ContentListFragment : ContentLibraryListFragment() {
    /**
     * Set in onCreate from the "title" argument, which defaults to an empty string. It stays null
     * only when there are no arguments, and then updateNavigation leaves the toolbar title
     * unchanged.
     */
    private var title: String? = null

    override fun onBinderSelected(board: Board) {
        // The chosen board is copied into a BinderObjectVO and wrapped under the same
        // "BinderObjectVO" key that initPresenter reads, so the caller can unwrap it from the
        // result extras.
        val args = Bundle()
        BinderObjectVO().also {
            it.copyFrom(board)
            args.putParcelable("BinderObjectVO", Parcels.wrap(it))
        }
        val intent = Intent().also { it.putExtras(args) }
        // If the fragment has no host activity, both the setResult and finish calls are skipped.
        getHostActivity()?.setResult(Activity.RESULT_OK, intent)
        getHostActivity()?.finish()
    }

    override fun initPresenter() {
        val arguments: Bundle? = super.getArguments()
        var board: BinderObjectVO? = null
        if (arguments != null) {
            // On API 33 and later the class-typed getParcelable overload is used. Older releases
            // use the deprecated untyped overload.
            board = Parcels.unwrap(
                if (Build.VERSION.SDK_INT >= 33) {
                    arguments.getParcelable<Parcelable>(
                        "BinderObjectVO",
                        Parcelable::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    arguments.getParcelable<Parcelable>("BinderObjectVO")
                }
            )
        }

        // The presenter is assigned inside also and again by the outer assignment, and both refer
        // to the same instance. When the arguments are missing, bindModel receives null.
        presenter =
            ContentListPresenter().also {
                presenter = it
                it.bindModel(board?.toBinderObject())
            }
    }

    override fun updateNavigation() {
        title?.let { getToolbar().setTitle(it) }
    }

    override fun search(key: String) {
        searchKeyword = key

        // An empty keyword does not restore the full list. It clears the adapter and hides the
        // list, the empty view and the new-action button.
        if (searchKeyword.isEmpty()) {
            adapter.items.clear()
            adapter.notifyDataSetChanged()
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
            newActionButton.visibility = View.GONE
        } else {
            // A non-empty keyword rebuilds the adapter from the full items list, keeping only the
            // entries that matchesSearch accepts, and then sorts them. If nothing matches, the
            // adapter stays empty and view visibility is not changed here.
            adapter.items.clear()
            val filteredItems: MutableList<BinderEntity> = ArrayList()
            for (item: BinderEntity in items) {
                if (matchesSearch(item)) {
                    filteredItems.add(item)
                }
            }
            if (!filteredItems.isEmpty()) {
                adapter.items.addAll(filteredItems)
            }
            adapter.sortItems()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onTaskSelected(binderTodo: WorkflowTask) {
        Log.d("ContentLibraryList", "onTodoItemClick: ")
        onTodoClick(binderTodo)
    }

    override fun onItemSelected(transaction: BinderTransaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: ")
        onTransactionClick(transaction)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the search-disabled flag, which defaults to false, and the toolbar title from the
        // arguments.
        arguments?.let {
            Parcels.unwrap<Parcelable>(
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("BinderObjectVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION") it.getParcelable("BinderObjectVO")
                }
            ) as BinderObjectVO?
            isSearchDisabled = it.getBoolean("key_is_search", false)
            title = it.getString("title", "")
        }
        // Group items are left out of this list.
        isIncludeGroupItems = false
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.addOnScrollListener(
            ScrollListener()
        )
    }

    override fun onFileSelected(binderFile: BinderItem) {
        onFileClick(binderFile)
    }

    internal class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int
        ) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    companion object
}
