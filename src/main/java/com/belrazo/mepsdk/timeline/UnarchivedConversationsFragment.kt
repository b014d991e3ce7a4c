/*
 * Shows a searchable list of chats that the user can select and unarchive in bulk, backed by an
 * ArchivedSearchViewModel scoped to the activity. Each text change in the search row schedules a
 * delayed message on a main-thread handler. That message sets searching and asks the view model to
 * filter by title. The resulting filteredItems feed the chat adapter and the empty view. The
 * adapter's selectedIds enable the toolbar's unarchive button, whose confirmation dialog passes a
 * copy of the selection to unarchiveItems. The integer actionState then switches the list into
 * progress mode, reports failures with a retry, or leaves the screen on state 2.
 */
package com.belrazo.mepsdk.timeline

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.ui.base.BaseViewFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.pestdaily.R
import app.timeline.filter.FilterSearchAdapter
import androidx.navigation.fragment.NavHostFragment

/**
 * @exclude
 */
class UnarchivedConversationsFragment : BaseViewFragment() {

    private lateinit var viewModel: ArchivedSearchViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var chatAdapter: UnarchivedChatListAdapter
    private lateinit var searchAdapter: FilterSearchAdapter
    private lateinit var concatAdapter: ConcatAdapter
    /**
     * Null until the options menu is inflated, or when the menu layout has no button, so every
     * later use goes through a safe call.
     */
    private var archiveButton: Button? = null
    private var progressIndicator: CircularProgressIndicator? = null

    /**
     * Debounce target: it runs only when no newer text change removed its pending message, and it
     * filters with the query the search row holds at that moment.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            searching = true
            viewModel.filterByTitle(searchAdapter.getQuery())
        }
    }

    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Submitting cancels any pending debounced filter so the query is not applied twice.
            handler.removeMessages(DELAY_TIME_OUT_WHAT)
            searchAdapter.clearSearchFocus()
            // Marked as searching even for a blank query, but only a non-blank query is sent to
            // the view model.
            searching = true
            query?.let {
                if (!it.isBlank()) {
                    viewModel.filterByTitle(it)
                }
            }
            return true
        }
        override fun onQueryTextChange(newText: String?): Boolean {
            // Each keystroke drops the previous pending message. For example, typing "a" then "b"
            // within 500 ms gives a single filter call, 500 ms after "b".
            handler.removeMessages(DELAY_TIME_OUT_WHAT)
            // Clearing the text leaves search mode, and the full list is re-emitted only if a
            // search was actually active.
            if (newText.isNullOrEmpty()) {
                val previous = searching
                searching = false
                if (previous) {
                    viewModel.notifyFilteredItems()
                }
            } else {
                handler.sendEmptyMessageDelayed(DELAY_TIME_OUT_WHAT, DELAY_TIME)
            }
            return true
        }
    }

    /**
     * Changing mode stops any scroll in progress, because the list contents are about to be
     * replaced. Assigning the same value does nothing.
     */
    private var searching = false
        set(value) {
            if (field != value) {
                field = value
                recyclerView.stopScroll()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mepsdk_fragment_unarchived_conversations, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity rather than the fragment, so the view model and its state are
        // shared with other users of that activity.
        viewModel = ViewModelProvider(requireActivity())[ArchivedSearchViewModel::class.java]
        chatAdapter = UnarchivedChatListAdapter(requireContext())
        searchAdapter = FilterSearchAdapter(requireContext(), searchListener)
        // The search row comes first, so it sits above the chats in the combined list. The
        // adapters are built here rather than with the view, so they outlive view recreation.
        concatAdapter = ConcatAdapter(searchAdapter, chatAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Drops items contributed by other menus before adding this screen's single action.
        menu.clear()
        inflater.inflate(R.menu.mepsdk_menu_unarchived_conversations, menu)

        val unarchiveAllItem = menu.findItem(R.id.mepsdk_unarchive_all)
        val actionView = unarchiveAllItem.actionView!!
        val button = actionView.findViewById<Button>(R.id.button)
        if (button != null) {
            button.setText(R.string.mepsdk_unarchive_all)
            // Starts enabled only when something is already selected; later changes arrive through
            // onSelectionChanged.
            button.isEnabled = chatAdapter.selectedIds.value!!.isNotEmpty()
            button.setOnClickListener { onUnarchiveAllClicked(button, it) }

        }
        archiveButton = button
        // Kept so onStateChanged can swap the button and the progress indicator.
        progressIndicator = unarchiveAllItem.actionView!!.findViewById(R.id.progress_indicator)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The handler lives as long as the fragment, so pending debounce messages are removed to
        // stop filtering after the view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.unarchived_binders_toolbar)
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            onNavigateUp(it)
        }

        recyclerView = view.findViewById(R.id.unarchived_binders_list)
        val linearLayoutManager = LinearLayoutManager(requireContext())
        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = concatAdapter

        val emptyView = view.findViewById<View>(R.id.unarchived_binders_empty)
        val emptyTitle = view.findViewById<TextView>(R.id.unarchived_empty_title)
        val emptySubtitle = view.findViewById<TextView>(R.id.unarchived_empty_subtitle)
        // All three observers use the view lifecycle, so they are removed when the view is
        // destroyed and re-added with the new view.
        viewModel.filteredItems.observe(viewLifecycleOwner) {
            onItemsChanged(emptyView, emptyTitle, emptySubtitle, it)
        }

        viewModel.actionState.observe(viewLifecycleOwner) {
            onStateChanged(linearLayoutManager, view, it)
        }

        chatAdapter.selectedIds.observe(viewLifecycleOwner) {
            onSelectionChanged(it)
        }
    }

    private fun onUnarchiveAllClicked(button: Button, view: View) {
        // Requires selectedIds to hold a value; a null would throw here.
        val ids = chatAdapter.selectedIds.value!!
        val size = ids.size
        if (size == 0) {
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(button.resources.getQuantityString(R.plurals.mepsdk_unarchive_multiple_items_confirmation, size, size))
            .setMessage(R.string.mepsdk_unarchive_message)
            .setPositiveButton(R.string.mepsdk_unarchive_all) { _: DialogInterface?, _: Int ->
                onUnarchiveDialogConfirm()
            }
            .setNegativeButton(R.string.mepsdk_discard, null)
            .show()
    }

    private fun onUnarchiveDialogConfirm() {
        // The selection is read when the user confirms, not when the dialog opened, and is copied
        // into a new list for the view model.
        viewModel.unarchiveItems(ArrayList(chatAdapter.selectedIds.value!!))
    }

    private fun onSelectionChanged(selection: androidx.collection.ArraySet<String>) {
        archiveButton?.isEnabled = selection.isNotEmpty()
    }

    private fun onStateChanged(llm: LinearLayoutManager, view: View, state: Int?) {
        // State 2 leaves the screen immediately, skipping the mode switch and the error handling
        // below.
        if (state == 2) {
            NavHostFragment
                .findNavController(this).navigateUp()
            return
        }
        // While state 1 is active the list shows progress instead of the unarchive button
        val enabled = state == 1
        // The mode switch and row rebinding run only when the selection mode actually changes, so
        // repeated states do not redraw.
        if (chatAdapter.selectionEnabled != enabled) {
            chatAdapter.selectionEnabled = enabled
            archiveButton?.visibility = if (enabled) View.GONE else View.VISIBLE
            progressIndicator?.visibility = if (enabled) View.VISIBLE else View.GONE
            // Only the visible rows are rebound, starting one row earlier and never below 0. For
            // example, start 5 and end 12 rebind 8 items from position 4.
            val linearStart = llm.findFirstVisibleItemPosition()
            val linearEnd = llm.findLastVisibleItemPosition()
            val chatStart = (linearStart - 1).coerceAtLeast(0)
            chatAdapter.notifyItemRangeChanged(chatStart, linearEnd - chatStart)
        }
        // Negative states report failures, and each retry path resends the current selection to
        // unarchiveItems. States 0 and 1 show nothing extra.
        when (state) {
            -1 -> {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.mepsdk_dialog_title_error)
                    .setMessage(R.string.mepsdk_unarchive_permission_changed)
                    .setPositiveButton(R.string.mepsdk_retry) { _: DialogInterface?, _: Int ->
                        onErrorDialogRetry()
                    }
                    .setNegativeButton(R.string.mepsdk_cancel, null)
                    .show()
            }
            -2 -> {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.mepsdk_unarchive_failed)
                    .setMessage(R.string.mepsdk_unarchive_no_enough)
                    .setPositiveButton(R.string.mepsdk_retry) { _: DialogInterface?, _: Int ->
                        onErrorConfirm()
                    }
                    .setNegativeButton(R.string.mepsdk_cancel, null)
                    .show()
            }
            -3 -> {
                Snackbar.make(view, R.string.mepsdk_snackbar_error_message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.mepsdk_retry) { onSnackbarRetry() }
                    .show()
            }
        }
    }

