/*
 * Shows a fixed list of four template folders, or a connect prompt when the account is
 * disconnected, and drives both from a DSTemplateListViewModel shared at activity scope.
 * onViewCreated wires three observers: the disconnect result switches to the connect prompt, a
 * COMPLETED flag triggers a reload from offset 0, and the template-list state chooses between
 * progress, empty view and folder list. The connect button fetches a token, opens OAuthActivity
 * through authLauncher, and on a DocuSign result doDocusignAuth saves it and sets the flag, which
 * closes the loop into a reload. Tapping a folder row opens DSTemplateListActivity with that row's
 * tag and the current keyword.
 */
package docusign

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.service.docusign.DSTemplateListActivity
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import docusign.BinderTodoStore.ALL_TEMPLATES
import docusign.BinderTodoStore.FAVOURITES
import docusign.BinderTodoStore.MY_TEMPLATES
import docusign.BinderTodoStore.SHARED_WITH_ME
import kotlinx.coroutines.launch

class DSFoldersFragment : BaseViewFragment() {
    companion object {
        /**
         * The bundle is stored unchanged; DSTemplatesFragment passes its own arguments here, and
         * they later travel as extras to DSTemplateListActivity when a folder is tapped.
         */
        fun newInstance(args: Bundle?): DSFoldersFragment {
            return DSFoldersFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Taken from the activity's ViewModelProvider, so every fragment that asks with
     * requireActivity() as owner, such as DSTemplatesFragment, gets this same instance and its
     * LiveData.
     */
    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var foldersRecyclerView: RecyclerView
    /**
     * The observers below keep at most one of emptyView, connectLayout and foldersRecyclerView
     * visible at a time.
     */
    private lateinit var emptyView: ConstraintLayout
    private lateinit var connectLayout: ConstraintLayout
    private lateinit var connectButton: Button
    private lateinit var progressIndicator: CircularProgressIndicator

    // Registered while the fragment is constructed, before it is started.
    private val authLauncher: ActivityResultLauncher<Intent> =
        registerAuthLauncher(onSuccess = {
            Log.d("DSFoldersFragment", "auth success: $it")
            if (it != null) {
                // A non-null result for any other service shows the alert instead of saving; a
                // null result does nothing.
                if (it.service == OAuthViewModel.SERVICE_DOCUSIGN) {
                    doDocusignAuth(it)
                } else {
                    AndroidUtils.showVersionWarningAlert(requireContext())
                }
            }
        }, onFailure = { errorCode, message ->
            Log.e("DSFoldersFragment", "auth failed: errorCode=$errorCode, message=$message")
            AndroidUtils.showVersionWarningAlert(requireContext())
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fg_docusigns_folders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before the views are looked up, which works because LiveData
        // with viewLifecycleOwner only delivers once the view lifecycle is started, after
        // onViewCreated has assigned every lateinit field.
        viewModel = ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)
        viewModel.disconnectLiveData.observe(viewLifecycleOwner) {
            // REQUESTING shows progress and COMPLETED swaps to the connect prompt; every other
            // state is ignored, so the current panels stay as they are.
            when (it.state) {
                LoadResult.LoadState.COMPLETED -> {
                    hideProgress()
                    connectLayout.visibility = View.VISIBLE
                    foldersRecyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                }

                LoadResult.LoadState.REQUESTING -> {
                    showProgress()
                }

                else -> {

                }
            }
        }
        // Acts as a signal: doDocusignAuth posts COMPLETED after credentials are saved. Because
        // the view model lives at activity scope and LiveData keeps its last value, a re-created
        // view receives that COMPLETED again and reloads once more.
        viewModel.flagLiveData.observe(viewLifecycleOwner) {
            if (it.state == LoadResult.LoadState.COMPLETED) {
                refreshTemplates()
            }
        }

        foldersRecyclerView = view.findViewById(R.id.docusign_templates_recyclerview)
        emptyView = view.findViewById(R.id.docusign_no_templates)
        connectLayout = view.findViewById(R.id.ds_account_connect_layout)
        connectButton = view.findViewById(R.id.ds_connect_button)
        connectButton.setOnClickListener {
            // Runs in lifecycleScope, so the token request and launch are cancelled if the
            // fragment is destroyed first.
            lifecycleScope.launch {
                val moxoAccessToken = DocuSignClient.generateMoxoAccessToken()
                Log.d("DSFoldersFragment", "onViewCreated: connecting...")
                // The result of this activity comes back through authLauncher, whose success
                // callback checks the service before saving.
                val intent = OAuthActivity.createIntent(
                    requireActivity(),
                    OAuthViewModel.SERVICE_DOCUSIGN,
                    moxoAccessToken,
                    DocuSignClient.authId
                )
                authLauncher.launch(intent)
            }
        }
        progressIndicator = view.findViewById(R.id.progress)
        viewModel.templateListLiveData.observe(viewLifecycleOwner) {
            // The loaded data only decides whether to show the list; the rows themselves are
            // always the four fixed folders. For example, 0 templates shows emptyView, while 3
            // templates shows all four folder rows.
            when (it.state) {
                LoadResult.LoadState.COMPLETED -> {
                    progressIndicator.visibility = View.GONE
                    // data must be a List in the COMPLETED state, otherwise this cast throws.
                    val templates = it.data as List<*>
                    if (templates.isEmpty()) {
                        connectLayout.visibility = View.GONE
                        foldersRecyclerView.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                    } else {
                        connectLayout.visibility = View.GONE
                        foldersRecyclerView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    }
                }

                LoadResult.LoadState.REQUESTING -> {
                    progressIndicator.visibility = View.VISIBLE
                    connectLayout.visibility = View.GONE
                    foldersRecyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                }

                else -> {
                    progressIndicator.visibility = View.GONE
                    connectLayout.visibility = View.GONE
                    foldersRecyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    if (it.state == LoadResult.LoadState.FAILED) {
                        AndroidUtils.showVersionWarningAlert(requireContext())
                    }
                }
            }
        }
        // Initial load starts at offset 0, the same call refreshTemplates makes.
        viewModel.retrieveTemplateList(start = 0)
        foldersRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        // The adapter has no dependency on the loaded templates, so it can be attached after the
        // load request.
        foldersRecyclerView.adapter = FoldersAdapter()
    }

    /**
     * A blocking progress dialog is shown here and dismissed on both the success and failure paths
     * of the save.
     */
    private fun doDocusignAuth(it: AuthResult) {
        Log.d("DSFoldersFragment", "doDocusignAuth: ")
        ProgressDialogManager.showDefault(requireContext())
        DocuSignClient.save(lifecycleScope, it, onSuccess = {
            ProgressDialogManager.dismissDialog()
            viewModel.flagLiveData.value = LoadResult(LoadResult.LoadState.COMPLETED)
        }, onFailure = { errorCode, message ->
            ProgressDialogManager.dismissDialog()
            AndroidUtils.showVersionWarningAlert(requireContext())
        })
    }

    private fun refreshTemplates() {
        viewModel.retrieveTemplateList(start = 0)
    }

    inner class FoldersAdapter : RecyclerView.Adapter<FolderViewHolder>() {
        /**
         * Fixed order defines row positions: 0 my templates, 1 shared, 2 favourites, 3 all.
         */
        private val folders =
            listOf(
                MY_TEMPLATES,
                SHARED_WITH_ME,
                FAVOURITES,
                ALL_TEMPLATES
            )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.docusign_folder_item, parent, false)
            return FolderViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return folders.size
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            holder.bind(folders[position])
        }

    }

