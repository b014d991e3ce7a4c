/*
 * Shows a members editing screen for inviting people. It puts one add-member row ahead of the
 * inherited member list. That row opens a contact picker, and the picked users are prepended to
 * memberAdapter. The Save action view in the toolbar sends the edited list to
 * viewModel.updateClientMembers. The view model's addStatus then drives the progress and save menu
 * items and leaves the screen once the update completes. The menu items are lateinit and are set
 * only in onCreateMenu, so the menu must exist before any non-IDLE status or removal reaches this
 * fragment.
 */
package app.binder.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.ContactInfo
import app.model.UserProfile
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.resource.LoadResult
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.util.Log
import app.result.contract.ContactPickerContract
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class InviteMembersFragment : ClientMembersFragment() {

    /**
     * Reading this before onCreateMenu has run throws, so onInviteStatusChanged's REQUESTING,
     * COMPLETED and FAILED branches depend on the menu already being created.
     */
    private lateinit var progressMenu: MenuItem
    private lateinit var saveMenu: MenuItem

    /**
     * Registered in a property initializer, which runs during construction and so meets the rule
     * that result launchers are registered before the fragment is created; results arrive in
     * onContactsPicked.
     */
    private val inviteLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ContactPickerContract()) { result ->
            onContactsPicked(result)
        }

    override fun setupEditMenu() {
        // Bound to viewLifecycleOwner at RESUMED, so the provider's items are present only while
        // the view is resumed and are removed when it drops below that.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clearing first leaves only the save and progress items from this provider in the
                // menu.
                menu.clear()
                menuInflater.inflate(MenuRes.menu_save_progress, menu)

                saveMenu = menu.findItem(IdRes.menu_item_save)
                saveMenu.actionView = MenuButton(requireActivity()).apply {
                    setText(getString(StringRes.Save))
                    // Sends the adapter's current list, and the outcome comes back through
                    // viewModel.addStatus.
                    setOnClickListener { viewModel.updateClientMembers(memberAdapter.getMembers()) }
                    // Starts from whether the list already differs from the saved members;
                    // removeMember re-evaluates this later through setSaveEnabled.
                    isEnabled = hasMemberChanges()
                }
                progressMenu = menu.findItem(IdRes.menu_item_progress)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                TODO("Not yet implemented")
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun setupToolbar(view: View) {
        super.setupToolbar(view)
        (requireActivity() as? AppCompatActivity)?.let { activity ->
            activity.supportActionBar?.also { actionBar ->
                activity.title = activity.resources.getString(StringRes.invite_members_title)
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(DrawableResources.action_bar_icon)
                actionBar.setHomeActionContentDescription(StringRes.action_bar_label)
            }
        }
    }

    override fun setupRecyclerView(view: View) {
        super.setupRecyclerView(view)
        // Index 0 places the single add-member row before every member row.
        adapter.addAdapter(0, AddMemberAdapter())

        // Observing delivers the current value straight away, so resetting to IDLE first means
        // that first delivery only logs, rather than replaying an old COMPLETED that would pop the
        // back stack.
        viewModel.addStatus.setValue(LoadResult(LoadResult.LoadState.IDLE))
        viewModel.addStatus
            .observe(viewLifecycleOwner, { onInviteStatusChanged(it) })
    }

    override fun removeMember(member: UserProfile, i: Int) {
        super.removeMember(member, i)
        // A removal can make the list differ from the saved one, or match it again, so Save is
        // re-evaluated.
        setSaveEnabled(hasMemberChanges())
    }

    override fun canRemoveMembers(): Boolean {
        return true
    }

    override fun canOpenClientProfile(): Boolean {
        return false
    }

    override fun isMemberActionEnabled(): Boolean {
        return false
    }

    /**
     * Each state except IDLE-like others toggles the progress and save items as a pair, so only
     * one of them is visible at a time.
     */
    private fun onInviteStatusChanged(b: LoadResult<*>) {
        when (b.state) {
            LoadResult.LoadState.REQUESTING -> {
                super.showProgress()
                progressMenu.isVisible = true
                saveMenu.isVisible = false
            }
            LoadResult.LoadState.COMPLETED -> {
                super.hideProgress()
                progressMenu.isVisible = false
                saveMenu.isVisible = true
                // On success the fragment removes itself from its parent's back stack.
                parentFragmentManager.popBackStack()
            }
            LoadResult.LoadState.FAILED -> {
                super.hideProgress()
                progressMenu.isVisible = false
                saveMenu.isVisible = true
                AndroidUtils.showError(requireContext(), null)
            }
            else -> Log.d(
                "LOG_TAG",
                "addMembersStatusObserve: handle " + b.state
            )
        }
    }

    // True when the edited member list and the saved one differ in either direction.
    private fun hasMemberChanges(): Boolean {
        // Example: saved ids {a, b} and edited ids {b, c} give edited minus saved = {c}, so the
        // result is true; the same ids in another order leave both differences empty, so it is
        // false.
        return memberAdapter.getMembers().map { it.userId }.minus(
            viewModel.members.map { it.userId }.toHashSet()
        )
            .isNotEmpty() || viewModel.members.map { it.userId }.minus(
            memberAdapter.getMembers().map { it.userId }.toHashSet()
        ).isNotEmpty()
    }

    private fun onContactsPicked(result: ActivityResult) {
        // Cancelled results and results without data are ignored.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // A result with no "contacts" extra leaves the list unchanged; otherwise each
            // contact's user is added at the front.
            result.data!!.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                ?.let { contacts ->
                    memberAdapter.prependMembers(
                        contacts.map { contact -> contact.user }
                    )
                }
        }
    }

    inner class AddMemberAdapter : RecyclerView.Adapter<AddMemberViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddMemberViewHolder {
            return AddMemberViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_add_member, parent, false)
            )
        }

        override fun onBindViewHolder(holder: AddMemberViewHolder, position: Int) {
            holder.addMemberButton.setOnClickListener {
                onAddMemberClicked(it)
            }
        }

        /**
         * The adapter always shows exactly one row.
         */
        override fun getItemCount(): Int = 1

        private fun onAddMemberClicked(view: View) {
            // Once the list holds 40 or more members, the picker is not opened and a limit dialog
            // is shown instead.
            if (memberAdapter.getMembers().size >= 40) {
                showMaxMembersDialog()
            } else {
                // Current members are passed so the picker receives the contacts that are already
                // in use.
                val usedContacts = memberAdapter.getMembers().map { ContactInfo.ofUser(it) }
                val intent = InviteActivity.newIntentWithType(
                    context,
                    usedContacts,
                    29
                )
                val bundle = Bundle()
                bundle.putInt(
                    "contact_type",
                    2
                )
                intent.putExtras(bundle)
                // The picked result returns through inviteLauncher to onContactsPicked.
                inviteLauncher.launch(intent)
            }
        }
    }

    private fun showMaxMembersDialog() {
        // The limit of 40 fills both format arguments of the message.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.member_limit_title)
            .setMessage(getString(StringRes.member_limit_message, 40, 40))
            .setNegativeButton(StringRes.dialog_dismiss, null)
            .show()
    }

    inner class AddMemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val addMemberButton: MaterialButton = view.findViewById(IdRes.button_add_member)
    }

    private fun setSaveEnabled(enabled: Boolean) {
        // Uses a safe call, so nothing happens if the save item has no action view.
        saveMenu.actionView?.isEnabled = enabled
    }

    companion object {

        /**
         * The fragment receives an empty arguments bundle.
         */
        fun create(): InviteMembersFragment {
            val args = Bundle()

            val fragment = InviteMembersFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
