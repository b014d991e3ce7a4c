/*
 * Lets the user pick one person for each workflow role and add extra viewers, then opens the
 * details step. Role keys come from workflowVariables in an activity-scoped CreateFlowViewModel,
 * and assignments are kept in its members map, so they outlive this fragment's view. Tapping a
 * role row or the add-viewers button starts a picker activity through a launcher created with the
 * fragment. Each picker result is fed back into assignUserToRole or the viewers adapter. Next runs
 * proceedToNext, which may stop at a dialog whose positive button changes state and calls it again
 * before the next fragment is added on the back stack.
 */
package app.flow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flow.FlowDetailsFragment
import freemium.details.AddDetailsFragment
import app.chat.item.ContactInfo
import app.contacts2.ContactListAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.meet3.MyProfileInteractorImpl
import app.model.Group
import app.model.Member
import app.model.UserProfile
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.MepClientInternal
import app.res.StringRes
import app.res.StyleResources
import app.ui.base.BaseViewFragment
import app.util4.ActorNameUtils
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log

class AssignRolesFragment : BaseViewFragment() {

    companion object {
        fun newInstance(): Fragment = AssignRolesFragment()
    }

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var rvRoles: RecyclerView
    private lateinit var rolesAdapter: RolesAdapter
    private var nextMenuItem: MenuItem? = null
    private lateinit var rvViewers: RecyclerView
    private lateinit var viewersAdapter: ContactListAdapter
    private lateinit var noViewersContainer: View
    private lateinit var addViewersLayout: ConstraintLayout

