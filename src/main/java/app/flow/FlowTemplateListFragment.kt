/*
 * Shows a searchable list of flow templates from an activity-scoped FlowTemplateViewModel and
 * opens the chosen template, or starts a blank workspace. The view model's templates LiveData
 * feeds onTemplatesChanged, which sends the list straight to the adapter's AsyncListDiffer, or
 * re-runs the current search while the search action view is expanded. Typing is debounced through
 * a Handler message, and the delayed message runs TemplateAdapter.filter. The filter filters on a
 * background thread and publishes to the differ on the UI thread. The shared searching flag,
 * keyword and the progress bar's visibility decide what the list, the empty view and the
 * scroll-time reload do.
 */
package app.flow

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.MepClientInternal
import app.res.PluralRes
import app.res.StringRes

import app.meet3.ResultListener

import app.model.UserBinder

import app.ui.base.BaseViewFragment

import app.util4.ActorNameUtils

import app.workspace.NewBlankWorkspaceFragment

import ids.DialogIds

import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class FlowTemplateListFragment : BaseViewFragment() {

    /**
     * Scoped to the activity, so the same instance and its fetched list outlive this view and are
     * shared with the activity's other users.
     */
    private lateinit var viewModel: FlowTemplateViewModel
    private lateinit var emptyView: TextView
    private lateinit var rvTemplate: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var templatesAdapter: TemplateAdapter
    /**
     * Set only by the search item's expand and collapse listeners; query changes, scroll reloads
     * and filter publishing all branch on it.
     */
    private var searching: Boolean = false

    /**
     * Last keyword passed to search, kept so a new template list can be filtered again with the
     * same text.
     */
    private var keyword: String = ""
    /**
     * Bound to the looper of the thread that builds the fragment, so the delayed filter call runs
     * there; the message's obj carries the keyword string.
     */
    private val handler = object : Handler(Looper.myLooper()!!) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_DO_SEARCH) {
                msg.obj?.let {
                    templatesAdapter.filter.filter(it as String)
                }
            }
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        // Checks only when scrolling stops, so a fling triggers at most one check.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return

            if (isSearching()) {
                // No reloading while searching
                return
            }

            // Scans the visible range and stops at the first deleted template; for example, if
            // positions 4 to 9 are visible and 6 is deleted, the loop stops at 6 and one reload
            // follows.
            var hasRemovedItems = false
            val layoutManager = rvTemplate.layoutManager as LinearLayoutManager
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            // NO_POSITION is returned when nothing is laid out, for example for an empty list; the
            // scan is skipped then.
            if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                for (position in first..last) {
                    templatesAdapter.differ.currentList[position]?.let {
                        if (it.isDeleted) {
                            hasRemovedItems = true
                        }
                    }
                    if (hasRemovedItems) {
                        break
                    }
                }
            }
            Log.d(TAG, "onScrollStateChanged: hasRemovedItems=$hasRemovedItems")
            if (hasRemovedItems) {
                // Some visible templates were deleted, reload the list
                reloadTemplateList()
            }
        }
    }

    /**
     * Debounces typing: each call cancels any pending search message, so typing "abc" quickly
     * filters once, 800 ms after the last key.
     */
    private fun search(keyword: String) {
        Log.d(TAG, "search: keyword=$keyword")
        this.keyword = keyword
        handler.removeMessages(MSG_DO_SEARCH)
        // An empty keyword filters nothing and only hides both the list and the empty view until
        // more text arrives or the search closes.
        if (keyword.isEmpty()) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            val msg = Message.obtain()
            msg.what = MSG_DO_SEARCH
            msg.obj = keyword
            handler.sendMessageDelayed(msg, 800)
        }
    }

    /**
     * The adapter and its observer must exist before the templates LiveData is observed and the
     * first fetch starts, because both callbacks use templatesAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val context = requireContext()
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(FlowTemplateViewModel::class.java)
        // The workspace id comes from the fragment arguments and tells the view model which
        // workspace to fetch templates for.
        viewModel.workspaceId = getWorkspaceId()
        emptyView = view.findViewById(IdRes.empty)
        rvTemplate = view.findViewById(IdRes.rv_templates)

        rvTemplate.let {
            it.layoutManager = LinearLayoutManager(context)
            templatesAdapter = TemplateAdapter()
            it.adapter = templatesAdapter
            it.addOnScrollListener(scrollListener)
            templatesAdapter.registerAdapterDataObserver(adapterObserver)
        }
        progress = view.findViewById(IdRes.progress)
        viewModel.templates.observe(viewLifecycleOwner, ::onTemplatesChanged)
        reloadTemplateList()
    }

    /**
     * Only onChanged is overridden, so only full data-set change notifications update the empty
     * state from here.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            updateEmptyState()
        }
    }

    /**
     * Configures the search action view to appear already expanded, with its close button hidden
     * and the edit frame's background removed.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_search, menu)
        val menuItem = menu.findItem(IdRes.search).setVisible(true)
        val searchView = menuItem.actionView as SearchView
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val closeButton = searchView.findViewById<ImageView>(IdRes.search_close_btn)
        closeButton.visibility = View.GONE
        closeButton.setImageDrawable(null)
        searchView.queryHint = getString(StringRes.search_hint)

        val editFrame = searchView.findViewById<View>(DialogIds.search_edit_frame)
        if (editFrame != null) {
            editFrame.background = null
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String): Boolean {
                return true
            }

            override fun onQueryTextChange(text: String): Boolean {
                // The query listener acts only while the search item is expanded, so text changes
                // outside a search do not filter.
                if (isSearching()) {
                    search(text.trim())
                }
                return true
            }
        })
        //set the collapse and expand action listener
        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Hides results until the first debounced search publishes, so the full list does not
            // stay on screen during a search.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                rvTemplate.visibility = View.GONE
                emptyView.visibility = View.GONE
                setSearching(true)
                return true
            }

            // Clears the flag before filtering with "", so publishResults takes the no-search
            // path: the full list with the blank template where allowed, and no
            // workspace-templates header.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setSearching(false)
                templatesAdapter.filter.filter("")
                return true // Return true to collapse action view
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(LayoutRes.fragment_flow_template_list, container, false)
        return contentView
    }

    private fun readBlankWorkspaceId(): String? {
        return arguments?.getString("blank_workspace_id")
    }

    /**
     * Shows the progress bar for the whole fetch; while it is visible, publishResults drops filter
     * output, so a filter cannot overwrite the list mid-fetch.
     */
    private fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        // Both outcomes hide the progress bar and recompute the empty state; the list itself
        // arrives through the templates LiveData.
        viewModel.fetchTemplates(object : ResultListener<Void> {
            override fun onSuccess(event: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError2(code: Int, msg: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    /**
     * Detaches the observer and scroll listener before the view is torn down.
     */
    override fun onDestroyView() {
        templatesAdapter.unregisterAdapterDataObserver(adapterObserver)
        rvTemplate.removeOnScrollListener(scrollListener)
        super.onDestroyView()
    }

    /**
     * While searching, a new list is not shown directly; it is filtered again with the stored
     * keyword, after the same 800 ms debounce.
     */
    private fun onTemplatesChanged(templates: List<UserBinder>?) {
        if (!isSearching()) {
            templatesAdapter.differ.submitList(templates)
        } else {
            // Use the current keyword to fulfill the filter when the template list changed
            search(keyword)
        }
    }

    /**
     * An empty list shows the no-templates message only when the user cannot invite users;
     * otherwise the list stays visible even when empty.
     */
    private fun updateEmptyState() {
        if (viewModel.templateList.isEmpty() && !MepClientInternal.canInviteUsers()) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            emptyView.text = getString(StringRes.no_templates)
        } else {
            rvTemplate.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    private fun isSearching(): Boolean {
        return searching
    }

    private fun setSearching(searching: Boolean) {
        this.searching = searching
    }

    private fun getWorkspaceId(): String? {
        return readBlankWorkspaceId()
    }

    /**
     * Confirming the alert reloads the list, which removes the deleted template.
     */
    private fun showTemplateDeletedAlert() {
        Log.d(TAG, "showTemplateDeletedAlert: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setMessage(StringRes.template_deleted_message)
        builder.setPositiveButton(StringRes.ok) { _, _ ->
            reloadTemplateList()
        }.show()
    }

    /**
     * Items match when their revision values are equal, and contents match by equals, so a changed
     * item with the same revision is rebound in place.
     */
    private class TemplateDiffCallback : DiffUtil.ItemCallback<UserBinder>() {

        override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            return oldItem.revision == newItem.revision
        }

        override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
            return oldItem == newItem
        }
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(IdRes.title)
        private val subtitleView = itemView.findViewById<TextView>(IdRes.subtitle)
        private val coverView = itemView.findViewById<MXCoverView>(IdRes.cover)
        private val countView = itemView.findViewById<TextView>(IdRes.count)
        private val badgeView = itemView.findViewById<TextView>(IdRes.badge)

        init {
            // The click handler reads the template from the item view's tag, which bind sets on
            // every bind.
            itemView.setOnClickListener(::onItemClick)
        }

        private fun onItemClick(view: View) {
            val template = view.tag as UserBinder
            // The blank placeholder is matched by reference and opens NewBlankWorkspaceFragment in
            // a stack activity instead of using a template.
            if (template === FlowTemplateViewModel.blankTemplate) {
                UiUtils.startStackActivityWithFragmentClass(
                    requireContext(),
                    MXStackActivity::class.java,
                    NewBlankWorkspaceFragment::class.java,
                    null
                )
                return
            } else if (template.isDeleted) {
                showTemplateDeletedAlert()
                return
            }
            // Any other item opens UseFlowTemplateActivity with the template and the same
            // workspace id passed in the arguments.
            val activityInfo =
                UseFlowTemplateActivity.getStartIntent(
                    requireContext(),
                    template,
                    getWorkspaceId()
                )
            startActivity(activityInfo)
        }

        fun bind(template: UserBinder) {
            itemView.tag = template
            // The header is matched with ==, and the blank placeholder with ===, the same tests
            // that getItemViewType uses to pick their layouts.
            when {
                template == FlowTemplateViewModel.workspaceTemplates -> {
                    titleView.text = getString(StringRes.workspace_templates)
                }
                template === FlowTemplateViewModel.blankTemplate -> {
                    // No need to bind data
                }
                else -> {
                    // Title
                    titleView.text = template.workflow?.name ?: ""

                    // Owner
                    badgeView?.visibility = View.GONE
                    // Badge and subtitle are reset before binding because recycled holders may
                    // still show a previous template's owner or host badge.
                    subtitleView?.text = ""
                    template.item?.also {
                        val ownerName = when {
                            // A name is looked up when the board user is deleted or the item is
                            // assigned; an unassigned item whose user is not deleted shows "-".
                            it.isBoardUserDeleted || !it.isUnassigned -> ActorNameUtils.getGroupMemberName(
                                it
                            )
                            else -> "-"
                        }
                        subtitleView?.text =
                            getString(StringRes.template_owner, ownerName)
                        // Show the badge to indicate the user is Host, else hide it.
                        if (it.isHost) {
                            badgeView?.visibility = View.VISIBLE
                        }
                    }

                    // Count
                    val stepsCount = template.workflow?.steps?.size ?: 1
                    countView?.text = resources.getQuantityString(
                        PluralRes.steps_count,
                        stepsCount,
                        stepsCount
                    )

                    // Cover
                    coverView?.let {
                        CoverImageHelper.setBinderCoverDefault(it, template)
                    }
                }
            }
        }
    }

    inner class TemplateAdapter : RecyclerView.Adapter<TemplateViewHolder>() {

        private val diffCallback = TemplateDiffCallback()
        /**
         * currentList is the source for the item count, the view types, the binding and the scroll
         * listener's deleted check.
         */
        val differ = AsyncListDiffer<UserBinder>(this, diffCallback)

        override fun getItemViewType(position: Int): Int {
            val item = differ.currentList[position]
            // The blank placeholder is tested first, then the workspace-templates header; any
            // other item uses the normal template row.
            when {
                item === FlowTemplateViewModel.blankTemplate -> {
                    return VIEW_TYPE_BLANK_TEMPLATE
                }
                item == FlowTemplateViewModel.workspaceTemplates -> {
                    return VIEW_TYPE_WS_TEMPLATES
                }
                else -> {
                    return VIEW_TYPE_TEMPLATE
                }
            }
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            holder.bind(differ.currentList[position])
        }

        /**
         * Each view type gets its own layout, and all of them share TemplateViewHolder, whose bind
         * branches on the same items.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val itemView = when (viewType) {
                VIEW_TYPE_BLANK_TEMPLATE -> {
                    LayoutInflater.from(requireContext())
                        .inflate(LayoutRes.item_blank_template, parent, false)
                }
                VIEW_TYPE_WS_TEMPLATES -> {
                    LayoutInflater.from(requireContext())
                        .inflate(LayoutRes.item_workspace_templates, parent, false)
                }
                else -> {
                    LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_template, parent, false)
                }
            }
            return TemplateViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        val filter = object : Filter() {
            // With no keyword, the result is the full list with the blank template first when the
            // view model allows it; otherwise templates whose workflow name contains the trimmed
            // keyword, ignoring case.
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val templateList = mutableListOf<UserBinder>()
                if (constraint.isNullOrEmpty()) {
                    // No keyword
                    templateList.addAll(viewModel.templateList)
                    if (viewModel.canShowBlankTemplate()) {
                        templateList.add(0, FlowTemplateViewModel.blankTemplate)
                    }
                } else {
                    // For example, "  Onboard " becomes "onboard" and matches a workflow named
                    // "Client Onboarding".
                    val keyword = constraint.toString().trim().lowercase()
                    for (template in viewModel.templateList) {
                        val name = template.workflow?.name ?: ""
                        if (name.contains(keyword, true)) {
                            templateList.add(template)
                        }
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = templateList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (!progress.isShown) {
                    // Only do filtering when no fetching template list
                    val value = results?.values as MutableList<UserBinder>
                    // A debounced search that finishes after the search closed carries a non-empty
                    // constraint; it then shows the view model's latest list instead of stale
                    // matches.
                    val finalFilterResult =
                        if (!isSearching() && !TextUtils.isEmpty(constraint)) {
                            // Not searching any more, show the latest template list directly.
                            viewModel.templateList
                        } else {
                            value
                        }

                    // The empty check runs before the header is inserted, so a search with no
                    // matches still shows the no-results message.
                    if (finalFilterResult.isNullOrEmpty()) {
                        // Filter result is null or empty
                        rvTemplate.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                        // Show the related messages for different scene.
                        val message = when {
                            isSearching() -> {
                                getString(StringRes.no_search_results)
                            }
                            else -> {
                                getString(StringRes.no_templates)
                            }
                        }
                        emptyView.text = message
                    } else {
                        rvTemplate.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    }
                    // Add "Workspace Templates" item
                    if (isSearching() && MepClientInternal.canInviteUsers()) {
                        finalFilterResult.add(0, FlowTemplateViewModel.workspaceTemplates)
                    }
                    differ.submitList(finalFilterResult)
                }
            }
        }
    }

    companion object {
        /**
         * Log tag used by every debug log in this class.
         */
        private const val TAG = "FlowTemplateListFragment"

        private const val VIEW_TYPE_TEMPLATE = 0
        private const val VIEW_TYPE_BLANK_TEMPLATE = 1
        private const val VIEW_TYPE_WS_TEMPLATES = 2
        /**
         * The what code for debounced search messages, which search removes before posting a new
         * one.
         */
        private const val MSG_DO_SEARCH = 2000

        /**
         * The arguments may carry "blank_workspace_id", which becomes the view model's workspace
         * id and is passed on to UseFlowTemplateActivity.
         */
        fun newInstance(args: Bundle?): Fragment {
            return FlowTemplateListFragment().apply {
                arguments = args
            }
        }
    }
}
