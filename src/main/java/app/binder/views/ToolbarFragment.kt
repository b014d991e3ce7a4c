/*
 * Shows the profile screen from ProfileFragment2 inside a layout that carries its own toolbar.
 * That toolbar is made the support action bar with an up arrow. Pressing up finishes the whole
 * host activity instead of popping a back stack.
 */
package app.binder.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.res.IdRes
import app.res.LayoutRes
import com.belrazo.mepsdk.profile.ProfileFragment2

class ToolbarFragment : ProfileFragment2() {
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opting into the options menu is what lets onOptionsItemSelected receive the home item.
        super.setHasOptionsMenu(true)
        val activity = getActivity()
        (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(view.findViewById(IdRes.profile_toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(LayoutRes.fragment_profile_toolbar, container, false)
    }
}
