/*
 * The next step of the signing flow. It clears the menu, lets SigneeAssignFragment refill it, and
 * puts a Next button on the sign item. On load, the signature goes to prepareNext. Back runs
 * beforeBack first and then leaves navigation to the activity.
 */
package esign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.res.StringRes
import com.belrazo.binder.ui.widget.MenuButton

class SignatureNextFragment : SigneeAssignFragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items already in the menu, so only the items the base class adds
        // remain.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        if (signMenuItem != null) {
            val button = MenuButton(requireContext())
            val title: String = getString(StringRes.Next)
            button.setText(title)
            // Routes the tap through the base class's item handling, as if the sign item had been
            // selected.
            button.setOnClickListener(View.OnClickListener { v: View? -> super.onOptionsItemSelected(signMenuItem) })
            signMenuItem!!.setActionView(button)
        }
        setMenuEnabled(true)
    }

    override fun onBackClicked(view: View?) {
        beforeBack()
        getActivity()?.onBackPressed()
    }

    override fun onSignatureLoaded() {
        prepareNext(signatureFile)
    }

    companion object {
        /**
         * Lets Java callers use SignatureNextFragment.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(args: Bundle?): SignatureNextFragment {
            val contentArg = Bundle()
            contentArg.putAll(args)
            val fragment = SignatureNextFragment()
            fragment.setArguments(contentArg)
            return fragment
        }
    }
}
