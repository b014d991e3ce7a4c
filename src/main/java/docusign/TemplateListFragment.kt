/*
 * Shows a searchable, paged list of templates and opens a preview screen for the one the user
 * taps. Lists come from DSTemplateListViewModel through templateListLiveData into handleListState,
 * which hands them to the adapter's AsyncListDiffer. The last non-search result is cached in
 * templates, so closing search can restore it without a new request. Typing in the search view is
 * debounced through a main-looper Handler, and scrolling to the last row requests the next page
 * from an offset. A tapped row calls loadTemplate, and its result on templateDetailLiveData starts
 * DSTemplatePreviewFragment in a stack activity.
 */
package docusign

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseViewFragment
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.util.Log
import app.model.docs.DsTemplate
import app.model.docs.DsTemplateList
import com.talmelor.pestdaily.R
import app.resource.LoadResult

class TemplateListFragment : BaseViewFragment() {
    private lateinit var viewModel: DSTemplateListViewModel

    private lateinit var progress: CircularProgressIndicator
    private lateinit var emptyView: TextView
    private lateinit var rvTemplate: RecyclerView
    private lateinit var templatesAdapter: TemplatesAdapter
    /**
     * True while the search action is expanded; it decides which empty message is shown and
     * whether results are cached in templates.
     */
    private var searching: Boolean = false

    /**
     * Set by the scroll listener before a next-page request so that REQUESTING shows the footer
     * instead of the full-screen spinner; only refreshList clears it.
     */
    private var loadingMore: Boolean = false
    /**
     * Last list received while not searching; COMPLETED replaces it wholesale and collapsing
     * search shows it again.
     */
    private val templates = mutableListOf<DsTemplateList.TemplateItem>()

