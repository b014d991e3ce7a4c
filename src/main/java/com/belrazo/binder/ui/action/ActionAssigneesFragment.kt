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
import ixrerex.IntegrationInputsFragment
import app.ixrerex.IntegrationViewModel
import ixrerex.IxrerexInputsFragment
import app.ixrerex.IxrerexViewModel
import app.todo.ui.NewTodoViewModel
import fenvaria.FenvaRiaInputsFragment
import app.fenvaria.ScheduleViewModel
import app.filerequest.FileRequestViewModel
import app.approval.ApprovalViewModel
import acknowledge.AcknowledgementViewModel
import app.ui.base.BaseFragment2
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

/**
 * Lets the user pick one assignee per role slot for a new action, then hands the result to the
 * view model and opens the next step. The slot count is 2 only for a single-step file request,
 * otherwise 1.
 */
class ActionAssigneesFragment : BaseFragment2() {
    companion object {
        private val TAG: String = ActionAssigneesFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        /**
         * The view model is set on a field, not put into arguments, so it is not restored after
         * process death. onViewCreated reads it, so a recreated instance needs viewModel set again
         * before its view is created.
         */
        fun newInstance(vm: ActionViewModel<*>): ActionAssigneesFragment {
            val fragment = ActionAssigneesFragment()
            fragment.viewModel = vm
            return fragment
        }
    }

