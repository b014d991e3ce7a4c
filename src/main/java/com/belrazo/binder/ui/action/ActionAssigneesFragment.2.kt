package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import org.parceler.Parcels
import app.approval.ApprovalViewModel
import app.assignee.AssigneePickerFragment
import app.ui.base.BaseFragment2
import app.chat.item.ContactInfo
import app.util5.SessionDisplayUtil
import app.model.UserProfile
import app.util4.ActorNameUtils
import app.todo.ui.NewTodoViewModel
import app.meet3.MyProfileInteractorImpl
import app.res.MepClientInternal
import com.talmelor.pestdaily.R
import session.Assignee
import session.AssigneeOption
import session.AssigneeOrder
import swipemenu.SwipeMenu
import swipemenu.SwipeMenuItem
import app.todo.TodoViewModel

class ActionAssigneesFragment : BaseFragment2() {
    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val handleView: View = itemView.findViewById<View>(R.id.assignee_handle)
        val avatarView: MXCoverView = itemView.findViewById(R.id.assignee_avatar)
        val nameView: TextView = itemView.findViewById(R.id.assignee_name)
        val infoView: TextView = itemView.findViewById(R.id.assignee_info)
        val orderView: TextView = itemView.findViewById(R.id.assignee_order)
    }

    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        val assignees: ArrayList<Assignee> = ArrayList(15)
        val unassigned: ArrayList<Assignee> = ArrayList(15)

        var sequential: Boolean = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.view_assignee, parent, false)
            return AssigneeViewHolder(view)
        }

        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            val u = assignees[position].assignee!!
            if (sequential) {
                holder.handleView.visibility = View.VISIBLE
                holder.orderView.visibility = View.VISIBLE
                // Order labels are 1-based, so the first row shows 1.
                holder.orderView.text = (position + 1).toString()
            } else {
                holder.handleView.visibility = View.GONE
                holder.orderView.visibility = View.GONE
            }
            CoverImageHelper.setMemberCover(holder.avatarView, u, false)
            holder.nameView.text = ActorNameUtils.getFallbackName(u)
            // A disabled user is dimmed to half alpha. External users read as a former member, and
            // others read as inactive.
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

    lateinit var viewModel: ActionViewModel<*>

    private lateinit var adapter: AssigneeAdapter

    private lateinit var errorView: View
    private lateinit var assigneeHeaderView: View
    private lateinit var assigneesTitle: TextView
    private lateinit var orderSwitch: SwitchCompat
    private lateinit var orderTv: TextView
    private lateinit var optionsView: View
    private lateinit var addAssigneeButton: MaterialButton
    private lateinit var menuNext: MenuItem
    private var optionIndex = 2
    private lateinit var legacyTodoWarning: View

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
                        data.getParcelableArrayListExtra<ContactInfo>(
                            "contacts",
                            ContactInfo::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        data.getParcelableArrayListExtra<ContactInfo>("contacts")
                    }
                // Only the first returned contact is used, so the picker adds at most one assignee
                // per launch, and an empty or missing list adds nothing.
                val u = if (contacts.isNullOrEmpty()) null else contacts.first().user
                if (u == null) {
                    return@ActivityResultCallback
                }

                // A user already in the list still passes these checks. Only a new user who is
                // both a board and a team board member gets the status alert, and that alert does
                // not stop the add.
                val exists = adapter.assignees.any { it.assignee == u }
                if (!exists && isBoardMember && isTeamBoardMember) {
                    AndroidUtils.showStatusAlert(requireContext(), u.isRestricted)
                } else if (u.isRestricted && isTeamBinderMode()) {
                    AndroidUtils.showProjectAlert(requireContext())
                    return@ActivityResultCallback
                }


                val a = Assignee(assignee = u)
                adapter.assignees.add(a)

                updateViews()
                // The new row is always appended, so its index is size - 1 after the add.
                // updateViews runs first so the header and Next state reflect the new count.
                adapter.notifyItemInserted(adapter.assignees.size - 1)
            })
    /**
     * Evaluated once on first use, so viewModel must already be assigned (create does this) and
     * must not be swapped afterwards.
     */
    private val hostCheck: Boolean by lazy { viewModel is NewTodoViewModel }

    private fun isHost(): Boolean {
        return hostCheck
    }

    private fun isTeamBinderMode(): Boolean {
        // Team binder mode applies only to a new to-do whose completable control equals 10.
        return viewModel is NewTodoViewModel && (viewModel as NewTodoViewModel).getCompletableControl() == 10
    }

    /**
     * True for a new to-do whose target binder is not a user-type binder.
     */
    private val isAssigneeLocked: Boolean
        get() {
            if (viewModel is NewTodoViewModel) {
                val k = (viewModel as NewTodoViewModel).getTargetBinder()
                if (k != null) {
                    return !k.isUserType()
                }
            }
            return false
        }

    private fun findAssigneeById(id: String?): UserProfile? {
        // Current members are searched before allMembers, so a current member's profile wins over
        // another entry with the same id. Both loops require a target binder.
        for (i in viewModel.getTargetBinder()!!.members) {
            if (i.getUserId() == id) {
                return i
            }
        }
        for (i in viewModel.getTargetBinder()!!.allMembers) {
            if (i.getUserId() == id) {
                return i
            }
        }
        return null
    }

    private fun showAddSelfDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Assign_yourself)
            .setMessage(R.string.Use_yourself_as_the_assignee)
            .setPositiveButton(
                R.string.Yes,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    val u = MyProfileInteractorImpl.getInstance().config
                    val a = Assignee(assignee = u)
                    adapter.assignees.add(a)

                    updateViews()
                    adapter.notifyItemInserted(adapter.assignees.size - 1)
                    // After assigning yourself, Next is triggered again, so the flow continues
                    // without a second tap. The list is no longer empty, so the self dialog is not
                    // shown again.
                    onOptionsItemSelected(menuNext)
                })
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    private fun createAssigneeEditIntent(): Intent {
        val k = viewModel.getTargetBinder()!!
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
        val assignees = adapter.assignees

        // An empty list is reported as false, meaning no disabled assignee.
        if (assignees.isEmpty()) {
            return false
        }

        for (a in assignees) {
            var found = false
            // A stored assignee counts as disabled either by its own flag or by the binder's
            // fresher profile for the same user id.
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

    private fun canProceed(): Boolean {
        var proceed = MepClientInternal.canInviteUsers()

        // Without invite permission, proceeding is still allowed for a host whose target binder is
        // not a user-type binder, or once any assignee exists.
        if (!proceed) {
            if (isHost() && viewModel.getTargetBinder() != null && !viewModel.getTargetBinder()!!
                    .isUserType()
            ) {
                proceed = true
            } else if (!adapter.assignees.isEmpty()) {
                proceed = true
            }
        }

        return proceed
    }

    private fun updateViews() {
        if (isHost()) {
            // A host may hold at most one assignee, so the add button is disabled as soon as one
            // exists.
            addAssigneeButton.setEnabled(adapter.assignees.isEmpty())
            addAssigneeButton.setClickable(adapter.assignees.isEmpty())
            menuNext.getActionView()?.setEnabled(canProceed())
        } else {
            menuNext.getActionView()?.setEnabled(canProceed())
            // The error is only hidden here, never shown. It is shown only by the Next handler.
            if (!allAssigneesValid()) {
                errorView.visibility = View.GONE
            }

            assigneeHeaderView.visibility =
                if (adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
            optionsView.visibility =
                if (adapter.sequential || adapter.assignees.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Menu items added by other fragments are removed so only Next is shown.
        menu.clear()

        // group 2023, item id 213
        menuNext = menu.add(2023, 213, 0, R.string.Next)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuNext.setContentDescription(getString(R.string.Next_button_title))
        }
        menuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val btn: MenuButton = MenuButton(requireContext())
        btn.setText(getString(R.string.Next))
        // The custom action view does not route clicks through the menu, so it forwards them to
        // the same handler as the item.
        btn.setOnClickListener(View.OnClickListener { v: View? ->
            onOptionsItemSelected(
                menuNext
            )
        })
        btn.setEnabled(canProceed())
        menuNext.setActionView(btn)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 213) {
            // An empty list on an unlocked target offers self-assignment instead of proceeding.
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
            // allAssigneesValid returns true when some assignee is disabled, so true here means
            // the list cannot be submitted.
            val invalid = allAssigneesValid()
            if (invalid) {
                errorView.visibility = View.VISIBLE
                // A full rebind shows the dimmed, inactive state on every disabled row together
                // with the error.
                adapter.notifyDataSetChanged()
            } else {
                // The view model list is rebuilt with the ordered assignees first and the
                // unassigned entries after them. This keeps the drag order as the sequence while
                // still carrying entries that lost their user.
                viewModel.getAssignees().clear()
                viewModel.getAssignees().addAll(adapter.assignees)
                viewModel.getAssignees().addAll(adapter.unassigned)
                val cfg = viewModel.actionData
                // The switch state becomes SEQUENTIAL or PARALLEL, and the option index 0..2 maps
                // to ANYONE, MAJORITY or ALL.
                cfg.assigneeOrder = toAssigneeOrder(adapter.sequential)
                cfg.assigneeOpts = toAssigneeOption(optionIndex)

                if (viewModel is TransactionViewModel) {
                    (viewModel as TransactionViewModel).prepareActionView()
                }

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
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        val optionStrings = arrayOf<String>(
            getString(R.string.Anyone),
            getString(R.string.Majority),
            getString(R.string.All)
        )

        adapter = AssigneeAdapter()
        for (a in viewModel.getAssignees()) {
            // Entries without a user are kept aside, not shown, and written back after the shown
            // ones on submit.
            if (a.assignee == null) {
                adapter.unassigned.add(a)
            } else {
                adapter.assignees.add(a)
            }
        }
        // A host (a new to-do) always starts parallel and never reads the stored order. Any other
        // view model uses the stored order, where anything but PARALLEL counts as sequential.
        adapter.sequential = if (isHost()) false else isSequentialOrder(viewModel.actionData.assigneeOrder)
        optionIndex = optionToIndex(viewModel.actionData.assigneeOpts)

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
            orderSwitch.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
                if (adapter.sequential != checked) {
                    adapter.sequential = checked
                    if (checked) {
                        // Turning sequential on resets the requirement to index 2 (All), since the
                        // options view is hidden in that mode.
                        optionIndex = 2
                        optionsTextView.text = optionStrings[optionIndex]
                    }
                    adapter.notifyDataSetChanged()
                }

                // Drag to reorder is enabled only while sequential, because only then does
                // position carry meaning.
                rv.setLongPressDragEnabled(checked)
                optionsView.visibility =
                    if (checked) View.GONE else View.VISIBLE
            }
        }

        rv.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        rv.setAdapter(adapter)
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
                // The backing list is reordered to mirror each drag step. For example, moving from
                // 3 to 1 removes index 3 and reinserts it at 1, shifting rows 1..2 down by one.
                val a = adapter.assignees.removeAt(fromPosition)
                adapter.assignees.add(toPosition, a)
                adapter.notifyItemMoved(fromPosition, toPosition)
            }

            override fun onItemReleased(recyclerView: RecyclerView, dragHolder: RecyclerView.ViewHolder?) {
                dragHolder?.itemView?.setBackgroundColor(Color.TRANSPARENT)
                // Order labels come from position + 1, so rows passed over during the drag keep
                // stale numbers until this full rebind.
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
            // Clearing the user keeps the entry object. It is kept in unassigned only when it has
            // a non-empty sequence, otherwise it is dropped entirely.
            if (a.assignee != null) {
                a.assignee = null
                val sequence = a.id
                if (sequence != null && !sequence.isEmpty()) {
                    adapter.unassigned.add(a)
                }
            }
            adapter.notifyItemRemoved(pos)
            // Rows after the removed one move up and their order labels shift. For example,
            // removing position 1 of 4 leaves 3 rows, so rows 1..2 are rebound with range (1, 2).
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
        if (isHost()) {
            // A host that starts with an assignee cannot add another.
            if (adapter.assignees.size >= 1) {
                addAssigneeButton.setEnabled(false)
                addAssigneeButton.setClickable(false)
            }
        }
        // optionIndex is always 0..2 here, because optionToIndex never returns another value.
        optionsTextView.text = optionStrings[optionIndex]
        val root = view.findViewById<View>(R.id.action_assignees_option_needed)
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
            f.setViewModel(viewModel)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_assignees, container, false)
    }

    companion object {
        val TAG: String = ActionAssigneesFragment::class.java.getSimpleName()


        /**
         * ANYONE maps to 0, MAJORITY to 1, and every other option to 2.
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
         * Any order other than PARALLEL, including unknown values, is treated as sequential.
         */
        fun isSequentialOrder(order: AssigneeOrder): Boolean {
            return order != AssigneeOrder.PARALLEL
        }

        fun toAssigneeOrder(value: Boolean): AssigneeOrder {
            return if (value) AssigneeOrder.SEQUENTIAL else AssigneeOrder.PARALLEL
        }

        /**
         * Any index outside 0..1 maps to ALL.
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
}