    /**
     * The click listener is set once per holder and reads the row's tag at click time, so it
     * always sees the tag from the latest bind.
     */
    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val folderIcon: ImageView
        private val titleView: TextView

        init {
            folderIcon = itemView.findViewById(R.id.docusign_templates_folder)
            titleView = itemView.findViewById(R.id.docu_sign_title)
            itemView.setOnClickListener { view ->
                val type = view.tag as String
                val intent = DSTemplateListActivity.createIntent(
                    requireContext(),
                    type,
                    viewModel.keyword
                ).apply {
                    // Fragment arguments, when present, are copied into the intent extras
                    // alongside the type and keyword.
                    arguments?.let { putExtras(it) }
                }
                startActivity(intent)
            }
        }

        /**
         * Each folder sets a tag string that becomes the type passed to DSTemplateListActivity:
         * my, shared, favorite or all.
         */
        fun bind(folder: BinderTodoStore) {
            when (folder) {
                MY_TEMPLATES -> {
                    itemView.tag = "my"
                    titleView.text = getString(R.string.docu_my_templates)
                }

                SHARED_WITH_ME -> {
                    itemView.tag = "shared"
                    titleView.text = getString(R.string.docu_shared_with_me)
                }

                FAVOURITES -> {
                    itemView.tag = "favorite"
                    titleView.text = getString(R.string.docu_favourites)
                }

                ALL_TEMPLATES -> {
                    itemView.tag = "all"
                    titleView.text = getString(R.string.docu_all_templates)
                }

                else -> {

                }
            }
        }

    }
}
