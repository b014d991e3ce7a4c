/*
 * Lets the user pick who is assigned to an action held in an ActionViewModel, in one of two modes
 * that roleSlots chooses from the view model's type. In role mode, a fixed array of one or two
 * slots is shown by RoleAdapter. In list mode, AssigneeAdapter shows an ordered list of up to 15
 * entries that can be dragged and swiped, plus a sequential switch and a required-option picker.
 * The lifecycle and menu methods (onCreateView, onViewCreated, onCreateOptionsMenu) branch on
 * roleSlots, and onOptionsItemSelected branches on the Next item id (831 or 213). Picked contacts
 * come back through the two activity-result launchers and change only local state. Pressing Next
 * checks that state, copies it into viewModel.assignees and adds the next fragment to the parent
 * fragment manager on the back stack. viewModel must be assigned through newInstance or create
 * before the view is created.
 */
package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ixrerex.InputListFragment as IntegrationInputsFragment
import app.ixrerex.IntegrationViewModel
import app.ixrerex.WorkflowSettingsFragment as IxrerexInputsFragment
import app.ixrerex.IxrerexViewModel
import app.todo.ui.NewTodoViewModel
import app.fenvaria.ScheduleFragment as FenvaRiaInputsFragment
import com.belrazo.binder.ui.meetingrequest.FenvaRiaViewModel as ScheduleViewModel
import app.filerequest.FileRequestViewModel
import app.approval.ApprovalViewModel
import acknowledge.AcknowledgementViewModel
import app.ui.base.BaseViewFragment
import app.model.GroupMembership
import app.model.UserProfile
import app.meet3.MyProfileInteractorImpl
import app.util4.ActorNameUtils
import app.chat.item.ContactInfo
import app.assignee.AssigneePickerFragment
import session.Assignee
import com.talmelor.pestdaily.R
import app.res.MepClientInternal
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.binder.ui.form.NewFormViewModel
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.parceler.Parcels
import android.widget.CompoundButton
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.SwitchCompat
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.util5.SessionDisplayUtil
import session.AssigneeOption
import session.AssigneeOrder
import swipemenu.SwipeMenu
import swipemenu.SwipeMenuItem
import app.todo.TodoViewModel

/**
 * viewModel and errorView are used by both modes; each other lateinit view field is assigned by
 * only one mode, so reading a field of the other mode throws UninitializedPropertyAccessException.
 */
class ActionAssigneesFragment : BaseViewFragment() {
    companion object {
        val TAG: String = ActionAssigneesFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        /**
         * Assigns viewModel straight on the new instance rather than through fragment arguments;
         * create below does the same.
         */
        fun newInstance(vm: ActionViewModel<*>): ActionAssigneesFragment {
            val fragment = ActionAssigneesFragment()
            fragment.viewModel = vm
            return fragment
        }


        /**
         * Gives the position in the optionStrings array built in onViewCreated (Anyone, Majority,
         * All): ANYONE gives 0, MAJORITY gives 1, and ALL or any other value gives 2.
         * toAssigneeOption reverses it, so MAJORITY goes to 1 and back to MAJORITY.
         */
        fun optionToIndex(option: AssigneeOption): Int {
            var index = 2
            when (option) {
                AssigneeOption.ANYONE -> index = 0
                AssigneeOption.MAJORITY -> index = 1
                else -> index = 2
            }
            return index
        }

        /**
         * Every order other than PARALLEL counts as sequential, so the order switch starts checked
         * unless the stored order is exactly PARALLEL.
         */
        fun isSequentialOrder(order: AssigneeOrder): Boolean {
            return order != AssigneeOrder.PARALLEL
        }

        /**
         * Only two values can come out, so an order that is read with isSequentialOrder and
         * written back here is always SEQUENTIAL or PARALLEL.
         */
        fun toAssigneeOrder(value: Boolean): AssigneeOrder {
            return if (value) AssigneeOrder.SEQUENTIAL else AssigneeOrder.PARALLEL
        }

        /**
         * An index outside 0..2 falls back to ALL, for example -1 or 3 gives ALL. This matches the
         * default optionIndex of 2.
         */
        fun toAssigneeOption(index: Int): AssigneeOption {
            val opt: AssigneeOption

            when (index) {
                0 -> opt = AssigneeOption.ANYONE
                1 -> opt = AssigneeOption.MAJORITY
                2 -> opt = AssigneeOption.ALL
                else -> opt = AssigneeOption.ALL
            }

            return opt
        }

        fun create(vm: ActionViewModel<*>): ActionAssigneesFragment {
            val f = ActionAssigneesFragment()
            f.viewModel = vm

            return f
        }
    }

    /**
     * Public so the factory methods can set it; roleSlots, onCreateView and every handler read it.
     */
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var errorView: View
    private lateinit var roleRecyclerView: RecyclerView
    /**
     * One entry per role slot; null means the slot is empty. onRoleViewCreated sizes it to 1 or 2,
     * and RoleAdapter uses its size as the row count.
     */
    private lateinit var assignees: Array<UserProfile?>
    /**
     * The slot whose picker was opened last; onContactsPicked writes the picked user into this
     * slot.
     */
    private var selectedIndex = 0
    /**
     * Kept so the "assign to me" dialog can press Next again from code.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onContactsPicked(result) }

    /**
     * Skips empty slots, so all-null slots return false. For each filled slot, the profile's own
     * flag is checked first, then the binder membership with the same user id; the first disabled
     * one returns true.
     */
    private fun hasDisabledOrMissing(): Boolean {
        for (profile in assignees) {
            if (profile == null) continue
            if (profile.isDisabled) return true
            val gm = findMemberById(profile.userId)
            if (gm != null && gm.isDisabled) return true
        }
        return false
    }