    // Runs the pending search once typing has paused
    private val handler = Handler(Looper.getMainLooper()) { handleMessage(it) }
    private lateinit var searchView: SearchView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the menu is removed with the
        // fragment.
        getHostActivity()?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_template_search, menu)
                val menuItem = menu.findItem(R.id.action_search)
                searchView = (menuItem.actionView as SearchView).apply {
                    isFocusableInTouchMode = true
                    isIconified = false
                    setIconifiedByDefault(false)
                    queryHint = getString(R.string.action_search)

                    findViewById<ImageView>(R.id.search_mag_icon).apply {
                        visibility = View.GONE
                        setImageDrawable(null)
                    }
                    findViewById<View>(androidx.appcompat.R.id.search_plate).background = null
                }

                menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                        // Drops any pending debounced search so it cannot run against the restored
                        // full list.
                        handler.removeCallbacksAndMessages(null)

                        searching = false
                        viewModel.templateList.apply {
                            clear()
                            addAll(templates)
                        }
                        // searching is already false here, so refreshList resubmits the cached
                        // templates and makes no request.
                        refreshList("")
                        return true
                    }

                    override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                        // Set before refreshList("") so that the first branch runs and the list is
                        // blanked until a query is typed.
                        searching = true
                        handler.removeCallbacksAndMessages(null)
                        refreshList("")
                        return true
                    }
                })

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        handler.removeCallbacksAndMessages(null)
                        // Submitting restarts the same one-second delay rather than searching at
                        // once; returning false leaves the SearchView's default submit handling in
                        // place.
                        handler.sendEmptyMessageDelayed(0, 1000L)
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Each change cancels the previous pending message, so only the text
                        // present 1000 ms after the last keystroke is searched; typing "abc"
                        // quickly sends one request for "abc".
                        handler.removeCallbacksAndMessages(null)
                        if (newText.isEmpty()) {
                            refreshList("")
                        } else {
                            handler.sendEmptyMessageDelayed(0, 1000L)
                        }

                        return false
                    }
                })
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }
        }, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending search from calling refreshList once the fragment is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Handles three cases: search with no query blanks the list, search with a query fetches page
     * one, and outside search the cached templates are shown.
     */
    private fun refreshList(query: String) {
        // Any refresh starts again from offset 0, so the next REQUESTING state shows the
        // full-screen spinner.
        loadingMore = false

        if (searching && query.isEmpty()) {
            if (emptyView.visibility == View.VISIBLE) emptyView.visibility = View.GONE
            templatesAdapter.differ.submitList(null)
            rvTemplate.visibility = View.GONE
        } else if (searching) {
            // Page one of matches; the rows arrive later through handleListState.
            viewModel.retrieveTemplateList(0, query = query)
        } else {
            if (templates.isEmpty()) {
                emptyView.visibility = View.VISIBLE
                emptyView.text = getString(R.string.docs_docusign_no_templates_available)
                rvTemplate.visibility = View.GONE
            } else {
                emptyView.visibility = View.GONE
                rvTemplate.visibility = View.VISIBLE
            }

            templatesAdapter.differ.submitList(templates)
        }
    }

    private fun handleMessage(msg: Message): Boolean {
        // Reads the query as it is when the delay ends, not when the message was queued; the
        // message itself carries nothing used.
        refreshList(searchView.query.toString())
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the view model and its selectedTemplate outlive this
        // fragment's view.
        viewModel = ViewModelProvider(requireActivity())[DSTemplateListViewModel::class.java]

        emptyView = view.findViewById(R.id.empty)
        rvTemplate = view.findViewById(R.id.rv_templates)
        rvTemplate.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplatesAdapter()
        rvTemplate.adapter = templatesAdapter
        progress = view.findViewById(R.id.progress)

        // Observed with the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.templateListLiveData.observe(viewLifecycleOwner) {
            handleListState(it)
        }
        viewModel.templateDetailLiveData.observe(viewLifecycleOwner) {
            handleResultState(it)
        }

        // Loads the next page once the list has been scrolled to its last item
        rvTemplate.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisibleItemPosition =
                        (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                            ?: -1
                    // itemCount includes the footer row when it is shown. With an empty list,
                    // findLastVisibleItemPosition gives -1, which equals 0 - 1, so a request at
                    // offset 0 is made.
                    if (lastVisibleItemPosition == recyclerView.layoutManager!!.itemCount - 1) {
                        loadingMore = true

                        if (searching)
                            // While searching, the offset is the number of data rows, not counting
                            // the footer row; outside search it is the cached full-list size.
                            viewModel.retrieveTemplateList(
                                templatesAdapter.differ.currentList.size,
                                query = searchView.query.toString()
                            )
                        else {
                            // With 20 cached rows, the next page is requested from offset 20.
                            viewModel.retrieveTemplateList(templates.size)
                        }
                    }
                }
            }
        })

        // First load with the view model's default arguments.
        viewModel.retrieveTemplateList()
    }

    private fun handleListState(result: LoadResult<List<DsTemplateList.TemplateItem>>) {
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> {
                // A next-page load keeps the current rows visible and shows the footer spinner at
                // the end.
                if (loadingMore) {
                    templatesAdapter.setShowFooter(true)
                    progress.visibility = View.GONE
                } else {
                    progress.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    rvTemplate.visibility = View.GONE
                }
            }

            LoadResult.LoadState.COMPLETED -> {
                templatesAdapter.setShowFooter(false)
                progress.visibility = View.GONE

                val list = result.data
                // The empty message depends on the mode: no matches while searching, or no
                // templates otherwise.
                if (list.isEmpty()) {
                    if (searching) {
                        emptyView.visibility = View.VISIBLE
                        emptyView.text = getString(R.string.docs_docusign_no_matching_is_found)
                        rvTemplate.visibility = View.GONE
                    } else {
                        emptyView.visibility = View.VISIBLE
                        emptyView.text = getString(R.string.docs_docusign_no_templates_available)
                        rvTemplate.visibility = View.GONE
                    }
                } else {
                    emptyView.visibility = View.GONE
                    rvTemplate.visibility = View.VISIBLE
                }

                // The submitted list replaces the adapter's contents entirely, so the rows shown
                // are exactly result.data.
                templatesAdapter.differ.submitList(result.data)

                // Search results are never cached, so collapsing search restores the last full
                // list.
                if (!searching) {
                    templates.clear()
                    templates.addAll(result.data)
                }
            }

            else -> {
                // States other than REQUESTING and COMPLETED are logged; only FAILED also shows an
                // alert.
                Log.d("DocuSignTemplateList", "onViewCreated: handle ${result.state}")

                progress.visibility = View.GONE

                if (result.state == LoadResult.LoadState.FAILED) {
                    AndroidUtils.showVersionWarningAlert(requireContext())
                }
            }
        }
    }

    private fun handleResultState(result: LoadResult<DsTemplate?>) {
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> {
                // Detail loads use the base fragment's progress instead of this list's spinner.
                super.showProgress()
            }
            LoadResult.LoadState.COMPLETED -> {
                super.hideProgress()

                val extras = Bundle()
                // The preview receives this fragment's own arguments plus the selected template
                // and its documents.
                extras.putAll(arguments)
                extras.putParcelable(
                    "ds_template",
                    viewModel.selectedTemplate
                )

                val documents = result.data?.data?.documents ?: emptyList()
                val signers = result.data?.data?.signers ?: emptyList()
                // A template missing either documents or signers shows an alert and does not
                // navigate.
                if (documents.isEmpty() || signers.isEmpty()) {
                    AndroidUtils.showVersionWarningAlert(requireContext())
                } else {
                    if (documents.isNotEmpty()) {
                        extras.putParcelableArrayList(
                            "doc_list", documents as ArrayList<out Parcelable>
                        )
                    }

                    UiUtils.startStackActivityWithFragmentClass(
                        getHostActivity(), MXStackActivity::class.java,
                        DSTemplatePreviewFragment::class.java, extras
                    )
                }
            }

            LoadResult.LoadState.FAILED -> {
                AndroidUtils.showVersionWarningAlert(requireContext())
            }
            else -> {
                Log.d("DocuSignTemplateList", "onViewCreated: handle ${result.state}")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_docusign_template_list, container, false)
        contentView = view
        return view
    }

    /**
     * Shows the diffed template rows plus an optional trailing footer row while a next page loads.
     */
    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        private var loadingFooter: Boolean = false
        /**
         * The default view type from super is 0, so 1 marks only the footer.
         */
        private val footerViewType = 1
        private val diffCallback = object : DiffUtil.ItemCallback<DsTemplateList.TemplateItem>() {
            override fun areItemsTheSame(
                oldItem: DsTemplateList.TemplateItem,
                newItem: DsTemplateList.TemplateItem
            ): Boolean {
                // Rows are matched by id and compared by equality, so a template with the same id
                // but changed fields is updated in place.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: DsTemplateList.TemplateItem,
                newItem: DsTemplateList.TemplateItem
            ): Boolean {
                return oldItem == newItem
            }
        }
        val differ: AsyncListDiffer<DsTemplateList.TemplateItem> =
            AsyncListDiffer(this, diffCallback)

        override fun getItemCount(): Int {
            // With 20 rows and the footer showing, the count is 21 and position 20 is the footer.
            return if (loadingFooter) differ.currentList.size + 1 else differ.currentList.size
        }

        override fun getItemViewType(position: Int): Int {
            if (loadingFooter && position == differ.currentList.size) {
                return footerViewType
            }
            return super.getItemViewType(position)
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            if (loadingFooter && position == differ.currentList.size)
                // The footer row has no data to bind.
                return

            val item = differ.currentList[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            // Both row kinds use TemplateViewHolder, which is why its views are nullable: the
            // footer layout may lack them.
            val view = if (viewType == footerViewType) {
                LayoutInflater.from(requireContext()).inflate(
                    R.layout.view_list_footer,
                    parent,
                    false
                )
            } else {
                LayoutInflater.from(requireContext()).inflate(
                    R.layout.item_document_template,
                    parent,
                    false
                )
            }
            return TemplateViewHolder(view)
        }

        fun setShowFooter(show: Boolean) {
            loadingFooter = show
            // A full refresh is used because the item count changes by one when the footer
            // toggles.
            notifyDataSetChanged()
        }
    }

    inner class TemplateViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        /**
         * Null when the inflated layout, such as the footer, has no matching view.
         */
        private val titleView: TextView?
        private val iconView: ImageView?

        init {
            titleView = root.findViewById(R.id.txtTitle)
            iconView = root.findViewById(R.id.ivIcon)

            // The item is read from the tag set in bind, so a recycled holder always reports the
            // row it currently shows. A holder whose tag was never set, such as the footer,
            // ignores clicks.
            root.setOnClickListener { v: View ->
                val item = v.tag as? DsTemplateList.TemplateItem
                if (item != null) {
                    viewModel.loadTemplate(item)
                }
            }
        }

        fun bind(item: DsTemplateList.TemplateItem) {
            root.tag = item
            titleView?.text = item.name
            iconView?.setImageResource(R.drawable.icon_docs)
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; handleResultState copies whatever arguments are
         * later set into the preview extras.
         */
        fun newFragment(): Fragment {
            return TemplateListFragment()
        }
    }
}
