/*
 * Shows archived conversations and a search over them in one RecyclerView, by swapping child
 * adapters inside a ConcatAdapter. Input flows one way: search text and scroll-to-end go to the
 * activity-scoped ArchivedSearchViewModel. Its LiveData come back through observers that drive the
 * progress bar, loading footer, error snackbar and list contents. A SearchResults with an empty
 * keyword shows the archived list, and any other keyword shows title-match and member-match
 * sections instead. A main-thread Handler debounces typing and defers clearing the query after a
 * chat is opened.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseViewFragment
import app.timeline.filter.ChatSelectListener
import app.timeline.filter.FilterSearchAdapter
import app.timeline.filter.HeaderAdapter
import app.timeline.filter.SearchHeaderAdapter
import app.timeline.filter.SearchResults
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.util.Log
import androidx.navigation.fragment.NavHostFragment
import com.talmelor.pestdaily.R

class ArchivedConversationsFragment : BaseViewFragment() {

    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with anything else scoped to
     * the same activity and outlives this fragment's view.
     */
    private lateinit var viewModel: ArchivedSearchViewModel
    private lateinit var searchAdapter: FilterSearchAdapter
    /**
     * Children are kept in this order: searchAdapter first, then either archivedAdapter or the
     * title and member sections, with loadingAdapter appended while a further page loads.
     */
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var emptyTitleView: TextView
    private lateinit var emptySubtitleView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity())[ArchivedSearchViewModel::class.java]
        // Adapters are built in onCreate rather than onCreateView, so their data survives view
        // recreation; onDestroyView only detaches them from the RecyclerView.
        searchAdapter = FilterSearchAdapter(requireContext(), searchListener)
        concatAdapter = ConcatAdapter(searchAdapter, archivedAdapter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_archived_conversations, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear()
        inflater.inflate(R.menu.menu_archived_conversations, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the pending debounced search and any deferred query clear, so neither runs against
        // a destroyed view.
        handler.removeCallbacksAndMessages(null)
        // Detaching lets the old RecyclerView be released while the adapters, held in fields, live
        // on.
        recyclerView.adapter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_sortby) {
            // Before opening sort-by, the action state is reset, the archived list reloaded, and
            // the view model's keyword written back into the search field.
            viewModel.clearActionState()
            viewModel.refreshArchivedItems()
            searchAdapter.setQuery(viewModel.keyword)
            NavHostFragment.findNavController(this).navigate(R.id.action_archived_to_sortby)
        }
        // Every item is reported as handled, including ones other than sort-by.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.archived_binders_toolbar)
        val activity: AppCompatActivity = requireActivity() as AppCompatActivity
        // The toolbar becomes the activity's action bar, and its up arrow finishes the whole
        // activity.
        activity.setSupportActionBar(toolbar)
        val actionBar: ActionBar? = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { v: View -> onNavigationClicked(v) }

        recyclerView = view.findViewById(R.id.archived_binders_list)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any scroll state change, not only the start of a drag, takes focus away from the
                // search field.
                searchAdapter.clearSearchFocus()
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // Loads the next page only when scrolling stops on the last row; with 20 rows in
                // the ConcatAdapter, last visible position 19 equals 20 - 1 and triggers it. The
                // count includes the search header and any section headers.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    if (hasSearchTextInstance()) {
                        // The next page follows the current mode: more search matches if there is
                        // query text, otherwise more auto-archived chats.
                        viewModel.search(searchAdapter.getQuery(), true)
                    } else {
                        viewModel.loadAutoArchivedChats(false)
                    }
                }
            }
        })
        recyclerView.adapter = concatAdapter

        emptyView = view.findViewById(R.id.archived_binders_empty)
        emptyTitleView = view.findViewById(R.id.archived_empty_title)
        emptySubtitleView = view.findViewById(R.id.archived_empty_subtitle)

        val progressBar: View = view.findViewById(R.id.archived_binders_progress)

        // All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are registered again with the new view.
        viewModel.actionState.observe(
            viewLifecycleOwner
        ) { integer ->
            showErrorSnackbar(view, integer)
        }
        viewModel.loadingFirstPage.observe(
            viewLifecycleOwner
        ) { loading: Boolean ->
            updateProgress(
                progressBar,
                loading
            )
        }
        viewModel.loadingMore.observe(
            viewLifecycleOwner
        ) { loading: Boolean ->
            updateLoadingFooter(
                loading
            )
        }
        viewModel.searchResult.observe(
            viewLifecycleOwner
        ) { data: SearchResults ->
            handleDataUpdate(
                data
            )
        }
    }

    private fun hasSearchTextInstance(): Boolean {
        return searchAdapter.getQuery().isNotEmpty()
    }

    private fun onNavigationClicked(view: View) {
        requireActivity().finish()
    }

    private fun showErrorSnackbar(view: View, integer: Int?) {
        // Only action state 2 shows a snackbar; -1 is Snackbar.LENGTH_SHORT.
        if (integer == 2) {
            Snackbar.make(view, R.string.error_message, -1).show()
        }
    }

    private fun updateProgress(progressBar: View, loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun updateLoadingFooter(loading: Boolean) {
        if (loading) {
            // The footer is added at the end, so it follows whichever list is showing.
            concatAdapter.addAdapter(loadingAdapter)
        } else {
            concatAdapter.removeAdapter(loadingAdapter)
        }
    }

    private fun handleDataUpdate(data: SearchResults) {
        // The keyword decides the mode, so search results echoed back with an empty keyword go to
        // the archived list.
        if (data.keyword.isEmpty()) {
            updateArchivedList(data)
        } else {
            updateSearchResults(data)
        }
    }

    private fun updateArchivedList(data: SearchResults) {
        Log.d(
            TAG,
            "archived data updated: full_update=${data.isFullUpdate}, size=${data.chats.size}"
        )
        // A full update replaces the list; otherwise the page is appended. For example, with 30
        // rows and 10 new chats, rows 30 through 39 are reported as inserted.
        if (data.isFullUpdate) {
            archivedAdapter.submitChats(data.chats, "")
            archivedAdapter.notifyDataSetChanged()
        } else {
            val position = archivedAdapter.itemCount
            archivedAdapter.appendChats(data.chats)
            archivedAdapter.notifyItemRangeInserted(position, data.chats.size)
        }
        // update adapter content
        concatAdapter.removeAdapter(titleHeaderAdapter)
        // Leaving search mode removes both sections, each with its header.
        concatAdapter.removeAdapter(titleResultsAdapter)
        concatAdapter.removeAdapter(memberHeaderAdapter)
        concatAdapter.removeAdapter(memberResultsAdapter)

        // The check is needed because search mode removes archivedAdapter from the ConcatAdapter.
        val hasArchived = concatAdapter.adapters.contains(archivedAdapter)
        if (!hasArchived)
            concatAdapter.addAdapter(archivedAdapter)

        // update empty view state
        if (archivedAdapter.itemCount <= 0) {
            emptyView.visibility = View.VISIBLE
            emptyTitleView.setText(R.string.archived_empty_title)
            emptySubtitleView.setText(R.string.archived_empty_subtitle)
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun updateSearchResults(data: SearchResults) {
        Log.d(
            TAG,
            "searched archived data updated: full_update=${data.isFullUpdate}," +
                    " title_size=${data.titleMatchedChats.size}," +
                    " member_size=${data.memberMatchedChats.size}"
        )

        if (data.isFullUpdate) {
            // A full update resets both sections to the new matches and highlights the keyword.
            titleResultsAdapter.submitChats(data.titleMatchedChats, data.keyword)
            titleResultsAdapter.notifyDataSetChanged()

            memberResultsAdapter.submitChats(data.memberMatchedChats, data.keyword)
            memberResultsAdapter.notifyDataSetChanged()
        } else {
            // On a further page, a section is appended only if the page brought matches for it,
            // and the insert starts at that section's old row count.
            if (data.titleMatchedChats.isNotEmpty()) {
                val position = titleResultsAdapter.itemCount
                titleResultsAdapter.appendChats(data.titleMatchedChats)
                titleResultsAdapter.notifyItemRangeInserted(
                    position,
                    data.titleMatchedChats.size
                )
            }
            if (data.memberMatchedChats.isNotEmpty()) {
                val position = memberResultsAdapter.itemCount
                memberResultsAdapter.appendChats(data.memberMatchedChats)
                memberResultsAdapter.notifyItemRangeInserted(
                    position,
                    data.memberMatchedChats.size
                )
            }
        }

        // remove archived list
        concatAdapter.removeAdapter(archivedAdapter)

        // update adapter content
        if (titleResultsAdapter.itemCount > 0) {
            // Index 1 places the title section straight after the search header and ahead of any
            // member section already present.
            if (!concatAdapter.adapters.contains(titleHeaderAdapter))
                concatAdapter.addAdapter(1, titleHeaderAdapter)
            if (!concatAdapter.adapters.contains(titleResultsAdapter))
                concatAdapter.addAdapter(2, titleResultsAdapter)
        } else {
            concatAdapter.removeAdapter(titleHeaderAdapter)
            concatAdapter.removeAdapter(titleResultsAdapter)
        }

        // Member sections are added at the end of the ConcatAdapter, after the title section.
        if (memberResultsAdapter.itemCount > 0) {
            if (!concatAdapter.adapters.contains(memberHeaderAdapter))
                concatAdapter.addAdapter(memberHeaderAdapter)
            if (!concatAdapter.adapters.contains(memberResultsAdapter))
                concatAdapter.addAdapter(memberResultsAdapter)
        } else {
            concatAdapter.removeAdapter(memberHeaderAdapter)
            concatAdapter.removeAdapter(memberResultsAdapter)
        }

        // update empty view state
        if (titleResultsAdapter.itemCount <= 0 && memberResultsAdapter.itemCount <= 0) {
            // The search-empty text replaces the archived-empty text on the same empty view.
            emptyView.visibility = View.VISIBLE
            emptyTitleView.setText(R.string.search_empty_title)
            emptySubtitleView.setText(R.string.search_empty_subtitle)
        } else {
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Every message runs a search with the query the field holds when it fires, not with the text
     * at the time it was posted. Runnables from postDelayed run their own callback instead of this
     * method.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            viewModel.search(searchAdapter.getQuery(), false)
        }
    }

    private val searchListener: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // A submit runs the search at once, so any pending debounced search is cancelled
            // first.
            handler.removeMessages(MSG_SEARCH)
            searchAdapter.clearSearchFocus()
            query?.let {
                // A blank or whitespace-only submission clears focus but starts no search.
                if (!query.trim().isBlank()) {
                    viewModel.search(query, false)
                }
            }
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Each keystroke cancels the previous pending search. With a 500 ms delay, typing
            // three letters 200 ms apart leaves one search that runs 500 ms after the last letter.
            handler.removeMessages(MSG_SEARCH)
            if (newText.isNullOrEmpty()) {
                // Clearing the field searches the empty keyword at once, with no debounce.
                // Whitespace-only text matches neither branch and only cancels the pending search.
                viewModel.search("", false)
            } else if (newText.trim().isNotEmpty()) {
                // debounce: search once typing pauses
                handler.sendEmptyMessageDelayed(
                    MSG_SEARCH,
                    SEARCH_DELAY_MS
                )
            }
            return true
        }
    }

    private val chatClickListener: ChatSelectListener = object : ChatSelectListener {
        override fun onChatSelected(chat: ChatWrapper) {
            // Opens the selected chat, then clears the query 500 ms later through the same
            // handler, which onDestroyView empties.
            val openChat = OpenChat(requireActivity(), null)
            openChat.open(chat.session)
            handler.postDelayed({ this.clearSearchQuery() }, 500)
        }

        private fun clearSearchQuery() {
            searchAdapter.clearQuery()
        }
    }

    // declared after the listeners so that they are initialized first
    private val archivedAdapter: ChatListAdapter = ChatListAdapter(chatClickListener, null)
    /**
     * Serves as the loading footer that updateLoadingFooter adds and removes.
     */
    private val loadingAdapter: SearchHeaderAdapter = SearchHeaderAdapter()

    private val titleHeaderAdapter: HeaderAdapter = HeaderAdapter(R.string.title_header)
    private val titleResultsAdapter: ChatListAdapter = ChatListAdapter(chatClickListener, null)

    private val memberHeaderAdapter: HeaderAdapter = HeaderAdapter(R.string.member_header)
    private val memberResultsAdapter: ChatListAdapter = ChatListAdapter(chatClickListener, null)

    companion object {
        private val TAG: String = ArchivedConversationsFragment::class.java.simpleName
        // This is the what-code of the debounced message, and removeMessages cancels only messages
        // that carry it.
        private const val MSG_SEARCH = 2022
        private const val SEARCH_DELAY_MS = 500L
    }
}
