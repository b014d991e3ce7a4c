/*
 * Lists the documents of the template passed in the arguments and drives two requests through a
 * fragment-scoped DSTemplateListViewModel, each observed as a LoadResult stream. Tapping a
 * document asks the view model to load it; documentFileLiveData then shows progress, and on
 * completion opens the file in a stack activity. The Next button, whether through its action view
 * or through item selection, asks for an envelope; envelopeLiveData then launches the envelope
 * screen and finishes this activity. Both requests show progress while requesting and a version
 * warning alert on failure. Nothing is requested when the template argument is missing.
 */
package docusign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.docs.DsTemplate
import app.model.docs.DsTemplateList
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.talmelor.pestdaily.R

/**
 * Preview of a DocuSign template picked in TemplateListFragment: its name, description and
 * documents. A document opens in DocPreviewFragment once downloaded; Next creates an envelope
 * draft from the template and starts NewEnvelopeActivity with it and its recipients in its place.
 */
class DSTemplatePreviewFragment : BaseViewFragment() {

    /**
     * Scoped to this fragment, so its LiveData and its templates list last only as long as this
     * fragment.
     */
    private lateinit var viewModel: DSTemplateListViewModel
    /**
     * Null when the "ds_template" argument is absent; createEnvelope and onDocumentSelected then
     * do nothing.
     */
    private var template: DsTemplateList.TemplateItem? = null
    /**
     * The adapter reads this field directly, so it is set from the arguments before the adapter is
     * attached.
     */
    private var documents: List<DsTemplate.Document> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_ds_template_preview, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the Next button does not appear.
        setHasOptionsMenu(true)
        // MXStackActivity has no action bar of its own: the options menu (Next) shows on this toolbar.
        val toolbar = view.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (requireActivity() as androidx.appcompat.app.AppCompatActivity).setSupportActionBar(toolbar)
        // The toolbar's navigation icon acts as the system back.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        val args = arguments
        // API 33 added the typed getParcelable overload; older devices use the untyped one.
        template = if (Build.VERSION.SDK_INT >= 33) {
            args?.getParcelable("ds_template", DsTemplateList.TemplateItem::class.java)
        } else {
            args?.getParcelable("ds_template")
        }
        // Either path may return null when "doc_list" is missing, which becomes an empty list, so
        // the adapter shows no rows.
        documents = if (Build.VERSION.SDK_INT >= 33) {
            args?.getParcelableArrayList("doc_list", DsTemplate.Document::class.java)
        } else {
            args?.getParcelableArrayList("doc_list")
        } ?: emptyList()

        // A null template leaves both fields showing no text.
        view.findViewById<TextView>(R.id.tv_name).text = template?.name
        view.findViewById<TextView>(R.id.tv_description).text = template?.description
        val list = view.findViewById<RecyclerView>(R.id.rv_documents)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = DocumentAdapter()

        // Bound to viewLifecycleOwner, so results stop arriving once the view is destroyed, even
        // though the view model lives on.
        viewModel.documentFileLiveData.observe(viewLifecycleOwner, ::onDocumentLoaded)
        viewModel.envelopeLiveData.observe(viewLifecycleOwner, ::onEnvelopeCreated)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // Group 1 and id 1000 are the pair that onOptionsItemSelected matches.
        val item = menu.add(1, 1000, 0, R.string.Next)
        // Clicks on an action view reach the button's own listener rather than
        // onOptionsItemSelected, so both paths call createEnvelope.
        item.setActionView(MenuButton(requireContext()).apply {
            setText(getString(R.string.Next))
            setOnClickListener { createEnvelope() }
        })
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId == 1 && item.itemId == 1000) {
            createEnvelope()
        }
        // The superclass result is returned even after handling Next, so the item is not reported
        // as consumed here.
        return super.onOptionsItemSelected(item)
    }

    private fun createEnvelope() {
        template?.let { viewModel.createEnvelope(it) }
    }

    private fun onDocumentSelected(doc: DsTemplate.Document) {
        template?.let { viewModel.loadDocument(it, doc) }
    }

    /**
     * REQUESTING shows progress; COMPLETED and FAILED hide it first; any other state only hides
     * progress.
     */
    private fun onDocumentLoaded(result: LoadResult<java.io.File>) {
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> showProgress()
            LoadResult.LoadState.COMPLETED -> {
                hideProgress()
                // A completed result with no file hides the progress and opens nothing.
                val file = result.data ?: return
                val args = Bundle()
                args.putString("file_path", file.absolutePath)
                args.putString("doc_name", file.name)
                args.putBoolean("doc_from_create", false)
                UiUtils.startStackActivityWithFragmentClass(
                    requireContext(), MXStackActivity::class.java, DocPreviewFragment::class.java, args
                )
            }
            LoadResult.LoadState.FAILED -> {
                hideProgress()
                // Failures show the version warning alert, not a message taken from the result.
                AndroidUtils.showVersionWarningAlert(requireContext())
            }
            else -> hideProgress()
        }
    }

    private fun onEnvelopeCreated(result: LoadResult<app.model.docs.DSEnvelope>) {
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> showProgress()
            LoadResult.LoadState.COMPLETED -> {
                hideProgress()
                // A completed result without an envelope hides the progress and launches nothing.
                val envelope = result.data ?: return
                Log.d(TAG, "onEnvelopeCreated: envelope=$envelope")
                // A missing envelope data id is passed as an empty string; "dest_binder_id" may be
                // null when the caller did not supply it.
                startActivity(
                    NewEnvelopeActivity.createFromTemplate(
                        requireContext(),
                        envelope.templateId,
                        envelope.data?.id ?: "",
                        arguments?.getString("dest_binder_id"),
                        viewModel.templates,
                        template?.name,
                        template?.description
                    )
                )
                // Finishing removes this preview, so Back from the envelope screen does not return
                // to it.
                requireActivity().finish()
            }
            LoadResult.LoadState.FAILED -> {
                hideProgress()
                AndroidUtils.showVersionWarningAlert(requireContext())
            }
            else -> hideProgress()
        }
    }

    /**
     * Inner class so it reads the fragment's documents list; its view holder keeps no fields, so
     * each bind looks up text1 again.
     */
    private inner class DocumentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount(): Int = documents.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val doc = documents[position]
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = doc.name
            // The listener is replaced on every bind, so a recycled row always opens the document
            // now at its position.
            holder.itemView.setOnClickListener { onDocumentSelected(doc) }
        }
    }

    companion object {
        private const val TAG = "DSTemplatePreviewFragment"
    }
}
