/*
 * The finish step of the signing flow. It keeps the menu built by SigneeAssignFragment and gives
 * the sign item a Finish button. A click on that button goes through the base class's item
 * handling. Once the signature loads, it hands signatureFile to prepareFinish.
 */
package esign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.model.Element
import app.res.StringRes
import com.belrazo.binder.ui.widget.MenuButton

class SignatureFinishFragment : SigneeAssignFragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (signMenuItem != null) {
            val button = MenuButton(requireContext())
            val title: String = getString(StringRes.Finish)
            button.setText(title)
            // Calling super.onOptionsItemSelected directly makes a button tap act exactly as if
            // the sign item itself had been chosen.
            button.setOnClickListener(View.OnClickListener { v: View? -> super.onOptionsItemSelected(signMenuItem) })
            signMenuItem!!.setActionView(button)
        }
        setMenuEnabled(true)
    }

    override fun onSignatureLoaded() {
        prepareFinish(signatureFile)
    }

    /**
     * Left empty, so signee changes cause no work in this step.
     */
    override fun onSigneesChanged(list: MutableList<Element>?) {
    }

    companion object {
        fun newInstance(args: Bundle?): SignatureFinishFragment {
            val contentArg = Bundle()
            contentArg.putAll(args)
            val fragment = SignatureFinishFragment()
            fragment.setArguments(contentArg)
            return fragment
        }
    }
}
