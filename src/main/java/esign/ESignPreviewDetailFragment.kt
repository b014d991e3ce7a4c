/*
 * Previews an e-signature document read-only and offers a single send action that commits through
 * an ESignViewModel shared with the hosting activity. onCreate fetches the view model, and
 * onCreateOptionsMenu builds a custom send button whose label depends on flow or action mode.
 * onViewCreated observes the commit state: it swaps the button for a progress view while
 * committing, clears the action view on failure and closes the page on success. Feed, messaging
 * and toolbar features of the base class are switched off by empty or false overrides.
 */
package esign

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.esign.SignatureFragment
import app.esign.TodoFlowViewHolder
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.meetings.model.BusEvent
import app.model.BinderEntity
import app.model.SignDocument
import app.model.Feed
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.greenrobot.eventbus.EventBus

/**
 * Show the E-Signature details
 */
class ESignPreviewDetailFragment : SignatureFragment() {

    /**
     * Fetched from the activity's ViewModelProvider in onCreate, so it is shared with the activity
     * and must not be read before onCreate runs.
     */
    private lateinit var viewModel: ESignViewModel

    /**
     * Kept so the commit-state observer can replace its action view; it stays null until the menu
     * is built, and the safe calls make earlier updates do nothing.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Tells other listeners, by bus event and local broadcast, that the page is closing, then
     * finishes the hosting activity.
     */
    private fun closeAndFinish() {
        EventBus.getDefault().post(BusEvent(this, 213))
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("action_close_page_from_content_library"))
        requireActivity().finish()
    }

    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ESignPreviewDetailFragment", "updateSendMenu: enabled=$enabled")
        // Enables the MenuButton set as the action view, because that button, not the MenuItem
        // itself, takes the taps.
        sendMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * The holder is always read-only; in action mode with a non-empty action id it is also locked,
     * and finished follows flow mode. Nothing happens while no holder exists.
     */
    override fun reloadSignature() {
        val holder = signatureViewHolder
        if (holder != null) {
            holder.readOnly = true

            if (viewModel.isActionMode) {
                if (!TextUtils.isEmpty(viewModel.getActionId())) { //lock document for action signature
                    holder.locked = true
                }
            }

            holder.finished = viewModel.isFlowMode;
        }
    }

    override fun onOpenItem(entity: BinderEntity?) {
        // Opens the view model's signature file in ESignActivity and ignores the entity passed in.
        startActivity(ESignActivity.createIntentBasic(requireContext(), viewModel.signatureFile?.getId(), viewModel.signatureFile, 2));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so items from the base class or an earlier inflation are not shown twice.
        menu.clear()
        inflater.inflate(MenuRes.menu_esign_previewdetail, menu)
        sendMenuItem = menu.findItem(IdRes.menu_send)
        sendMenuItem?.let {
            val button = MenuButton(requireContext())
            // Flow mode wins over action mode, so both true gives Reply and neither gives Send.
            button.setText(getString(
                    if (viewModel.isFlowMode) StringRes.Reply
                    else if (viewModel.isActionMode) StringRes.Submit
                    else StringRes.Send
            ))
            // Routes taps through onOptionsItemSelected so button and menu share one path; the !!
            // relies on sendMenuItem having been set just above.
            button.setOnClickListener { onOptionsItemSelected(sendMenuItem!!) }
            it.actionView = button
        }
        updateSendMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == IdRes.menu_send) {
            // Only starts the commit; its outcome arrives through commitStateLiveData, observed in
            // onViewCreated.
            viewModel.commit()
            super.onOptionsItemSelected(item)
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Tied to viewLifecycleOwner so the observers stop when the view is destroyed.
        viewModel.commitStateLiveData.observe(viewLifecycleOwner) {
            when (it) {
                CommitStatus.COMMITTING -> {
                    sendMenuItem?.setActionView(LayoutRes.menu_progress_actionview)
                }
                CommitStatus.COMMITTED -> {
                    closeAndFinish()
                }
                CommitStatus.FAILED -> {
                    sendMenuItem?.setActionView(null)
                }
                else -> {}
            };

        }
        // Upload failures get a dialog with the view model passed in, apart from the FAILED state
        // handling above.
        viewModel.uploadFailureLiveData.observe(viewLifecycleOwner) {
            showCommitErrorDialog(it, requireContext(), viewModel)
        }
    }

    override fun canPostMessages(): Boolean {
        return false
    }

    override fun shouldRefreshMenu(): Boolean {
        return false
    }

    /**
     * Feed callbacks ignore incoming feeds, so no feed list is shown here.
     */
    override fun showFeeds(feeds: List<Feed>?) {
    }

    override fun updateFeeds(feeds: List<Feed>?) {
    }

    override fun appendFeeds(feeds: List<Feed>?) {
    }

    override fun shouldShowToolbar2(): Boolean {
        return false
    }

    override fun showSearchResults(searchResults: List<Feed>?) {
    }

    override fun onShareDone() {
        showProgress3()
    }

    companion object {

        /**
         * Copies the SignDocument into a BinderFileVO wrapped with Parceler under "BinderFileVO",
         * the key SignatureFileViewFragment reads back.
         */
        fun newInstance(binderId: String?, signatureFile: SignDocument?): ESignPreviewDetailFragment {
            val bundle = Bundle()
            bundle.putString("binderId", binderId)
            bundle.putParcelable("BinderFileVO", Parcels.wrap(BinderFileVO().apply {
                copyFrom(signatureFile)
            }))
            bundle.putBoolean("extra_need_clear_focus_for_edittext", true)

            return ESignPreviewDetailFragment().apply { arguments = bundle }

        }
    }

}
