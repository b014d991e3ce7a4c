/*
 * Shows a signature document in a page view with no action panel buttons and no menu. The
 * arguments are copied into a fresh bundle, and onViewCreated unwraps the Parceler-wrapped
 * BinderFileVO and passes its signature file to showDocument.
 */
package esign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import app.model.BinderEntity
import org.parceler.Parcels

class SignatureFileViewFragment : PageViewFragment() {
    companion object {
        fun newInstance(args: Bundle?): SignatureFileViewFragment {
            val bundle = Bundle()
            // Copies the caller's entries into a bundle owned by this fragment.
            bundle.putAll(args)
            return SignatureFileViewFragment().apply { arguments = bundle }
        }
    }

    override fun updateActionButtons(binder: BinderEntity?) {
        actionPanel.dismissActionPanel()
        actionPanel.setViewOnly(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parcelable: Parcelable? = arguments?.let {
            // The typed getParcelable exists from API 33; older versions use the deprecated
            // untyped call.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>("BinderFileVO")
            }
        }
        // Requires a wrapped BinderFileVO in the arguments; any other value fails at this cast.
        showDocument((Parcels.unwrap<Any>(parcelable) as BinderFileVO).toSignatureFile())
    }

    override fun resetSignState() {
    }
}