    lateinit var viewModel: ActionViewModel<*>
    private lateinit var errorView: View
    private lateinit var roleRecyclerView: RecyclerView
    private lateinit var assignees: Array<UserProfile?>
    private var selectedIndex = 0
    private var nextMenuItem: MenuItem? = null
    /**
     * Registered at construction, since result launchers must be registered before the fragment
     * reaches STARTED. The result is written into the slot at selectedIndex, so that index must be
     * set before every launch.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onContactsPicked(result) }

    /**
     * True if any chosen user is disabled, or has a disabled membership in the target binder.
     * Empty slots are skipped, so an all-empty array gives false.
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

    private fun onContactsPicked(result: ActivityResult?) {
        if (result == null) return
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
            val contactInfos: ArrayList<ContactInfo>? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data!!.getParcelableArrayListExtra("contacts", ContactInfo::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    result.data!!.getParcelableArrayListExtra("contacts")
                }
            // Only the first picked contact is used. An empty or missing list gives null, which
            // clears the slot.
            val profile = if (contactInfos.isNullOrEmpty()) null else contactInfos.first().user
            // Writes the pick into the current slot and hides the error once no disabled user is
            // left. The error is never shown from here; only Next shows it.
            fun updateAssignee() {
                assignees[selectedIndex] = profile
                roleRecyclerView.adapter!!.notifyItemChanged(selectedIndex)
                if (!hasDisabledOrMissing()) {
                    errorView.visibility = View.GONE
                }
            }
    
            // Picking the same user again, or null on an empty slot, changes nothing.
            if (profile == assignees[selectedIndex]) return
            // A user already in another slot skips these checks and is written directly, so the
            // same user can end up in two slots.
            if (profile != null && !assignees.contains(profile)) {
                if (profile.isRestricted && isTodoWithCompletableControl) {
                    AndroidUtils.showProjectAlert(requireContext())
                    return
                }
                // A user outside the board is applied only after the user confirms the dialog;
                // cancelling leaves the slot unchanged.
                if (!isBoardMember) {
                    AndroidUtils.showDeleteConfirmDialog(requireContext(), DialogInterface.OnClickListener { dialog, which -> updateAssignee() })
                    return
                }
                // For a team board member the status alert only informs the user; the assignment
                // still happens.
                if (isTeamBoardMember) {
                    AndroidUtils.showStatusAlert(requireContext(), profile.isRestricted)
                }
                updateAssignee()
                return
            }
            updateAssignee()
        }
    }

    private fun showConfirmDialog() {
        MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.assign_empty_roles_title).setMessage(R.string.assign_empty_roles_message)
                .setPositiveButton(R.string.assign_to_me, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    // fill every empty role with the current user
                    for (i in assignees.indices) {
                        if (assignees[i] == null) {
                            // Filling the empty slots then running the Next handler again means
                            // that second pass sees no empty slot and goes past this dialog.
                            assignees[i] = MyProfileInteractorImpl.getInstance().getCurrentUser()
                        }
                    }
                    roleRecyclerView.adapter!!.notifyItemRangeChanged(0, assignees.size)
                    // nextMenuItem is null until the options menu has been created.
                    if (nextMenuItem != null) {
                        onOptionsItemSelected(nextMenuItem!!)
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private val isTodoWithCompletableControl: Boolean
        private get() {
            val vm = viewModel
            return if (vm is NewTodoViewModel) {
                // 10 is the completable-control value that forbids restricted assignees, both here
                // and for slot 0 on Next.
                vm.completableControl == 10
            } else false
        }

    private val isTodoOnUserBoard: Boolean
        private get() {
            val vm = viewModel
            return if (vm is NewTodoViewModel) {
                val binder = vm.targetBinder
                binder != null && !binder.isUserType
            } else false
        }

    /**
     * Looks in members first, then allMembers, and returns the first match. A target binder is
     * required, or the !! throws.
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

    private val assigneePickerIntent: Intent
        private get() {
            val binder = viewModel.targetBinder!!
            val assignee = assignees[selectedIndex]
            val intent = Intent(requireActivity(), MXStackActivity::class.java)
            intent.putExtra("primary_fragment_clazz", AssigneePickerFragment::class.java.name)
            val bundle = Bundle()
            // 28 is the invite type sent to the assignee picker; is_create_edit marks the creation
            // flow.
            bundle.putInt("invite_type", 28)
            bundle.putBoolean("is_create_edit", true)
            if (assignee != null) {
                // Lets the picker mark the user already in this slot.
                bundle.putString("current_assignee_user_id", assignee!!.userId)
            }
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)))
            intent.putExtra("primary_fragment_args", bundle)
            return intent
        }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        // Group 2022 and id 831 identify the Next item; onOptionsItemSelected checks only the id.
        val item = menu.add(2022, 831, 0, R.string.Next)
        nextMenuItem = item
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            item.setContentDescription(getString(R.string.accessibility_next_button))
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val binderMenuButton = MenuButton(requireContext())
        binderMenuButton.setText(getString(R.string.Next))
        // The custom action view takes the clicks, so it routes them back into
        // onOptionsItemSelected by hand.
        binderMenuButton.setOnClickListener(View.OnClickListener { onOptionsItemSelected(item) })
        item.setActionView(binderMenuButton)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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
            // The error is shown, but the restriction and empty-slot checks below still run.
            if (hasDisabledOrMissing) {
                errorView.visibility = View.VISIBLE
            }
            //check whether the first assignee was restricted
            if (isTodoWithCompletableControl) {
                val firsAssignee = assignees[0]
                if (firsAssignee != null && firsAssignee.isRestricted) {
                    AndroidUtils.showProjectAlert(requireContext())
                    // Only slot 0 is checked for a restricted user, even when there are two slots.
                    return true
                }
            }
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
                // Replaces the view model's assignees. If any slot is empty, the list is left
                // empty rather than partly filled, so either every slot is passed on or none.
                vm.assignees.clear()
                if (!assigneesNotConfigured) {
                    for (userProfile in assignees) {
                        vm.assignees.add(Assignee(null, userProfile))
                    }
                }
                // Prepared after the assignees are stored, so it sees the new list.
                if (vm is TransactionViewModel) {
                    vm.prepareActionView()
                }
                // Picks the next step from the view model's type. The tags used here must match
                // the lookups in onViewCreated.
                val fragment: Fragment
                val tag: String
                val currentVM = viewModel
                if (currentVM is IxrerexViewModel) {
                    fragment = IxrerexInputsFragment.newInstance(currentVM)
                    tag = IxrerexInputsFragment.TAG
                } else if (currentVM is IntegrationViewModel) {
                    fragment = IntegrationInputsFragment.newInstance(currentVM)
                    tag = IntegrationInputsFragment.TAG
                } else if (currentVM is ScheduleViewModel) {
                    fragment = FenvaRiaInputsFragment.create(currentVM)
                    tag = FenvaRiaInputsFragment.TAG
                } else {
                    fragment = ActionPreviewFragment.newInstance(currentVM)
                    tag = "action_preview_fragment"
                }
                // Added on top rather than replaced, so this fragment stays under it and Back
                // returns here.
                parentFragmentManager.beginTransaction()
                        .add(R.id.container, fragment, tag)
                        .addToBackStack(null)
                        .commit()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns on the menu that holds the Next button.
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
        // Two slots only for a single-step file request; adapter positions 0 and 1 map to its two
        // roles.
        val items = if (vm is FileRequestViewModel && (viewModel as FileRequestViewModel).isSingleStep) 2 else 1
        assignees = arrayOfNulls(items)
        // Existing assignees without a user are skipped, and anything past the slot count is
        // dropped. For example, three users with one slot keep only the first.
        val assigneeList = vm.assignees.filter { it.user != null }
        for ((index, assignee) in assigneeList.withIndex()) {
            if (index < items) assignees[index] = assignee.user
        }
        // Child steps may already be on the back stack after recreation. They get this view model
        // again, since it is not restored with them.
        val actionPreviewFragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (actionPreviewFragment is ActionPreviewFragment) {
            actionPreviewFragment.setViewModel(vm)
        }
        val ixrerexInputsFragment = parentFragmentManager.findFragmentByTag(IxrerexInputsFragment.TAG)
        if (ixrerexInputsFragment is IxrerexInputsFragment) {
            ixrerexInputsFragment.setViewModel(vm as IxrerexViewModel)
        }
        val integrationInputsFragment = parentFragmentManager.findFragmentByTag(IntegrationInputsFragment.TAG)
        if (integrationInputsFragment is IntegrationInputsFragment) {
            integrationInputsFragment.setViewModel(vm as IntegrationViewModel)
        }
        val fenvaRiaInputsFragment = parentFragmentManager.findFragmentByTag(FenvaRiaInputsFragment.TAG)
        if (fenvaRiaInputsFragment is FenvaRiaInputsFragment) {
            fenvaRiaInputsFragment.setViewModel(vm as ScheduleViewModel)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_action_assignees, container, false)
    }

    private inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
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

    private inner class RoleAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            holder.tvRoleName.setText(R.string.assignee)
            holder.tvPrompt.visibility = View.GONE
            val vm = viewModel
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
            holder.externalBadge.setVisibility(if (assignee != null
                && assignee.isRestricted
                && !MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted) View.VISIBLE else View.GONE)
            holder.btnDelete.setVisibility(if (assignee != null && isTodoOnUserBoard) View.VISIBLE else View.GONE)
            // The background must be a GradientDrawable, or the cast throws. Note that setColor
            // changes that drawable itself, not a copy made for this row.
            val backgroundDrawable = holder.layoutSelect.background as GradientDrawable
            // A disabled member cannot be edited in place. The row only offers Reassign, and the
            // delete button is hidden.
            if (groupMembership != null && groupMembership.isDisabled) {
                backgroundDrawable.setColor(Color.parseColor("#1F1F1F1F"))
                val textColor = MaterialColors.getColor(holder.tvUserName, R.attr.disabled_text_color)
                holder.tvUserName.setTextColor(textColor)
                holder.btnDelete.setColorFilter(textColor)
                holder.btnDelete.setVisibility(View.GONE)
                holder.layoutSelect.setOnClickListener(null)
                holder.btnReassign.setVisibility(View.VISIBLE)
                // Each listener uses the bind-time position. That holds because rows are only
                // changed in place, never inserted or moved.
                holder.btnReassign.setOnClickListener {
                    selectedIndex = position
                    launcher.launch(assigneePickerIntent)
                }
            } else {
                backgroundDrawable.setColor(MaterialColors.getColor(holder.layoutSelect, R.attr.bg_field_clear_btn))
                holder.tvUserName.setTextColor(MaterialColors.getColor(holder.tvUserName, R.attr.text_field_value))
                holder.btnDelete.setColorFilter(MaterialColors.getColor(holder.layoutSelect, R.attr.delete_icon_tint))
                // Clearing a slot needs no check; empty slots are handled when Next is tapped.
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

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_new_action_assignee, parent, false)
            return AssigneeViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return assignees.size
        }
    }
}
