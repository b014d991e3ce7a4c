/*
 * Shows the e-sign details form as an action fragment and turns the activity-scoped
 * ESignViewModel's live data into UI steps. A new expiry value is written into the action config
 * and the interval text is refreshed. A COMMITTED commit state stacks the preview on top of the
 * form. The commit status drives the Next menu's progress view and, once committed, closes the
 * related pages and finishes the activity. Upload failures open the shared commit error dialog.
 */
package esign

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.util.Log
import esign.ESignViewModel.CommitState
import app.meetings.model.BusEvent
import app.res.ColorRes
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.greenrobot.eventbus.EventBus

/**
 * viewModel is assigned in initViewModel; every observer registered in onViewCreated reads it.
 */
class NewESignFragment : BaseActionFragment<ESignViewModel>() {

    override fun getRequestFrom(): String = "NEW_ESIGN"

    override fun getIconRes(): Int = DrawableResources.esign_icon

    /**
     * Attaching extra files is turned off for this action.
     */
    override fun isAddFileAllowed(): Boolean = false

    override fun initViewModel() {
        viewModel = createViewModel()
        // Observed with the view lifecycle, so updates stop once the view is destroyed.
        viewModel.expiryLiveData.observe(viewLifecycleOwner) { daysInMillis ->
            observeCustomDueDate(daysInMillis)
        }
    }

    private fun observeCustomDueDate(customTimeMillis: Long) {
        Log.d("NewESignFragment", "initViewModel: custom due date -> $customTimeMillis")
        // The value is stored in the shared action config before the text is refreshed, so
        // updateTimeIntervalText reads the new expiry.
        viewModel.actionConfig.expirationDate = customTimeMillis
        updateTimeIntervalText()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val typeValue = TypedValue()
        // If there is no context or the attribute does not resolve, typeValue.data keeps
        // TypedValue's default value.
        context?.theme?.resolveAttribute(ColorRes.background_color, typeValue, true)
        view.setBackgroundColor(typeValue.data)
        // The view model is scoped to the activity and keeps its last commitState. Resetting it
        // before observing means a COMMITTED value left from an earlier visit is not delivered
        // again, which would add a second preview.
        viewModel.commitState.setValue(CommitState.NONE)
        viewModel.commitState.observe(viewLifecycleOwner) {
            observeSigningState(it)
        }
        viewModel.commitStateLiveData.observe(viewLifecycleOwner) {
            observeMenuAction(it)
        }
        viewModel.uploadFailureLiveData.observe(viewLifecycleOwner) {
            observeActions(it)
        }
        // This runs after the observers are in place, so any state the template sets is delivered
        // to them.
        loadDataFromTemplate()
    }

    private fun observeSigningState(state: CommitState?) {
        if (state == CommitState.COMMITTED) {
            // The preview is added over this fragment in the container and to the back stack,
            // so back returns to the details form.
            val fragment = ESignPreviewDetailFragment.newInstance(viewModel.targetBinder?.objectId, viewModel.signatureFile)
            parentFragmentManager.beginTransaction()
                .add(IdRes.container, fragment, "Esign_preview")
                .addToBackStack(null).commit()
        }
    }

    private fun observeMenuAction(commitStatus: CommitStatus?) {
        when (commitStatus) {
            CommitStatus.COMMITTING -> {
                // While committing, the Next item shows a progress view instead of its normal
                // button.
                nextMenuItem?.setActionView(LayoutRes.action_view_progress)
            }
            CommitStatus.COMMITTED -> {
                // code 213 tells subscribers to finish their pages
                EventBus.getDefault().post(BusEvent(this, 213))

                // Besides the bus event, a local broadcast reaches receivers registered for
                // closing content-library pages. Then this activity finishes.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("action_close_page_from_content_library"))
                requireActivity().finish()
            }
            CommitStatus.FAILED -> {
                // Clearing the action view restores the normal Next item so the user can retry.
                nextMenuItem?.actionView = null
            }
            else -> {
            }
        }
    }

    private fun observeActions(failure: ActionCommitError) {
        showCommitErrorDialog(failure, requireContext(), viewModel)
    }

    override fun submitAction() {
        // Form inputs are saved first so that commitChanges works with the latest values.
        saveInputs()
        viewModel.commitChanges()
    }

    override fun refreshNextButton() {
        // Next is enabled only while the name is not empty.
        if (isNameEmpty()) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    override fun getTitle(): String {
        // The review title is used when the step order is cached or the action mode is set.
        // Otherwise the title asks the user to add details.
        return if (viewModel.isStepOrderCached) {
            requireContext().getString(StringRes.review_details)
        } else if (viewModel.isActionMode) {
            requireContext().getString(StringRes.review_details)
        } else {
            requireContext().getString(StringRes.Add_details)
        }
    }

    override fun createViewModel(): ESignViewModel {
        // Scoping to the activity lets this fragment and others in the same activity share one
        // ESignViewModel instance.
        return ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    companion object Factory {
        fun newInstance(destBinderId: String?): NewESignFragment {
            val args = Bundle()
            // A null id is stored as it is under "dest_binder_id".
            args.putString("dest_binder_id", destBinderId)
            val fragment = NewESignFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