    /**
     * Only onChanged is overridden, so the empty-state views are refreshed on whole-list
     * notifications from the viewers adapter, not on item-range ones.
     */
    private val viewersObserver = object: RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            onViewersChanged()
        }
    }

    /**
     * Both launchers are created as field initializers because registerForActivityResult must be
     * called before the fragment reaches STARTED. Registering later throws.
     */
    private val selectUserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleSelectUserResult(result)
    }

    private val selectViewersLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleSelectViewersResult(result)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // contentView is the base class field, and the value returned here is that same view.
        contentView = inflater.inflate(LayoutRes.fragment_assign_roles, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Scoping to the activity means every fragment of that activity that asks for
        // CreateFlowViewModel gets this same instance, so roles, members and selectedItems carry
        // across steps.
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        view.findViewById<Button>(IdRes.btn_add_viewers).setOnClickListener(::onAddViewersClicked)
        rvRoles = view.findViewById(IdRes.rv_roles)
        rolesAdapter = RolesAdapter()
        rvRoles.layoutManager = LinearLayoutManager(rvRoles.context)
        rvRoles.adapter = rolesAdapter
        // The role list is submitted once from the map keys. Later assignment changes are pushed
        // by assignUserToRole through notifyItemChanged, because the diff callback compares only
        // role names.
        rolesAdapter.differ.submitList(viewModel.workflowVariables.keys.toList())
        addViewersLayout = view.findViewById(IdRes.add_viewers_layout)
        rvViewers = view.findViewById(IdRes.rv_viewers)
        rvViewers.layoutManager = FixedLinearLayoutManager(requireContext())
        viewersAdapter = ViewersAdapter(requireContext(), ArrayList())
        // Restores viewers saved earlier in selectedItems by proceedToNext or handleSelectViewers,
        // so a rebuilt view shows the same viewers. A null or empty list leaves the adapter empty.
        viewModel.selectedItems?.let {
            if (it.isNotEmpty()) {
                viewersAdapter.addContacts(it)
            }
        }
        // The observer is registered before the adapter is attached, and updateViewersVisibility
        // then sets the initial empty or list state once.
        viewersAdapter.registerAdapterDataObserver(viewersObserver)
        rvViewers.adapter = viewersAdapter
        noViewersContainer = view.findViewById(IdRes.container_no_viewers)
        updateViewersVisibility()
    }

    override fun onDestroyView() {
        // The observer field outlives the view, while a new adapter is built in each
        // onViewCreated. Unregistering here keeps each registration paired with its own adapter.
        viewersAdapter.unregisterAdapterDataObserver(viewersObserver)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // Item id 1000 in group 0 is the one that onOptionsItemSelected checks. The custom
        // MenuButton action view takes its own clicks through onNextClicked, so both paths end in
        // proceedToNext.
        nextMenuItem = menu.add(0, 1000, 0, StringRes.Next)?.also {
            val next = MenuButton(requireContext())
            val text = getString(StringRes.Next)
            next.setText(text)
            next.setOnClickListener(::onNextClicked)
            it.actionView = next
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Always called with true, so Next starts enabled. updateNextMenu does nothing if the item
        // or its action view is null.
        updateNextMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId == 0) {
            when (item.itemId) {
                1000 -> {
                    proceedToNext()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onViewersChanged() {
        updateViewersVisibility()
    }

    private fun proceedToNextDeferred() {
        // Posts proceedToNext to the current looper so it runs as a later message, not inside the
        // dialog's click callback. The non-null assertion assumes it is called on a looper thread,
        // such as the main thread that handles dialog clicks.
        Handler(Looper.myLooper()!!).post(::proceedToNext)
    }

    private fun proceedToNext() {
        // The checks run in order. A member-count mismatch blocks first. Only if it passes is the
        // current user's membership checked. Each dialog path returns without navigating, and the
        // dialog's positive action calls proceedToNext again to re-run every check.
        if (viewModel.hasMemberCountMismatch()) {
            if (MepClientInternal.canInviteUsers()) {
                showCurrentUserAsAssigneeDialog()
            } else {
                showNoAssignedRolesAlert()
            }
            return
        } else if (!viewModel.isCurrentUserMember() && !viewersAdapter.hasInvalidMember()) {
            showAutoAddedAsViewerAlert()
            return
        }
        // Saves the viewers before navigating so they can be restored when this view is rebuilt.
        // The next fragment is added, not replaced, and is tagged "add_basic_info".
        viewModel.selectedItems = viewersAdapter.items
        parentFragmentManager.beginTransaction()
            .add(IdRes.fragment_container, if (MepClientInternal.canInviteUsers()) FlowDetailsFragment.newInstance() else AddDetailsFragment.newInstance(), "add_basic_info")
            .addToBackStack(null)
            .commit()
    }

    private fun showCurrentUserAsAssigneeDialog() {
        Log.d("AssignRolesFragment", "showCurrentUserAsAssigneeDialog: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(StringRes.assign_current_user_title)
        builder.setMessage(StringRes.assign_current_user_message)
        builder.setNegativeButton(StringRes.alert_negative, null)
        builder.setPositiveButton(StringRes.alert_positive) { _, _ -> assignCurrentUserToEmptyRoles() }
        builder.show()
    }

    /**
     * Collects every role key that has no entry in members and assigns the current user to each
     * one, then re-runs proceedToNext. If a role is still unfilled, for example because
     * assignUserToRole rejected the user, the mismatch path runs again.
     */
    private fun assignCurrentUserToEmptyRoles() {
        val emptyRoles = ArrayList<String>()
        viewModel.workflowVariables.keys.forEach {
            if (!viewModel.members.keys.contains(it)) {
                emptyRoles.add(it)
            }
        }
        emptyRoles.forEach {
            // The current user is fetched inside the loop, so for three empty roles it is looked
            // up three times and assigned three times.
            val current = MyProfileInteractorImpl.getInstance().currentUser
            assignUserToRole(it, current)
        }
        proceedToNext()
    }

    private fun showNoAssignedRolesAlert() {
        Log.d("AssignRolesFragment", "showNoAssignedRolesAlert: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(StringRes.no_assigned_roles_title)
        builder.setMessage(StringRes.no_assigned_roles_message)
        builder.setNegativeButton(StringRes.alert_dismiss, null)
        builder.show()
    }

    private fun showAutoAddedAsViewerAlert() {
        Log.d("AssignRolesFragment", "showAutoAddedAsViewerAlert: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(StringRes.auto_added_as_viewer_title)
        builder.setMessage(StringRes.auto_added_as_viewer_message)
        builder.setPositiveButton(StringRes.alert_positive) { _, _ -> confirmAutoAddedViewers() }
        builder.setNegativeButton(StringRes.alert_negative, null)
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Wraps the current user as a ContactInfo, adds it to the viewers and then navigates on the
     * next looper pass. The dialog cannot be cancelled, so only the two buttons close it.
     */
    private fun confirmAutoAddedViewers() {
        val current = MyProfileInteractorImpl.getInstance().currentUser
        val contactInfo = ContactInfo<Member>(current)
        viewersAdapter.addContacts(listOf(contactInfo))
        proceedToNextDeferred()
    }

    private fun updateNextMenu(canDone: Boolean) {
        Log.d("AssignRolesFragment", "updateNextMenu: enabled=$canDone")
        nextMenuItem?.getActionView()?.let {
            it.isEnabled = canDone
        }
    }

    private fun updateViewersVisibility() {
        // Exactly one of the list and the empty-state container is visible. With zero viewers the
        // list is GONE and the container VISIBLE.
        rvViewers.visibility = if (viewersAdapter.itemCount == 0) View.GONE else View.VISIBLE
        noViewersContainer.visibility = if (viewersAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun onNextClicked(view: View) {
        proceedToNext()
    }

    private fun onAddViewersClicked(view: View) {
        performAddViewers()
    }

    /**
     * Called from a role row tap, with the role name taken from the row's tag.
     */
    private fun selectUserForRole(name: String) {
        selectUser(name)
    }

    private fun selectUser(name: String) {
        Log.d("AssignRolesFragment", "selectUser: name=$name")
        // The role name goes into the intent, and handleSelectUserResult reads "role_name" back
        // from the result data to know which role to fill.
        val intent = SelectUserActivity.createIntent(requireContext(), 25, 3)
        intent.putExtra("role_name", name)
        intent.putExtra("arg_contains_myself", true)
        val roleViewers = ArrayList<UserObjectVO>()
        // Only viewers whose value is a UserProfile are passed to the picker. Group viewers and
        // other types are left out of extra_invited_roles_viewers.
        viewersAdapter.items.forEach {
            it.getValue()?.let { contact ->
                if (contact is UserProfile) {
                    roleViewers.add(UserObjectVO.from(contact))
                }
            }
        }
        if (roleViewers.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers", Parcels.wrap(roleViewers))
        }
        selectUserLauncher.launch(intent)
    }

    private fun performAddViewers() {
        Log.d("AssignRolesFragment", "performAddViewers: ")
        // Opens the invite screen with the current viewer items. extra_invited_roles_viewers is
        // built from role assignees only, while initial_members below combines viewers and
        // assignees.
        val intent = InviteActivity.newIntentWithType(context, viewersAdapter.items, 26)
        val roleViewers = ArrayList<UserObjectVO>()
        viewModel.members.entries.forEach {
            roleViewers.add(UserObjectVO.from(it.value))
        }
        if (roleViewers.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers", Parcels.wrap(roleViewers))
        }
        intent.putExtra("arg_contains_myself", true)

        val preAssignedContacts = ArrayList<Parcelable>()
        viewersAdapter.items.forEach {
            val contact = it.getValue()
            // Only UserProfile and Group contacts are carried over. Other value types are dropped
            // from initial_members.
            when (contact) {
                is UserProfile -> {
                    preAssignedContacts.add(Parcels.wrap(UserObjectVO.from(contact)))
                }
                is Group -> {
                    preAssignedContacts.add(Parcels.wrap(UserTeamVO.from(contact)))
                }
            }
        }
        // Role assignees are appended after the viewers, so initial_members lists viewer entries
        // first and then one entry per assigned role.
        viewModel.members.entries.forEach {
            preAssignedContacts.add(Parcels.wrap(UserObjectVO.from(it.value)))
        }
        if (preAssignedContacts.isNotEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", preAssignedContacts)
        }
        selectViewersLauncher.launch(intent)
    }

    private fun handleSelectUserResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            var userObjectVO: UserObjectVO? = null
            result.data?.let {
                // API 33 and above use the typed getParcelableExtra overload, and older releases
                // use the untyped one. The Parcelable is then unwrapped with Parceler into a
                // UserObjectVO.
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelableExtra("UserObjectVO", Parcelable::class.java)
                } else {
                    it.getParcelableExtra<Parcelable>("UserObjectVO")
                }
                userObjectVO = Parcels.unwrap<UserObjectVO>(parcelable)
            }
            // Nothing is assigned if the result has no data, no UserObjectVO or no convertible
            // user. A missing role_name is passed on as null, which assignUserToRole ignores.
            userObjectVO?.toUserObject()?.let {
                assignUserToRole(result.data?.getStringExtra("role_name"), it)
            }
        }
    }

    private fun handleSelectViewersResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            var contacts: List<ContactInfo<*>>? = null
            result.data?.let {
                // Same API 33 split as above for the "contacts" list. With no result data,
                // contacts stays null and handleSelectViewers does nothing.
                contacts = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
                } else {
                    it.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                }
            }
            handleSelectViewers(contacts)
        }
    }

    private fun handleSelectViewers(selectedUsers: List<ContactInfo<*>>?) {
        Log.d("AssignRolesFragment", "handleSelectViewers: ")
        selectedUsers?.let {
            // After the adapter takes the new contacts, selectedItems is re-read from the adapter
            // so the view model matches what is shown.
            viewersAdapter.addContacts(it)
            viewModel.selectedItems = viewersAdapter.items
        }
    }

    /**
     * A null name is ignored. The user is stored under the role key, replacing any earlier
     * assignee, and only that role's row is rebound.
     */
    private fun assignUserToRole(name: String?, user: UserProfile) {
        Log.d("AssignRolesFragment", "handleSelectUser: roleName=$name, selectedUsers=$user")
        name?.let {
            // When hasRoleAssigned returns true for the role and the chosen user's email is null
            // or empty, TextUtils.isEmpty is true, so an alert is shown and nothing is assigned.
            if (viewModel.hasRoleAssigned(it)) {
                if (TextUtils.isEmpty(user.email)) {
                    AndroidUtils.showNoEmailAlert(requireContext())
                    return
                }
            }
            viewModel.members[it] = user
            // Role names come from map keys, so at most one row matches. The return inside the
            // lambda is a non-local return that leaves assignUserToRole after the first match.
            rolesAdapter.differ.currentList.forEachIndexed { i, role ->
                if (TextUtils.equals(role, it)) {
                    rolesAdapter.notifyItemChanged(i)
                    return
                }
            }
        }
    }

    inner class ViewersAdapter(context: Context, data: List<ContactInfo<*>>) : ContactListAdapter(context, data) {

        init {
            // Viewer rows are shown read-only, and their holders are built with the
            // viewer_contact_label string.
            setInteractive(false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(LayoutRes.item_viewer_contact, parent, false)
            return ContactHolder(view, true, StringRes.viewer_contact_label)
        }

        override fun getItemCount(): Int {
            // Returns 0 rather than throwing when items is null.
            return items?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (holder is ContactListAdapter.ContactHolder) {
                // The third argument is true for all but the final row. With 3 viewers, positions
                // 0 and 1 pass true and position 2 passes false.
                holder.bindContactDetail(item, position, position != itemCount - 1)
            }
        }
    }

    inner class RolesAdapter: RecyclerView.Adapter<RoleViewHolder>() {

        private val diffCallback = RoleDiffCallback()
        /**
         * The differ owns the role list. getItemCount and onBindViewHolder both read
         * differ.currentList, so the list must be changed through submitList, not by mutating it.
         */
        val differ = AsyncListDiffer(this, diffCallback)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            return RoleViewHolder(LayoutInflater.from(requireContext()).inflate(LayoutRes.item_assign_role, parent, false))
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            holder.bind(differ.currentList[position], position != itemCount - 1)
        }

        /**
         * Both checks reduce to string equality, so a role that only gets a new assignee is never
         * seen as changed by the differ.
         */
        private inner class RoleDiffCallback : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(
                oldItem: String,
                newItem: String
            ): Boolean {
                return TextUtils.equals(oldItem, newItem)
            }

            override fun areContentsTheSame(
                oldItem: String,
                newItem: String
            ): Boolean {
                return oldItem == newItem
            }
        }
    }

    inner class RoleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val roleNameView: AppCompatTextView = itemView.findViewById(IdRes.tv_role_name)
        private val selectLayout: View = itemView.findViewById(IdRes.layout_select)
        private val userNameView: TextView = itemView.findViewById(IdRes.tv_user_name)
        private val externalBadge: View = itemView.findViewById(IdRes.iv_external_badge)
        private val divider: View = itemView.findViewById(IdRes.divider)

        init {
            selectLayout.setOnClickListener(::onItemClicked)
        }

        fun bind(name: String, last: Boolean) {
            // The tag carries the role name to onItemClicked, so a recycled holder always opens
            // the picker for the role it was last bound to.
            selectLayout.tag = name
            val selectedUser = viewModel.members[name]
            // ActorNameUtils.getFallbackName supplies the assignee's name, and an unassigned role
            // shows the role_unassigned string. The text style is switched to match.
            userNameView.text =
                if (selectedUser != null) ActorNameUtils.getFallbackName(selectedUser) else getString(
                    StringRes.role_unassigned
                )
            TextViewCompat.setTextAppearance(userNameView, if (selectedUser != null) StyleResources.user_name_assigned else StyleResources.user_name_unassigned)
            // The badge is shown only for an assignee whose isRestricted flag is set. It is hidden
            // for unassigned roles.
            externalBadge.visibility = if (selectedUser != null && selectedUser.isRestricted) View.VISIBLE else View.GONE
            // The visible role label is the value from workflowVariables, and an empty string is
            // shown if the key has no value.
            roleNameView.text = viewModel.workflowVariables[name] ?: ""
            // The adapter passes position != itemCount - 1 as last, so with 4 roles rows 0 to 2
            // show the divider and row 3 hides it.
            divider.visibility = if (last) View.VISIBLE else View.GONE
        }

        private fun onItemClicked(view: View) {
            // The cast assumes bind already set a String tag, which it does on every bind.
            selectUserForRole(view.tag as String)
        }
    }
}
