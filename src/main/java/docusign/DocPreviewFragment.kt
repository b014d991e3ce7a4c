/*
 * Shows a PDF file whose path, display name and create-flow flag travel in the fragment arguments.
 * newInstance writes them, and the getters read them back on every access. With the flag set, the
 * toolbar is hidden and the options menu is emptied. Otherwise the toolbar becomes the host's
 * action bar, titled with the name, and its back button finishes the activity. onViewCreated binds
 * both views before showDocument loads the file, with annotations rendered and errors only
 * printed.
 */
package docusign

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.talmelor.pestdaily.R
import app.ui.base.BaseViewFragment
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log
import java.io.File

class DocPreviewFragment : BaseViewFragment() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var pdfView: PDFView

    /**
     * Reads the argument on each access: null if no arguments bundle was set, and "" if the key is
     * absent.
     */
    private val filePath: String?
        get() = arguments?.getString("file_path", "")

    /**
     * Null only when arguments are missing, which is why callers compare it with true.
     */
    private val isFromCreate: Boolean?
        get() = arguments?.getBoolean("doc_from_create", false)

    val docName: String?
        get() = arguments?.getString("doc_name", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the create flow gets menu callbacks, so the clearing below runs only there.
        if (isFromCreate == true) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Runs after super, so it removes every item already in the menu and leaves no actions.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.docu_fragment_doc_preview, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        pdfView = view.findViewById(R.id.pdf_view)
        val fromCreate = isFromCreate == true
        if (fromCreate) {
            toolbar.visibility = View.GONE
        } else {
            val activity = getHostActivity()
            if (activity != null) {
                // Throws ClassCastException if the host is not an AppCompatActivity.
                val compatActivity = activity as AppCompatActivity
                compatActivity.setSupportActionBar(toolbar)
                compatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                compatActivity.supportActionBar!!.setTitle(docName)
            }

            toolbar.setNavigationOnClickListener { v: View? -> onNavigationClick(this) }
        }
        showDocument(filePath)
    }

    private fun showDocument(filePath: String?) {
        Log.d("DocPreviewFragment", "showDocument: ")
        // TextUtils.isEmpty is true for null or "", so a missing path loads nothing and the viewer
        // stays blank.
        if (!TextUtils.isEmpty(filePath)) {
            pdfView.fromFile(File(filePath!!))
                    .enableAnnotationRendering(true)
                    .onError { error ->
                        onPdfLoadError(error)
                    }
                    .onPageError { page, t ->
                        onPdfPageError(page, t)
                    }
                    .load()
        }
    }

    companion object Factory {
        /**
         * Closes the whole host activity instead of popping just this fragment.
         */
        private fun onNavigationClick(fragment: DocPreviewFragment) {
            val activity = fragment.getHostActivity()
            activity?.finish()
        }

        private fun onPdfLoadError(t: Throwable) {
            t.printStackTrace()
        }

        private fun onPdfPageError(page: Int, t: Throwable) {
            t.printStackTrace()
        }

        /**
         * Keys must match the ones the getters read, or the getters fall back to their defaults.
         */
        fun newInstance(filePath: String, docName: String, fromCreate: Boolean): DocPreviewFragment {
            val args = Bundle()
            args.putString("file_path", filePath)
            args.putString("doc_name", docName)
            args.putBoolean("doc_from_create", fromCreate)
            val fragment = DocPreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
