/*
 * Shows which calendar account is linked, from the type string and credentials in the arguments,
 * and unlinks it through the shared availability view model. A tap on the button asks for
 * confirmation, then calls disconnect. The view model's disconnectResult drives the progress view
 * and the button's enabled state. When it reports COMPLETED, the screen pops itself.
 */
package app.availability

import android.os.Bundle
import android.os.Build
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.model.docs.CalendarCredentials
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.ui.base.BaseViewFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.pestdaily.R

/**
 * Shows a linked Google or Outlook calendar account and unlinks it after the user confirms. The
 * screen closes once the account is disconnected.
 */
class DisconnectCalendarFragment : BaseViewFragment() {

    private lateinit var viewModel: FenvaRiaAvailabilityViewModel
    private var progressView: View? = null
    private var disconnectButton: View? = null

    /** "calendar_type_google" or "calendar_type_outlook". */
    fun calendarType(): String {
        // Empty when the arguments or the type are missing.
        return arguments?.getString(ARG_CALENDAR_TYPE) ?: ""
    }

    private fun credentials(): CalendarCredentials? {
        val args = arguments ?: return null
        // From API 33 on, the typed getParcelable is used; older versions use the deprecated
        // untyped one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable(ARG_CREDENTIALS, CalendarCredentials::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable(ARG_CREDENTIALS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(FenvaRiaAvailabilityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_disconnect_calendar, container, false)
        return contentView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Cleared after super, so this screen shows no menu items.
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // Any type other than Google shows the Outlook icon and title.
        val isGoogle = calendarType() == "calendar_type_google"
        view.findViewById<ImageView>(R.id.iv_icon)
            .setImageResource(if (isGoogle) R.drawable.ic_google_calendar else R.drawable.ic_outlook_calendar)
        view.findViewById<TextView>(R.id.tv_title)
            .setText(if (isGoogle) R.string.Google_Calendar else R.string.Outlook_Calendar)
        // The subtitle is empty when no credentials were passed.
        view.findViewById<TextView>(R.id.tv_subtitle).text = credentials()?.accountName ?: ""
        progressView = view.findViewById(R.id.progress)
        disconnectButton = view.findViewById<View>(R.id.btn_disconnect).also {
            it.setOnClickListener { confirmDisconnect() }
        }

        // A result left from an earlier disconnect would close this screen at once.
        viewModel.disconnectResult.value = null
        // Tied to the view lifecycle, so updates stop when the view is destroyed.
        viewModel.disconnectResult.observe(viewLifecycleOwner) { result: LoadResult<*>? ->
            onDisconnectStateChanged(result)
        }
    }

    private fun confirmDisconnect() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.disconnect_title)
            .setMessage(R.string.disconnect_message)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.disconnect) { _, _ ->
                viewModel.disconnect(calendarType(), credentials())
            }
            .show()
    }

    private fun onDisconnectStateChanged(result: LoadResult<*>?) {
        // A null result counts as idle: the progress view is hidden and the button is enabled.
        val requesting = result?.state == LoadState.REQUESTING
        progressView?.visibility = if (requesting) View.VISIBLE else View.GONE
        disconnectButton?.isEnabled = !requesting
        // Only COMPLETED closes the screen. FAILED just re-enables the button, and no message is
        // shown.
        if (result?.state == LoadState.COMPLETED) {
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val ARG_CALENDAR_TYPE = "calendar_type"
        private const val ARG_CREDENTIALS = "credentials"

        fun newInstance(calendarType: String, credentials: CalendarCredentials?): Fragment {
            val fragment = DisconnectCalendarFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_CALENDAR_TYPE, calendarType)
                // Null credentials are stored as they are; credentials() then returns null.
                putParcelable(ARG_CREDENTIALS, credentials)
            }
            return fragment
        }
    }
}
