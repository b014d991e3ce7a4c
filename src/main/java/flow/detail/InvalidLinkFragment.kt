/*
 * Shows an invalid-link screen. Its toolbar navigation finishes the host activity, and its button
 * opens a mail app addressed to the group's support email when one is set.
 */
package flow.detail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.sync.SessionManager
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.UiUtils

class InvalidLinkFragment: Fragment() {

    /**
     * A Unit property whose getter does the work, so reading it, as the button listener does,
     * sends the email intent.
     */
    private val emailSupport: Unit
    get() {
        activity?.let {
            val email = SessionManager.getInstance().messageCache.group.supportEmail
            // With no support email set, the button does nothing.
            if (!TextUtils.isEmpty(email)) {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:$email")
                // The intent is started only when some app can handle ACTION_SENDTO, which avoids
                // ActivityNotFoundException.
                if (UiUtils.canResolveIntent(it, intent)) {
                    startActivity(intent)
                }
            }
        }
    }

    private fun navigateBack(view: View) {
        // Finishes the whole host activity rather than popping this fragment.
        activity?.finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.invalid_link_toolbar)
        toolbar.setNavigationOnClickListener {
            navigateBack(it)
        }
        view.findViewById<Button>(R.id.invalid_link_button).setOnClickListener {
            emailSupport
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates without attaching to the container, because the fragment manager adds the view
        // itself.
        return inflater.inflate(R.layout.fragment_invalid_link, container, false)
    }

}