    private fun onErrorDialogRetry() {
        viewModel.unarchiveItems(ArrayList(chatAdapter.selectedIds.value!!))
    }

    private fun onSnackbarRetry() {
        viewModel.unarchiveItems(ArrayList(chatAdapter.selectedIds.value!!))
    }

    private fun onErrorConfirm() {
        viewModel.unarchiveItems(ArrayList(chatAdapter.selectedIds.value!!))
    }

    private fun onItemsChanged(
        emptyView: View,
        emptyTitle: TextView,
        emptySubtitle: TextView,
        filteredItems: ArrayList<ChatWrapper>
    ) {
        // While an unarchive runs or the screen is closing, incoming list updates are ignored, so
        // the list is not rebuilt under the progress mode.
        if (viewModel.actionState.value!! == 1 ||
            viewModel.actionState.value!! == 2)
            return
        emptyView.visibility = if (filteredItems.isEmpty()) View.VISIBLE else View.GONE
        // The empty text tells apart "no search hits" from "nothing to show", based on the current
        // search mode.
        if (filteredItems.isEmpty()) {
            if (searching) {
                emptyTitle.setText(R.string.mepsdk_search_no_results)
                emptySubtitle.setText(R.string.mepsdk_adjust_search_filters)
            } else {
                emptyTitle.setText(R.string.mepsdk_unarchived_conversations_empty_text)
                emptySubtitle.setText(R.string.mepsdk_unarchived_conversations_empty_subtext)
            }
        }

        // The adapter receives the search query only while searching, so the query is not applied
        // to the unfiltered list.
        val filter = if (searching) {
            searchAdapter.getQuery()
        } else {
            ""
        }
        chatAdapter.updateChats(filteredItems, filter)
        // Rebinds every row, since updateChats may replace the whole list.
        chatAdapter.notifyDataSetChanged()
    }

    private fun onNavigateUp(v: View) {
        NavHostFragment
            .findNavController(this).navigateUp()
    }

    companion object {
        // Delay time out to start filtering
        private const val DELAY_TIME_OUT_WHAT = 2022
        /**
         * Milliseconds the handler waits after the last text change before filtering.
         */
        private const val DELAY_TIME = 500L
    }
}
