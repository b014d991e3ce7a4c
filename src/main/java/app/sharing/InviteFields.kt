/*
 * Shows one member's avatar, display name and email above a two-row choice between internal and
 * client invitation, and submits that choice from the toolbar's invite button. createFragment
 * stores the member in the arguments, and the lazy user property reads it back; onCreateView then
 * wires the toolbar, the header and the option list. Pressing invite passes whether row 0 is
 * selected to the activity-scoped BinderSharingViewModel. Its removeStatus values then swap the
 * button for a spinner and either close the screen or show a restriction dialog. The option
 * adapter holds the only selection state.
 */
package app.sharing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.vo.BinderMemberVO
import app.model.GroupMembership
import app.util4.ActorNameUtils
import com.talmelor.pestdaily.R
import app.ui.base.BaseViewFragment
import org.parceler.Parcels

class InviteFields : BaseViewFragment() {

    companion object Factory {
        /**
         * Wraps the member as a parceled BinderMemberVO under BinderMemberVO.NAME, which is the
         * same key the user property reads back.
         */
        fun createFragment(user: GroupMembership): InviteFields =
            InviteFields().apply {
                arguments = bundleOf(BinderMemberVO.NAME to Parcels.wrap(BinderMemberVO.from(user)))
            }
    }

    /**
     * Scoped to the activity, so this fragment shares one BinderSharingViewModel instance with any
     * other fragment of the same activity that uses activityViewModels.
     */
    private val viewModel by activityViewModels<BinderSharingViewModel>()

    /**
     * Unwrapped on first access and cached for this fragment instance; it is null when the
     * arguments hold no such parcel.
     */
    private val user: GroupMembership? by lazy {
        Parcels.unwrap<BinderMemberVO>(arguments?.getParcelable(BinderMemberVO.NAME))?.toBinderMember()
    }
    /**
     * Assigned in onCreateView before the invite button can be tapped, and onInviteClick relies on
     * that when it reads selectedIndex.
     */
    private lateinit var adapter: OptionAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_invite_fields, container, false)
        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onNavigateBack() }
        val addItem = toolbar.menu.findItem(R.id.menu_add)
        // The add menu item must declare an action view that contains btn_menu and
        // progressBar_action; observeActionState swaps the visibility of these two views.
        val addView = addItem.actionView!!
        val addButton = addView.findViewById<Button>(R.id.btn_menu)
        val addProgress = addView.findViewById<View>(R.id.progressBar_action)
        addButton.setText(R.string.meet_msg_invite)
        addButton.setOnClickListener { onInviteClick() }
        val avatarView = view.findViewById<MXCoverView>(R.id.cv_avatar)
        // `user` is read from the arguments set by createFragment, which a recreated fragment
        // keeps; a fragment built any other way throws here.
        val member = user!!
        CoverImageHelper.setMemberCover(avatarView, member, false)
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = ActorNameUtils.getMemberDisplayName(member)
        val subtitleView = view.findViewById<TextView>(R.id.tv_subtitle)
        subtitleView.text = member.email ?: ""
        // canInvite is read once per view creation, so a later change in the view model does not
        // alter the client row until the view is rebuilt.
        adapter = OptionAdapter(viewModel.canInvite())
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_options)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // Observed with the view's lifecycle, so updates stop when the view is destroyed and the
        // latest status is delivered again to a new view.
        viewModel.removeStatus.observe(viewLifecycleOwner) { status ->
            observeActionState(addProgress, addButton, status)
        }
        return view
    }

    private fun onNavigateBack() {
        requireActivity().onBackPressed()
    }

    private fun onInviteClick() {
        val member = user ?: return
        // The second argument is true only when the internal row (index 0) is selected; the third
        // is always true here. Nothing is sent if the member argument is missing.
        viewModel.removeMember(member, adapter.selectedIndex == 0, true)
    }

    /**
     * Explains why the client row can't be chosen; it is opened only from the info icon on that
     * disabled row.
     */
    private fun onAddClientClick() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.meet_title_error)
            .setMessage(R.string.meet_msg_paid_account)
            .setPositiveButton(R.string.meet_ok, null)
            .show()
    }

    /**
     * Every status first sets the button and spinner, so any value other than 100, including null,
     * shows the button again. After that, 200 and 300 close the screen, 311 shows a dialog whose
     * OK closes it, and any other value leaves the screen open.
     */
    private fun observeActionState(addProgress: View, addButton: Button, actionState: Int?) {
        // 100 means the action is still running
        if (actionState == 100) {
            addProgress.visibility = View.VISIBLE
            addButton.visibility = View.GONE
        } else {
            addProgress.visibility = View.GONE
            addButton.visibility = View.VISIBLE
        }
        when (actionState) {
            200,
            300 -> {
                requireActivity().onBackPressed()
            }
            311 -> {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.meet_title_error)
                    .setMessage(R.string.meet_msg_risk_invite_restriction)
                    .setPositiveButton(R.string.meet_ok) { _, _ -> onDialogConfirm() }
                    .show()
            }
        }
    }

    private fun onDialogConfirm() {
        requireActivity().onBackPressed()
    }

    /**
     * Two fixed rows: row 0 is the internal option and can always be selected. Row 1 is the client
     * option and can be selected only when internalEnabled is true; otherwise it is dimmed to half
     * alpha and shows an info icon that opens the explanatory dialog.
     */
    private inner class OptionAdapter(
        private val internalEnabled: Boolean
    ) : RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * Starts at 0, so the internal option is preselected; only onOptionSelected changes it.
         */
        var selectedIndex = 0
            private set

        override fun getItemCount(): Int = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(parent)

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // The checked state comes from selectedIndex rather than from the button itself, so
            // rebinding keeps exactly one row checked.
            holder.radioButton.isChecked = (selectedIndex == position)
            if (position == 0) {
                holder.titleView.setText(R.string.meet_title_internal)
                holder.subtitleView.setText(R.string.meet_msg_internal_invite_tip)
            } else {
                holder.titleView.setText(R.string.meet_title_client)
                holder.subtitleView.setText(R.string.meet_msg_client_invite_tip)
            }
            // Listeners are set or cleared on every bind, so a recycled holder never keeps a
            // listener from its previous state.
            if (position == 0 || internalEnabled) {
                holder.infoIcon.visibility = View.GONE
                holder.leftContent.alpha = 1f
                holder.leftContent.setOnClickListener { onOptionSelected(position) }
            } else {
                holder.infoIcon.visibility = View.VISIBLE
                holder.infoIcon.setOnClickListener { onAddClientClick() }
                holder.leftContent.alpha = 0.5f
                holder.leftContent.setOnClickListener(null)
            }
        }

        /**
         * Rebinds both rows, so the old row is unchecked and the new one checked. For example,
         * tapping row 1 while selectedIndex is 0 sets it to 1 and redraws rows 0 and 1. Tapping
         * the row that is already selected does nothing.
         */
        private fun onOptionSelected(position: Int) {
            if (position != selectedIndex) {
                selectedIndex = position
                notifyItemRangeChanged(0, 2)
            }
        }
    }

    /**
     * Holds the views of one option row, inflated from list_item_invite_option.
     */
    private class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_invite_option, parent, false)
    ) {
        val leftContent: View = itemView.findViewById(R.id.cl_left_content)
        val radioButton: RadioButton = itemView.findViewById(R.id.rb_select)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val infoIcon: View = itemView.findViewById(R.id.iv_info)
    }
}