    /**
     * Role-mode picker result. Only an OK result with data does anything, and nothing here shows
     * the error view; it can only hide it.
     */
    private fun onContactsPicked(result: ActivityResult?) {
        if (result == null) return
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
            // On API 33 and later the typed overload is used, and the older untyped overload
            // before that.
            val contactInfos: ArrayList<ContactInfo<*>>? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data!!.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    result.data!!.getParcelableArrayListExtra("contacts")
                }
            // Only the first contact counts. An empty or missing list gives null, which later
            // clears the current slot unless the slot is already empty.
            val profile = if (contactInfos.isNullOrEmpty()) null else contactInfos.first().user
            // selectedIndex is read when this runs, which can be later, from a dialog click. The
            // error view is hidden only when no remaining slot is disabled.
            fun updateAssignee() {
                assignees[selectedIndex] = profile
                roleRecyclerView.adapter!!.notifyItemChanged(selectedIndex)
                if (!hasDisabledOrMissing()) {
                    errorView.visibility = View.GONE
                }
            }
    
            // Uses UserProfile equality, so re-picking the user already in this slot changes
            // nothing.
            if (profile == assignees[selectedIndex]) return
            // The checks below run only for a user who is in no slot yet. A null result or a user
            // already in another slot skips them and is written by the last line.
            if (profile != null && !assignees.contains(profile)) {
                // A restricted user under completable control is refused with the project alert,
                // and the slot keeps its old value.
                if (profile.isRestricted && isTodoWithCompletableControl) {
                    AndroidUtils.showProjectAlert(requireContext())
                    return
                }
                // The slot is written only from the confirmation dialog's click listener, not
                // here.
                if (!isBoardMember) {
                    AndroidUtils.showDeleteConfirmDialog(requireContext(), DialogInterface.OnClickListener { dialog, which -> updateAssignee() })
                    return
                }
                // The status alert does not stop the assignment that follows.
                if (isTeamBoardMember) {
                    AndroidUtils.showStatusAlert(requireContext(), profile.isRestricted)
                }
                updateAssignee()
                return
            }
            updateAssignee()
        }
    }

    /**
     * Offered only when users can be invited. Choosing "assign to me" fills each null slot with
     * the current user, for example [null, B] becomes [me, B], and then runs Next again, which now
     * finds no empty slot.
     */
    private fun showConfirmDialog() {
        MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.assign_empty_roles_title).setMessage(R.string.assign_empty_roles_message)
                .setPositiveButton(R.string.assign_to_me, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    // fill every empty role with the current user
                    for (i in assignees.indices) {
                        if (assignees[i] == null) {
                            assignees[i] = MyProfileInteractorImpl.getInstance().getCurrentUser()
                        }
                    }
                    roleRecyclerView.adapter!!.notifyItemRangeChanged(0, assignees.size)
                    if (nextMenuItem != null) {
                        onOptionsItemSelected(nextMenuItem!!)
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * Same test as isTeamBinderMode: true only for a NewTodoViewModel whose completableControl
     * equals 10.
     */
    private val isTodoWithCompletableControl: Boolean
        private get() {
            val vm = viewModel
            return if (vm is NewTodoViewModel) {
                vm.completableControl == 10
            } else false
        }

    /**
     * True only for a NewTodoViewModel with a non-null targetBinder that is not user type, the
     * same test as isAssigneeLocked. When true, empty slots are allowed and rows get a delete
     * button.
     */
    private val isTodoOnUserBoard: Boolean
        private get() {
            val vm = viewModel
            return if (vm is NewTodoViewModel) {
                val binder = vm.targetBinder
                binder != null && !binder.isUserType
            } else false
        }

    /**
     * Searches members first, then allMembers, and returns the first match; returns null if
     * neither has the id. targetBinder must be non-null because of the !!.
     */
    private fun findMemberById(userId: String): GroupMembership? {
        val binder = viewModel.targetBinder
        for (gm in binder!!.members) {
            if (gm.userId == userId) return gm
        }
        for (gm in binder.allMembers) {
            if (gm.userId == userId) return gm
        }
        return null
    }

    /**
     * Built again on every launch, so it always carries the current slot's user id. When the slot
     * is empty, the current_assignee_user_id extra is left out.
     */
    private val assigneePickerIntent: Intent
        private get() {
            val binder = viewModel.targetBinder!!
            val assignee = assignees[selectedIndex]
            val intent = Intent(requireActivity(), MXStackActivity::class.java)
            intent.putExtra("primary_fragment_clazz", AssigneePickerFragment::class.java.name)
            val bundle = Bundle()
            bundle.putInt("invite_type", 28)
            bundle.putBoolean("is_create_edit", true)
            if (assignee != null) {
                bundle.putString("current_assignee_user_id", assignee!!.userId)
            }
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)))
            intent.putExtra("primary_fragment_args", bundle)
            return intent
        }

    /**
     * Clears the menu and adds one Next item, id 831, which onOptionsItemSelected sends to
     * onRoleItemSelected. A menu item with an action view does not deliver its own clicks, so the
     * MenuButton forwards them.
     */
    private fun onCreateRoleMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val item = menu.add(2022, 831, 0, R.string.Next)
        nextMenuItem = item
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            item.setContentDescription(getString(R.string.accessibility_next_button))
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val binderMenuButton = MenuButton(requireContext())
        binderMenuButton.setText(getString(R.string.Next))
        binderMenuButton.setOnClickListener(View.OnClickListener { onOptionsItemSelected(item) })
        item.setActionView(binderMenuButton)
    }

    /**
     * Checks run in this order: empty slots, disabled members, then a restricted first slot.
     * Navigation happens only when no slot is empty (unless the to-do is on a non-user-type
     * binder) and none is disabled.
     */
    private fun onRoleItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == 831) {
            var assigneesNotConfigured = false
            for (assignee in assignees) {
                if (assignee == null) {
                    assigneesNotConfigured = true
                    break
                }
            }

            // check whether assignees was disabled or missing
            val hasDisabledOrMissing = hasDisabledOrMissing()
            // Shows the error but does not return; the checks below still run and decide whether
            // navigation happens.
            if (hasDisabledOrMissing) {
                errorView.visibility = View.VISIBLE
            }
            //check whether the first assignee was restricted
            if (isTodoWithCompletableControl) {
                // Only slot 0 is checked for a restricted user under completable control.
                val firsAssignee = assignees[0]
                if (firsAssignee != null && firsAssignee.isRestricted) {
                    AndroidUtils.showProjectAlert(requireContext())
                    return true
                }
            }
            // Empty slots stop navigation unless isTodoOnUserBoard is true; canInviteUsers decides
            // between offering self-assignment and a plain notice.
            if (!isTodoOnUserBoard && assigneesNotConfigured) {
                if (MepClientInternal.canInviteUsers()) {
                    showConfirmDialog()
                } else {
                    MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.roles_not_assigned_title)
                            .setMessage(R.string.roles_not_assigned_message)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                }
            } else if (!hasDisabledOrMissing) {
                // set assignees to the target action vm
                val vm = viewModel
                // The view model's list is replaced, not merged. If any slot is empty, which only
                // reaches here when isTodoOnUserBoard is true, the list stays empty rather than
                // partly filled.
                vm.assignees.clear()
                if (!assigneesNotConfigured) {
                    for (userProfile in assignees) {
                        vm.assignees.add(Assignee(null, userProfile))
                    }
                }
                // TransactionViewModel gets prepareActionView before the next screen is built from
                // it.
                if (vm is TransactionViewModel) {
                    vm.prepareActionView()
                }
                val fragment: Fragment
                val tag: String
                val currentVM = viewModel
                // The next screen depends on the view model type, and the first matching branch
                // wins. Each tag is recorded so onRoleViewCreated can find the fragment again and
                // hand it the view model.
                if (currentVM is IxrerexViewModel) {
                    fragment = IxrerexInputsFragment.newInstance(currentVM)
                    tag = IxrerexInputsFragment.tag
                } else if (currentVM is IntegrationViewModel) {
                    fragment = IntegrationInputsFragment.newInstance(currentVM)
                    tag = IntegrationInputsFragment.logTag
                } else if (currentVM is ScheduleViewModel) {
                    fragment = FenvaRiaInputsFragment.create(currentVM)
                    tag = FenvaRiaInputsFragment.getTag()
                } else {
                    fragment = ActionPreviewFragment.newInstance(currentVM)
                    tag = "action_preview_fragment"
                }
                // Added into R.id.container on top of this fragment, not replacing it, so Back
                // returns here with the slot state kept.
                parentFragmentManager.beginTransaction()
                        .add(R.id.container, fragment, tag)
                        .addToBackStack(null)
                        .commit()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Role-mode setup. The slot array is built from the view model each time the view is created,
     * so earlier unsaved picks are dropped.
     */
    private fun onRoleViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val vm = viewModel
        val tvTitle = view.findViewById<TextView>(R.id.action_assignees_title)
        tvTitle.setText(when (vm) {
            is ApprovalViewModel -> R.string.approval_assignees_title
            is AcknowledgementViewModel -> R.string.acknowledgement_assignees_title
            is FileRequestViewModel -> R.string.file_request_assignees_title
            is NewFormViewModel -> R.string.form_assignees_title
            is ScheduleViewModel -> R.string.meet_request_assignees_title
            else -> R.string.default_assignees_title
        })
        errorView = view.findViewById(R.id.action_assignees_error)
        roleRecyclerView = view.findViewById(R.id.action_assignees_role_list)
        roleRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        roleRecyclerView.adapter = RoleAdapter()
        // Two slots only for a single-step file request; every other role-mode view model gets
        // one.
        val items = if (vm is FileRequestViewModel && (viewModel as FileRequestViewModel).singleStep) 2 else 1
        assignees = arrayOfNulls(items)
        // Entries without a user are dropped, and extra users past the slot count are ignored;
        // with two slots, [A, no user, B, C] gives [A, B].
        val assigneeList = vm.assignees.filter { it.user != null }
        for ((index, assignee) in assigneeList.withIndex()) {
            if (index < items) assignees[index] = assignee.user
        }
        // Fragments already on the back stack get this view model again. Each cast assumes the
        // fragment under that tag was created for a view model of the matching type.
        val actionPreviewFragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (actionPreviewFragment is ActionPreviewFragment) {
            actionPreviewFragment.viewModel = vm
        }
        val ixrerexInputsFragment = parentFragmentManager.findFragmentByTag(IxrerexInputsFragment.tag)
        if (ixrerexInputsFragment is IxrerexInputsFragment) {
            ixrerexInputsFragment.viewModel = vm as IxrerexViewModel
        }
        val integrationInputsFragment = parentFragmentManager.findFragmentByTag(IntegrationInputsFragment.logTag)
        if (integrationInputsFragment is IntegrationInputsFragment) {
            integrationInputsFragment.viewModel = vm as IntegrationViewModel
        }
        val fenvaRiaInputsFragment = parentFragmentManager.findFragmentByTag(FenvaRiaInputsFragment.getTag())
        if (fenvaRiaInputsFragment is FenvaRiaInputsFragment) {
            fenvaRiaInputsFragment.viewModel = vm as ScheduleViewModel
        }
    }

    /**
     * Caches the row's views so each bind avoids findViewById lookups.
     */
    private inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRoleName: TextView
        val layoutSelect: View
        val tvUserName: TextView
        val externalBadge: View
        val btnDelete: ImageView
        val btnReassign: MaterialButton
        val tvPrompt: TextView
        private val divider: View

        init {
            tvRoleName = itemView.findViewById(R.id.tv_role_name)
            layoutSelect = itemView.findViewById(R.id.layout_select)
            tvUserName = itemView.findViewById(R.id.tv_user_name)
            externalBadge = itemView.findViewById(R.id.iv_external_badge)
            btnDelete = itemView.findViewById(R.id.btn_delete)
            btnReassign = itemView.findViewById(R.id.btn_reassign)
            tvPrompt = itemView.findViewById(R.id.tv_prompt)
            divider = itemView.findViewById(R.id.divider)
        }
    }

    /**
     * One row per slot, and it reads the outer assignees array directly.
     */
    private inner class RoleAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        /**
         * Rows are recycled, so every bind sets each property in both branches; otherwise a row
         * would keep state from the slot it showed before.
         */
        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            holder.tvRoleName.setText(R.string.assignee)
            holder.tvPrompt.visibility = View.GONE
            val vm = viewModel
            // Only file requests get role-specific names and prompts, for positions 0 and 1; other
            // view models keep the generic label with the prompt hidden.
            if (vm is FileRequestViewModel) {
                holder.tvPrompt.visibility = View.VISIBLE
                when (position) {
                    0 -> {
                        holder.tvRoleName.setText(R.string.file_request_first_role)
                        holder.tvPrompt.setText(R.string.file_request_first_role_prompt)
                    }
                    1 -> {
                        holder.tvRoleName.setText(R.string.file_request_second_role)
                        holder.tvPrompt.setText(R.string.file_request_second_role_prompt)
                    }
                }
            }
            val assignee = assignees[position]
            var groupMembership: GroupMembership? = null
            if (assignee != null) {
                groupMembership = findMemberById(assignee.userId)
            }
            if (assignee == null) {
                holder.tvUserName.setText(R.string.select_assignee)
            } else {
                holder.tvUserName.text = ActorNameUtils.getDisplayName(assignee)
            }
            // The external badge shows only when the assignee is restricted and the current user
            // is not.
            holder.externalBadge.setVisibility(if (assignee != null
                && assignee.isRestricted
                && !MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted) View.VISIBLE else View.GONE)
            holder.btnDelete.setVisibility(if (assignee != null && isTodoOnUserBoard) View.VISIBLE else View.GONE)
            // The background must be a GradientDrawable, or the cast throws. It is mutated first,
            // so setColor changes only this row's drawable and not the shared state.
            val backgroundDrawable = holder.layoutSelect.background.mutate() as GradientDrawable
            // A slot whose binder membership is disabled cannot be tapped or deleted; only the
            // reassign button, which opens the picker for this same slot, stays active.
            if (groupMembership != null && groupMembership.isDisabled) {
                backgroundDrawable.setColor(Color.parseColor("#1F1F1F1F"))
                val textColor = MaterialColors.getColor(holder.tvUserName, R.attr.disabled_text_color)
                holder.tvUserName.setTextColor(textColor)
                holder.btnDelete.setColorFilter(textColor)
                holder.btnDelete.setVisibility(View.GONE)
                holder.layoutSelect.setOnClickListener(null)
                holder.btnReassign.setVisibility(View.VISIBLE)
                // The position captured at bind stays correct because slots are never inserted,
                // removed or moved.
                holder.btnReassign.setOnClickListener {
                    selectedIndex = position
                    launcher.launch(assigneePickerIntent)
                }
            } else {
                backgroundDrawable.setColor(MaterialColors.getColor(holder.layoutSelect, R.attr.bg_field_clear_btn))
                holder.tvUserName.setTextColor(MaterialColors.getColor(holder.tvUserName, R.attr.text_field_value))
                holder.btnDelete.setColorFilter(MaterialColors.getColor(holder.layoutSelect, R.attr.delete_icon_tint))
                // Clearing sets the slot to null, and the rebind then shows the "select assignee"
                // prompt.
                holder.btnDelete.setOnClickListener {
                    assignees[position] = null
                    notifyItemChanged(position)
                }
                holder.layoutSelect.setOnClickListener {
                    selectedIndex = position
                    launcher.launch(assigneePickerIntent)
                }
                holder.btnReassign.setVisibility(View.GONE)
                holder.btnReassign.setOnClickListener(null)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_new_action_assignee, parent, false)
            return RoleViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return assignees.size
        }
    }

    /** Role slots for the actions whose assignees fill named roles or go on to an inputs step; an ordered list for the others. */
    private val roleSlots get() = viewModel.let { it is FileRequestViewModel || it is NewFormViewModel || it is ScheduleViewModel || it is IxrerexViewModel || it is IntegrationViewModel || it is AcknowledgementViewModel }

    /**
     * Row views for list mode, looked up once per holder.
     */
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val handleView: View = itemView.findViewById<View>(R.id.assignee_handle)
        val avatarView: MXCoverView = itemView.findViewById(R.id.assignee_avatar)
        val nameView: TextView = itemView.findViewById(R.id.assignee_name)
        val infoView: TextView = itemView.findViewById(R.id.assignee_info)
        val orderView: TextView = itemView.findViewById(R.id.assignee_order)
    }

    /**
     * Holds the list-mode data. Inside this class, assignees means this list, not the outer slot
     * array of the same name.
     */
    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        /**
         * Entries with a user, in display order; this order becomes the signing order in
         * sequential mode. The capacity matches the 15-entry limit of the add button.
         */
        val assignees: ArrayList<Assignee> = ArrayList(15)
        /**
         * Entries whose user is null but which are kept so that onOptionsItemSelected writes them
         * back to the view model after the assigned ones.
         */
        val unassigned: ArrayList<Assignee> = ArrayList(15)

        /**
         * Sequential rows show a drag handle and a 1-based order number; parallel rows hide both.
         */
        var sequential: Boolean = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.view_assignee, parent, false)
            return AssigneeViewHolder(view)
        }

        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            // The !! relies on onViewCreated and the add paths putting only entries with a
            // non-null user into this list.
            val u = assignees[position].assignee!!
            if (sequential) {
                holder.handleView.visibility = View.VISIBLE
                holder.orderView.visibility = View.VISIBLE
                // Position 2 is shown as "3"; after any move or removal, the rows must be rebound
                // so the numbers stay consecutive.
                holder.orderView.text = (position + 1).toString()
            } else {
                holder.handleView.visibility = View.GONE
                holder.orderView.visibility = View.GONE
            }
            CoverImageHelper.setMemberCover(holder.avatarView, u, false)
            holder.nameView.text = ActorNameUtils.getFallbackName(u)
            // Disabled users are dimmed to half opacity and labelled former member when external,
            // or inactive otherwise.
            if (u.isDisabled) {
                holder.nameView.alpha = 0.5f
                holder.infoView.alpha = 0.5f
                if (u.isExternal) {
                    holder.infoView.setText(R.string.former_member)
                } else {
                    holder.infoView.setText(R.string.inactive)
                }
            } else {
                holder.nameView.alpha = 1f
                holder.infoView.alpha = 1f
                holder.infoView.text = SessionDisplayUtil.resolveFallbackName(u)
            }
        }

        override fun getItemCount(): Int {
            return assignees.size
        }
    }


    private lateinit var adapter: AssigneeAdapter

    private lateinit var assigneeHeaderView: View
    private lateinit var assigneesTitle: TextView
    private lateinit var orderSwitch: SwitchCompat
    private lateinit var orderTv: TextView
    private lateinit var optionsView: View
    private lateinit var addAssigneeButton: MaterialButton
    private lateinit var menuNext: MenuItem
    /**
     * Index into optionStrings; it starts at 2 (All) and is reset to 2 whenever sequential order
     * is switched on.
     */
    private var optionIndex = 2
    private lateinit var legacyTodoWarning: View

    /**
     * List-mode picker result. It appends at most one new user, the first contact returned.
     */
    private val contactPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult? ->
                val data = result?.data
                if (result?.resultCode != Activity.RESULT_OK || data == null) {
                    return@ActivityResultCallback
                }

                val isBoardMember = data.getBooleanExtra("is_board_member", false)
                val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)

                val contacts =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableArrayListExtra<ContactInfo<*>>(
                            "contacts",
                            ContactInfo::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                    }
                val u = if (contacts.isNullOrEmpty()) null else contacts.first().user
                if (u == null) {
                    return@ActivityResultCallback
                }

                // A user already in the list is not added again (below). Only a new user who is
                // both a board and a team board member gets the status alert, and that alert does
                // not stop the add.
                val exists = adapter.assignees.any { it.assignee == u }
                if (!exists && isBoardMember && isTeamBoardMember) {
                    AndroidUtils.showStatusAlert(requireContext(), u.isRestricted)
                } else if (u.isRestricted && isTeamBinderMode()) {
                    AndroidUtils.showProjectAlert(requireContext())
                    return@ActivityResultCallback
                }


                if (exists) {
                    return@ActivityResultCallback
                }
                // Appended at the end, and updateViews runs before the insert notice so the header
                // and buttons match the new size.
                val a = Assignee(assignee = u)
                adapter.assignees.add(a)

                updateViews()
                adapter.notifyItemInserted(adapter.assignees.size - 1)
            })
    /**
     * Lazy, so it is computed once on first use; viewModel must already be set by then.
     */
    private val hostCheck: Boolean by lazy { viewModel is NewTodoViewModel }

    private fun isHost(): Boolean {
        return hostCheck
    }

    /**
     * Same test as isTodoWithCompletableControl, used by the list mode.
     */
    private fun isTeamBinderMode(): Boolean {
        return viewModel is NewTodoViewModel && (viewModel as NewTodoViewModel).completableControl == 10
    }

    /**
     * True for a new to-do whose target binder is not a user-type binder.
     */
    private val isAssigneeLocked: Boolean
        get() {
            if (viewModel is NewTodoViewModel) {
                val k = (viewModel as NewTodoViewModel).targetBinder
                if (k != null) {
                    return !k.isUserType()
                }
            }
            return false
        }

    /**
     * Same search order as findMemberById: members first, then allMembers, first match wins.
     */
    private fun findAssigneeById(id: String?): UserProfile? {
        for (i in viewModel.targetBinder!!.members) {
            if (i.getUserId() == id) {
                return i
            }
        }
        for (i in viewModel.targetBinder!!.allMembers) {
            if (i.getUserId() == id) {
                return i
            }
        }
        return null
    }

    /**
     * Adds the current user's config as the only assignee, then presses Next again through
     * menuNext, so the menu must already exist.
     */
    private fun showAddSelfDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Assign_yourself)
            .setMessage(R.string.Use_yourself_as_the_assignee)
            .setPositiveButton(
                R.string.Yes,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    val u = MyProfileInteractorImpl.getInstance().config
                    // The current user is taken from config here, while role mode uses
                    // getCurrentUser.
                    val a = Assignee(assignee = u)
                    adapter.assignees.add(a)

                    updateViews()
                    adapter.notifyItemInserted(adapter.assignees.size - 1)
                    onOptionsItemSelected(menuNext)
                })
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    /**
     * Same picker launch as assigneePickerIntent, but without a current user id, because the list
     * mode only adds users.
     */
    private fun createAssigneeEditIntent(): Intent {
        val k = viewModel.targetBinder!!
        val intent = Intent(requireActivity(), MXStackActivity::class.java)
        intent.putExtra(
            "primary_fragment_clazz",
            AssigneePickerFragment::class.java.name
        )
        val args = Bundle()
        args.putInt("invite_type", 28)
        args.putBoolean("is_create_edit", true)
        args.putParcelable(
            "BinderObjectVO",
            Parcels.wrap(BinderObjectVO.from(k))
        )
        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    // Returns true as soon as any assignee is disabled.
    private fun allAssigneesValid(): Boolean {
        // An empty list returns false, so an empty list is never reported as invalid. Callers
        // treat a true result as invalid.
        val assignees = adapter.assignees

        if (assignees.isEmpty()) {
            return false
        }

        for (a in assignees) {
            var found = false
            if (a.assignee!!.isDisabled) {
                found = true
            } else {
                val newUser = findAssigneeById(a.assignee!!.getUserId())
                if (newUser != null && newUser.isDisabled) {
                    found = true
                }
            }

            if (found) {
                return true
            }
        }

        return false
    }

    /**
     * Being able to invite users is enough on its own. Otherwise a host on a non-user-type binder,
     * or anyone with at least one assignee, may proceed; for example, a non-host with no invite
     * right and an empty list gets a disabled Next.
     */
    private fun canProceed(): Boolean {
        var proceed = MepClientInternal.canInviteUsers()

        if (!proceed) {
            if (isHost() && viewModel.targetBinder != null && !viewModel.targetBinder!!
                    .isUserType()
            ) {
                proceed = true
            } else if (!adapter.assignees.isEmpty()) {
                proceed = true
            }
        }

        return proceed
    }

    /**
     * Refreshes the controls after the list changes. It can hide the error view but never shows
     * it.
     */
    private fun updateViews() {
        if (isHost()) {
            // The host view holds a single assignee, so the add button works only while the list
            // is empty.
            addAssigneeButton.setEnabled(adapter.assignees.isEmpty())
            addAssigneeButton.setClickable(adapter.assignees.isEmpty())
            menuNext.getActionView()?.setEnabled(canProceed())
        } else {
            menuNext.getActionView()?.setEnabled(canProceed())
            if (!allAssigneesValid()) {
                errorView.visibility = View.GONE
            }

            assigneeHeaderView.visibility =
                if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            // The option picker is shown only for a parallel, non-empty list.
            optionsView.visibility =
                if (adapter.sequential || adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Role mode builds its own menu and skips everything below.
        if (roleSlots) return onCreateRoleMenu(menu, inflater)
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()

        // group 2023, item id 213
        menuNext = menu.add(2023, 213, 0, R.string.Next)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuNext.setContentDescription(getString(R.string.Next_button_title))
        }
        menuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val btn: MenuButton = MenuButton(requireContext())
        btn.setText(getString(R.string.Next))
        btn.setOnClickListener(View.OnClickListener { v: View? ->
            onOptionsItemSelected(
                menuNext
            )
        })
        // Sets the starting state only; later changes go through updateViews.
        btn.setEnabled(canProceed())
        menuNext.setActionView(btn)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Role-mode Next is handled separately; only id 213 uses the list-mode logic.
        if (item.itemId == 831) return onRoleItemSelected(item)
        if (item.itemId == 213) {
            // An empty list offers self-assignment unless isAssigneeLocked is true. A locked,
            // empty list goes on and saves no assigned users.
            if (!isAssigneeLocked && adapter.assignees.isEmpty()) {
                showAddSelfDialog()
                return true
            }
            // in team binder mode a restricted first assignee shows the project alert
            if (isTeamBinderMode() && !adapter.assignees.isEmpty()) {
                val u = adapter.assignees[0].assignee
                if (u != null && u.isRestricted) {
                    AndroidUtils.showProjectAlert(requireContext())
                    return true
                }
            }
            val invalid = allAssigneesValid()
            if (invalid) {
                errorView.visibility = View.VISIBLE
                // The full refresh redraws every row so disabled users appear dimmed.
                adapter.notifyDataSetChanged()
            } else {
                // Rebuilt as the assigned entries in display order, followed by the unassigned
                // entries.
                viewModel.assignees.clear()
                viewModel.assignees.addAll(adapter.assignees)
                viewModel.assignees.addAll(adapter.unassigned)
                val cfg = viewModel.actionData
                // Written only on this path, so switch or option changes are lost if the user
                // backs out without pressing Next.
                cfg.signingOrder = toAssigneeOrder(adapter.sequential)
                cfg.assigneeOptions = toAssigneeOption(optionIndex)

                if (viewModel is TransactionViewModel) {
                    (viewModel as TransactionViewModel).prepareActionView()
                }

                // Goes into R.id.primary_container, unlike role mode's R.id.container, and stays
                // on the back stack under the same preview tag.
                getParentFragmentManager().beginTransaction()
                    .add(
                        R.id.primary_container,
                        ActionPreviewFragment.newInstance(viewModel),
                        "action_preview_fragment"
                    )
                    .addToBackStack(null)
                    .commit()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Role mode uses its own setup and layout, so none of the list-mode fields below are
        // assigned.
        if (roleSlots) return onRoleViewCreated(view, savedInstanceState)
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        // The order must match optionToIndex and toAssigneeOption: 0 is Anyone, 1 is Majority, 2
        // is All.
        val optionStrings = arrayOf<String>(
            getString(R.string.Anyone),
            getString(R.string.Majority),
            getString(R.string.All)
        )

        adapter = AssigneeAdapter()
        // Entries are split by whether they have a user; order is kept within each list.
        for (a in viewModel.assignees) {
            if (a.assignee == null) {
                adapter.unassigned.add(a)
            } else {
                adapter.assignees.add(a)
            }
        }
        // The host view is always parallel, whatever order is stored.
        adapter.sequential = if (isHost()) false else isSequentialOrder(viewModel.actionData.signingOrder)
        optionIndex = optionToIndex(viewModel.actionData.assigneeOptions)

        val titleView = view.findViewById<TextView>(R.id.action_assignees_title)
        if (viewModel is ApprovalViewModel) {
            titleView.setText(R.string.Approvals)
        } else if (viewModel is TodoViewModel) {
            titleView.setText(R.string.To_Dos)
        } else if (viewModel is NewTodoViewModel) {
            titleView.setText(R.string.To_Dos)
        } else {
            titleView.setText(R.string.Transactions)
        }


        errorView = view.findViewById<View>(R.id.action_assignees_error)

        assigneeHeaderView = view.findViewById<View>(R.id.action_assignees_header)
        assigneesTitle = view.findViewById<TextView>(R.id.assignees_title_tv)
        orderTv = view.findViewById<TextView>(R.id.assignees_order_tv)


        val rv = view.findViewById<DragableRecyclerView>(R.id.action_assignees_list)
        optionsView = view.findViewById<View>(R.id.action_assignees_options)
        orderSwitch = view.findViewById<SwitchCompat>(R.id.action_assignees_order_switch)
        val optionsTextView = view.findViewById<TextView>(R.id.action_assignees_option_needed_subtitle)
        legacyTodoWarning = view.findViewById<View>(R.id.legacy_todo_warning)
        // The host view hides the order and option controls and shows the legacy warning instead.
        if (isHost()) {
            // hide order and options
            orderSwitch.visibility = View.GONE
            orderTv.visibility = View.GONE

            assigneesTitle.text = getString(R.string.Assignee)

            legacyTodoWarning.visibility = View.VISIBLE
            optionsView.visibility = View.GONE
        } else {
            legacyTodoWarning.visibility = View.GONE
            assigneeHeaderView.visibility =
                if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            optionsView.visibility =
                if (adapter.sequential || adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            orderSwitch.setChecked(adapter.sequential)
            // Switching to sequential forces All, so the stored option is 2. Dragging is enabled
            // only in sequential mode, and the option row is shown only in parallel mode.
            orderSwitch.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
                if (adapter.sequential != checked) {
                    adapter.sequential = checked
                    if (checked) {
                        optionIndex = 2
                        optionsTextView.text = optionStrings[optionIndex]
                    }
                    // Redraws every row so the handles and order numbers appear or disappear.
                    adapter.notifyDataSetChanged()
                }

                rv.setLongPressDragEnabled(checked)
                optionsView.visibility =
                    if (checked) View.GONE else View.VISIBLE
            }
        }

        rv.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        rv.setAdapter(adapter)
        // Every swiped row gets a single Remove item, which the swipe click listener below
        // handles.
        rv.setMenuCreator { menu: SwipeMenu? ->
            val deleteItem = SwipeMenuItem(requireContext())
            deleteItem.setBackground(R.color.remove_background)
            deleteItem.setWidth(
                resources.getDimensionPixelSize(R.dimen.twice_spacing_normal)
            )
            deleteItem.setTitle(R.string.Remove)
            deleteItem.setTitleSize(18)
            deleteItem.setTitleColor(
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.mep_white,
                    0
                )
            )
            menu!!.addMenuItem(deleteItem)
        }
        rv.setSwipeEnable(true)
        // Starts in the same drag state the switch listener would set.
        rv.setLongPressDragEnabled(adapter.sequential)
        rv.setOnItemDragListener(object : DragableRecyclerView.ItemDragListener {
            override fun onItemMoved(
                recyclerView: RecyclerView,
                dragHolder: RecyclerView.ViewHolder?,
                fromPosition: Int,
                dHolder: RecyclerView.ViewHolder?,
                toPosition: Int,
                x: Int,
                y: Int
            ) {
                // Moves the data along with the row; moving 0 to 2 turns [A, B, C] into [B, C, A].
                val a = adapter.assignees.removeAt(fromPosition)
                adapter.assignees.add(toPosition, a)
                adapter.notifyItemMoved(fromPosition, toPosition)
            }

            override fun onItemReleased(recyclerView: RecyclerView, dragHolder: RecyclerView.ViewHolder?) {
                dragHolder?.itemView?.setBackgroundColor(Color.TRANSPARENT)
                // The full refresh after a drop renumbers every order label.
                adapter.notifyDataSetChanged()
            }

            override fun isDragEnabled(): Boolean {
                return false
            }

            override fun onItemSelected(dragHolder: RecyclerView.ViewHolder?, pos: Int) {
                dragHolder?.itemView?.setBackgroundResource(R.drawable.lower_drawable)
            }
        })
        rv.setOnSwipedMenuItemClickListener { pos: Int, _, _, _ ->
            // Remove assignee
            val a = adapter.assignees.removeAt(pos)
            if (a.assignee != null) {
                a.assignee = null
                val sequence = a.id
                if (sequence != null && !sequence.isEmpty()) {
                    adapter.unassigned.add(a)
                }
            }
            adapter.notifyItemRemoved(pos)
            // Rebinds only the rows that shifted up: removing position 1 of 4 leaves 3 entries,
            // and positions 1 and 2 are redrawn with new numbers.
            if (pos < adapter.assignees.size) {
                adapter.notifyItemRangeChanged(pos, adapter.assignees.size - pos)
            }

            updateViews()
        }


        addAssigneeButton = view.findViewById<MaterialButton>(R.id.action_assignees_add)
        addAssigneeButton.setOnClickListener(View.OnClickListener { v: View? ->
            // at most 15 assignees
            if (adapter.assignees.size >= 15) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.Assignees)
                    .setMessage(
                        getString(
                            R.string.assignee_limit_reached_alert_msg,
                            15
                        )
                    )
                    .setNegativeButton(R.string.Ok, null)
                    .show()
            } else {
                contactPickerLauncher.launch(createAssigneeEditIntent())
            }
        })
        // A host that already has an assignee starts with the add button off, as updateViews would
        // set.
        if (isHost()) {
            if (adapter.assignees.size >= 1) {
                addAssigneeButton.setEnabled(false)
                addAssigneeButton.setClickable(false)
            }
        }
        optionsTextView.text = optionStrings[optionIndex]
        val root = view.findViewById<View>(R.id.action_assignees_option_needed)
        // Choosing an option updates optionIndex and the label at once; cancelling leaves both
        // unchanged.
        root.setOnClickListener(View.OnClickListener { v: View? ->
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Require_options)
                .setSingleChoiceItems(
                    optionStrings, optionIndex,
                    { dialog, which ->
                        optionIndex = which
                        optionsTextView.text = optionStrings[optionIndex]
                        dialog.dismiss()
                    })
                .setNegativeButton(R.string.Cancel, null)
                .show()
        })

        val descView = view.findViewById<TextView>(R.id.action_assignees_message)
        if (viewModel is ApprovalViewModel) {
            descView.setText(R.string.Add_approvers)
        } else if (viewModel is TodoViewModel) {
            descView.setText(R.string.action_assignees_post)
        } else {
            descView.setText(R.string.Add_assignees)
        }

        // Pass the view model to an existing preview fragment.
        val f = getParentFragmentManager().findFragmentByTag("action_preview_fragment")
        if (f is ActionPreviewFragment) {
            f.viewModel = viewModel
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // roleSlots reads viewModel here, so viewModel must be set before the fragment inflates
        // its view.
        return inflater.inflate(if (roleSlots) R.layout.fragment_new_action_assignees else R.layout.fragment_action_assignees, container, false)
    }

}
