/*
 * Shows a settings form with a data center picker, a workflow type picker and client ID and secret
 * fields, then moves on to an action preview screen. The four label helpers convert between the
 * codes held by the shared IxrerexViewModel and the localized labels shown in the drop-downs. The
 * Next menu button runs submitSettings, which either asks the view model to validate credentials
 * or opens the preview directly. Validation results come back through the observed status, which
 * drives the progress bar, the Next button's enabled state, error dialogs and, on status 2, the
 * preview. viewModel is lateinit and read in onViewCreated, so newInstance must set it before the
 * view is created.
 */
package app.ixrerex

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talmelor.pestdaily.R
import app.ui.base.BaseViewFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton

/**
 * A simple [Fragment] subclass.
 * Use the [WorkflowSettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WorkflowSettingsFragment : BaseViewFragment() {

    companion object {
        private val TAG = WorkflowSettingsFragment::class.java.simpleName
        private val dataCenterLabelIds = arrayOf(R.string.us, R.string.europe, R.string.asia_pacific)
        /**
         * The order of this array matters: updateTypeInfo reads a list position, where 0 is
         * general, 1 is ID and verify, 2 is identity document and 3 is tax form, so reordering it
         * would pair labels with the wrong description.
         */
        private val workflowTypeLabelIds = arrayOf(R.string.general, R.string.id_and_verify, R.string.identity_document, R.string.tax_form_document)

        val tag: String
            get() = TAG

        /**
         * The view model is assigned straight onto the instance, not passed through arguments.
         */
        fun newInstance(vm: IxrerexViewModel): WorkflowSettingsFragment {
            val fragment = WorkflowSettingsFragment()
            fragment.viewModel = vm
            return fragment
        }
    }

    lateinit var viewModel: IxrerexViewModel
    private lateinit var dataCenters: List<String>
    private lateinit var workflowTypes: List<String>
    private var nextItem: MenuItem? = null
    /**
     * Set to true by either credential watcher and never reset in this class, so one edit forces
     * validation on every later submit.
     */
    private var credentialsEdited: Boolean = false

    private lateinit var dataCenterView: AutoCompleteTextView
    private lateinit var workflowTypeView: AutoCompleteTextView
    private lateinit var typeInfoView: TextView
    private lateinit var clientIdView: TextView
    private lateinit var clientSecretView: TextView

    /**
     * Shown from the end icon of both the client ID box and the client secret box.
     */
    private fun showErrorDialog() {
        MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.error_to_obtain_from_website)
                .setPositiveButton(R.string.Dismiss, null)
                .show()
    }

    private fun openPreview() {
        // keyboard would hide before visiting next screen
        UiUtils.hideKeyboard(requireActivity())
        contentView.clearFocus()
        viewModel.prepareActionView()
        // add rather than replace keeps this fragment and its field state underneath; back returns
        // to it. Added over the whole form, as the schedule inputs step adds it.
        parentFragmentManager.beginTransaction()
                .add(
                        R.id.fragment_container,
                        ActionPreviewFragment.newInstance(viewModel),
                        "action_preview_fragment"
                )
                .addToBackStack(null)
                .commit()
    }

    /**
     * An unknown code falls through to the general label. For example, "7" shows as general, and
     * workflowTypeFromLabel turns that label into "1", so a later submit sees "1" != "7" and
     * stores "1".
     */
    private fun workflowTypeLabel(workflowType: String): String {
        return when (workflowType) {
            "2" -> getString(R.string.id_and_verify)
            "3" -> getString(R.string.identity_document)
            "32" -> getString(R.string.tax_form_document)
            else -> getString(R.string.general)
        }
    }

    /**
     * An unknown region gives an empty label, which leaves the field blank, so isFormFilled is
     * false until the user picks a data center.
     */
    private fun dataCenterLabel(dataCenter: String): String {
        return when (dataCenter) {
            "US" -> getString(R.string.us)
            "Europe" -> getString(R.string.europe)
            "Asia Pacific" -> getString(R.string.asia_pacific)
            else -> ""
        }
    }

    /**
     * Matches against the localized strings, so only text taken from the drop-down maps back. Any
     * other text gives "", which submitSettings then treats as a region change.
     */
    private fun dataCenterFromLabel(text: String): String {
        return if (text == getString(R.string.us)) {
            "US"
        } else if (text == getString(R.string.europe)) {
            "Europe"
        } else if (text == getString(R.string.asia_pacific)) {
            "Asia Pacific"
        } else {
            ""
        }
    }

    private fun workflowTypeFromLabel(text: String): String {
        return if (text == getString(R.string.id_and_verify)) {
            "2"
        } else if (text == getString(R.string.identity_document)) {
            "3"
        } else if (text == getString(R.string.tax_form_document)) {
            "32"
        } else {
            "1"
        }
    }

    /**
     * The twenty masked asterisks set for an existing token count as filled, so Next is enabled
     * without the user retyping credentials.
     */
    private fun isFormFilled(): Boolean {
        return dataCenterView.text.toString().isNotEmpty() &&
                workflowTypeView.text.toString().isNotEmpty() &&
                clientIdView.text.toString().isNotEmpty() &&
                clientSecretView.text.toString().isNotEmpty()
    }

    private fun submitSettings() {
        val dataCenter = dataCenterFromLabel(dataCenterView.text.toString())
        val workflowType = workflowTypeFromLabel(workflowTypeView.text.toString())
        val clientId = clientIdView.text.toString()
        val clientSecret = clientSecretView.text.toString()

        // Validation does not open the preview here. The status observer opens it when the view
        // model reports status 2.
        if (credentialsEdited || dataCenter != viewModel.region) {
            // credentials or region changed: validate them first
            viewModel.validateCredentials(
                    dataCenter,
                    workflowType,
                    clientId,
                    clientSecret
            )
        } else if (workflowType != viewModel.workflowType) {
            // Only the type changed, so the existing token is reused and no validation round trip
            // is made.
            viewModel.setWorkflowType(workflowType)
            openPreview()
        } else {
            openPreview()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes whatever items the menu already holds, so Next is the only entry this fragment
        // leaves.
        menu.clear()

        val text = R.string.Next
        val item = menu.add(2023, 1019, Menu.NONE, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // MenuItem content descriptions need API 26, hence the version check.
            item.contentDescription = getString(R.string.action_next)
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val nextBtn = MenuButton(requireContext())
        nextBtn.setText(getString(text))
        // Because the item uses a custom action view, taps reach this button's listener rather
        // than onOptionsItemSelected.
        nextBtn.setOnClickListener { submitSettings() }
        // The initial state is computed here because updateNextEnabled does nothing while nextItem
        // is still null.
        nextBtn.isEnabled = isFormFilled()
        item.actionView = nextBtn

        nextItem = item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.fragment_workflow_settings, container, false)
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Status is observed again from onViewCreated each time a view is made, so it is reset as
        // this view goes away.
        viewModel.resetStatus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The tag must match the one used in openPreview for an already added preview to be found.
        val preview: Fragment? = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (preview is ActionPreviewFragment) {
            // share this view model with an existing preview
            preview.viewModel = viewModel
        }
        dataCenters = dataCenterLabelIds.map { getString(it) }
        workflowTypes = workflowTypeLabelIds.map { getString(it) }

        dataCenterView = view.findViewById(R.id.tv_data_center)
        dataCenterView.setAdapter(ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                dataCenters
        ))
        // Passing false sets the text without filtering or opening the drop-down. The watcher is
        // attached only afterwards, so this initial value does not clear the credentials.
        dataCenterView.setText(dataCenterLabel(viewModel.region), false)
        dataCenterView.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Picking a different region while a token exists blanks both credential fields.
                // Those changes fire the credential watchers, which set credentialsEdited, so the
                // next submit validates.
                if (!credentialsEdited && viewModel.hasToken() &&
                        dataCenterFromLabel(s.toString()) != viewModel.region) {
                    clientIdView.text = ""
                    clientSecretView.text = ""
                }
                updateNextEnabled()
            }

        })
        typeInfoView = view.findViewById(R.id.tv_type_des)
        // Takes a position in workflowTypes. Position 0 and -1, which indexOf returns for a label
        // not in the list, both fall to the general description.
        val updateTypeInfo: (Int) -> Unit = {
            when (it) {
                1 -> {
                    typeInfoView.setText(R.string.id_and_verify_description)
                }
                2 -> {
                    typeInfoView.setText(R.string.identity_description)
                }
                3 -> {
                    typeInfoView.setText(R.string.tax_form_description)
                }
                else -> {
                    typeInfoView.setText(R.string.general_description)
                }
            }
        }
        workflowTypeView = view.findViewById(R.id.tv_type)
        workflowTypeView.setAdapter(ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                workflowTypes
        ))
        val oldLabel = workflowTypeLabel(viewModel.workflowType)
        workflowTypeView.setText(oldLabel, false)
        updateTypeInfo(workflowTypes.indexOf(oldLabel))
        workflowTypeView.setOnItemClickListener { _, _, position, _ ->
            updateTypeInfo(position)
            updateNextEnabled()
        }

        clientIdView = view.findViewById(R.id.tv_client_id)
        clientSecretView = view.findViewById(R.id.tv_client_secret)
        // Done before the credential watchers are attached, so the masking does not mark the
        // credentials as edited.
        if (viewModel.hasToken()) {
            // replace with 20 '*'
            clientIdView.text = "*".repeat(20)
            clientSecretView.text = "*".repeat(20)
        }
        clientIdView.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any change counts, including clearing or retyping the same value.
            override fun afterTextChanged(s: Editable?) {
                credentialsEdited = true
                updateNextEnabled()
            }

        })
        clientSecretView.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                credentialsEdited = true
                updateNextEnabled()
            }

        })
        view.findViewById<TextInputLayout>(R.id.clientIdBox).setEndIconOnClickListener {
            showErrorDialog()
        }
        view.findViewById<TextInputLayout>(R.id.clientSecretBox).setEndIconOnClickListener {
            showErrorDialog()
        }

        val progressView: ProgressBar = view.findViewById(R.id.cpi_progress)
        // react to status changes of the view model
        viewModel.status.observe(viewLifecycleOwner) {
            // Status 1 shows the progress bar and forces Next off whatever the form holds, so a
            // second submit cannot start while validating.
            if (it == 1) {
                progressView.visibility = View.VISIBLE
                updateNextEnabled(false)
            } else {
                progressView.visibility = View.GONE
                // Any status other than 1 hides the progress bar and re-enables Next based on the
                // form. Statuses not listed below show no dialog.
                updateNextEnabled()
                val builder = MaterialAlertDialogBuilder(requireContext())
                        .setPositiveButton(R.string.Dismiss, null)
                when (it) {
                    2 -> {
                        openPreview()
                    }
                    31 -> {
                        builder.setMessage(R.string.failed_to_obtain_access_token).show()
                    }
                    3 -> {
                        builder.setTitle(R.string.invalid_credential)
                                .setMessage(R.string.credential_not_match)
                                .show()
                    }
                    32 -> {
                        builder.setTitle(R.string.insufficient_permission)
                                .setMessage(R.string.need_admin_for_settings)
                                .show()
                    }
                }
            }
        }
    }

    /**
     * With no argument the state follows isFormFilled. An explicit value overrides it, which is
     * how status 1 disables the button.
     */
    private fun updateNextEnabled(enabled: Boolean? = null) {
        nextItem?.actionView?.isEnabled = enabled ?: isFormFilled()
    }
}
