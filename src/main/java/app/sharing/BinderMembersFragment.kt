/*
 * Shows a binder's members in one scrolling list made of four stacked sections: pending requests,
 * the share-link row, client members and internal members. The fragment observes LiveData on the
 * activity-scoped view model and pushes each update into the matching adapter before redrawing it.
 * Taps on rows go to listeners that call view-model operations with ResultListener callbacks, show
 * error dialogs that can retry, or pass a new fragment and a tag to the navigator. Reassigning a
 * member starts an activity for a result, and reassignFrom holds the member being reassigned until
 * that result is handled.
 */
package app.sharing

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.ContactInfo
import app.chat3.ChatMember
import app.conversation.AddMembersFragment
import app.conversation.ResendInvitationFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import feature.FeatureToggles
import app.meet3.ResultListener
import app.model.GroupMembership
import app.model.Group
import app.model.UserProfile
import org.parceler.Parcels
import query.BinderQuery
import app.res.FeatureFlags
import app.res.IdRes
import app.res.LayoutRes
import app.res.MepClient
import app.res.StringRes
import app.ui.base.BaseViewFragment
import app.util4.ActorNameUtils
import app.util4.BoardMeetUtil
import app.util4.UserCapUtil
import app.util4.BinderActionUtil
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import app.chat.live.MepClientDelegate
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import java.util.ArrayList

class BinderMembersFragment : BaseViewFragment() {
    /**
     * Receives each fragment to open together with a tag string; while it is null, the invite,
     * edit-link, add-member and resend actions have no visible effect.
     */
    var navigator: FragmentResultCallback? = null
    /**
     * Scoped to the host activity, so this view model is shared with anything else in the activity
     * that asks for the same type.
     */
    private val viewModel: BinderSharingViewModel by activityViewModels()

    /**
     * Set by launchReassign before the picker starts, read when the result comes back and cleared
     * only after a successful transfer; while it is null, activity results are ignored.
     */
    private var reassignFrom: GroupMembership? = null

    /**
     * All four adapters are assigned in onCreateView, and the LiveData observers that touch them
     * are registered only after that.
     */
    private lateinit var requestingUsersAdapter: MemberListAdapter
    private lateinit var shareLinkAdapter: ShareItemsAdapter
    private lateinit var clientMembersAdapter: MembersAdapter
    private lateinit var internalMembersAdapter: MembersAdapter

    /**
     * The order of the addAdapter calls sets the on-screen section order: requests, share link,
     * client members, internal members.
     */
    private val adapterGroup = ConcatAdapter()
    private val requestingUsersListener = object : MemberActionListener {
        override fun onDecline(user: GroupMembership) {
            val totalUsers = viewModel.members.size
            val acct = UserCapUtil.getUserCapability()
            // When the member count exceeds a positive capability, e.g. 11 members against a limit
            // of 10, an alert is shown and nothing is removed or invited. A capability below 1
            // means no limit applies.
            if (1L <= acct && totalUsers > acct) {
                val alertDialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(StringRes.alert_title)
                    .setMessage(getString(StringRes.member_limit_message, totalUsers, acct))
                    .setPositiveButton(StringRes.ok, null)
                    .show()
            } else {
                // A request without a user id cannot be removed, so a blank or null id sends the
                // user to the invite screen instead.
                val boardKey = user.userId
                if (boardKey.isNullOrEmpty()) {
                    // no user id yet, invite the requesting user instead
                    navigator?.onResult(InviteFields.createFragment(user), "Invite_Requesting_User")
                } else {
                    viewModel.removeMember(user)
                }
            }
        }

        // Passes the request straight to viewModel.addMember, with no capability check here.
        override fun onApprove(user: GroupMembership) {
            viewModel.addMember(user)
        }
    }

    private val memberActionListener = MemberActionsHandler(this)

    /**
     * The whole list is replaced and fully redrawn, so rows are not animated one by one.
     */
    private fun onRequestingUsersChanged(list: List<GroupMembership>) {
        requestingUsersAdapter.setUsers(list)
        requestingUsersAdapter.notifyDataSetChanged()
    }

    private fun onShareLinkChanged(integer: Int?) {
        val shareLinkEnabled = viewModel.isLinkSharingEnabled
        // A level of 0 gives true; any other value, and null, gives false.
        val isApproveFirstEnabled = integer?.let { it == 0 } ?: false
        val isCurrentUserAdmin = viewModel.isCurrentUserAdmin
        // The share-link section is redrawn only when updateAccess returns true.
        if(shareLinkAdapter.updateAccess(
            isEnabled = shareLinkEnabled,
            isAnyone = isApproveFirstEnabled,
            canEdit = isCurrentUserAdmin
        ))
        shareLinkAdapter.notifyDataSetChanged()
    }

    /**
     * The flag is not read, so any emission redraws both member sections.
     */
    private fun onMemberPermissionsChanged(changed: Boolean?) {
        clientMembersAdapter.notifyDataSetChanged()
        internalMembersAdapter.notifyDataSetChanged()
    }

    /**
     * Each member section gets its own users and a flag for whether it may offer an add action.
     */
    private fun onMembersUpdated(r: MembersData) {
        clientMembersAdapter.setMembers(r.clientUsers, r.canAddClient)
        clientMembersAdapter.notifyDataSetChanged()
        internalMembersAdapter.setMembers(r.internalUsers, r.canAddInternal)
        internalMembersAdapter.notifyDataSetChanged()
    }

    /**
     * Only status 200 shows the snackbar; every other value, including null, shows nothing.
     */
    private fun showSuccessSnackbar(view: View, err: Int?) {
        if (err == 200) {
            var snack = Snackbar.make(view, StringRes.add_success_message, Snackbar.LENGTH_SHORT)
            snack.show()
        }
    }

    /**
     * Status 200 shows a snackbar and 310 shows an alert; any other value, or null, is ignored.
     */
    private fun showInviteResult(view: View, err: Int?) {
        if (err == 200) {
            val snack = Snackbar.make(view, StringRes.remove_success_message, Snackbar.LENGTH_SHORT)
            snack.show()
        } else if (err == 310) {
            val alertDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.alert_title)
                .setMessage(StringRes.remove_failed_message)
                .setPositiveButton(StringRes.ok, null)
                .show()
        }
    }

    /**
     * The whole concatenated list is redrawn first, then the share-link section on its own.
     */
    private fun onShareLinkSettingsChanged(changed: Boolean?) {
        adapterGroup.notifyDataSetChanged()
        shareLinkAdapter.notifyDataSetChanged()
    }

    private fun onInviteLinkClick(v: View) {
        shareInviteLink()
    }

    private fun onEditLinkClick(v: View) {
        openEditWorkspaceLink()
    }

    /**
     * Any emission finishes the activity, whatever the value, including false or null.
     */
    private fun onFinishRequested(changed: Boolean?) {
        requireActivity().finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutRes.fragment_binder_members, container, false)
        val toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        toolbar.setNavigationOnClickListener { view: View -> onNavigationBack(view) }

        val membersRecyclerView = view.findViewById<RecyclerView>(IdRes.rv_members)
        membersRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Each adapter gets viewModel.binder once, at creation, together with its own click
        // listener.
        requestingUsersAdapter = MemberListAdapter(requireContext(), viewModel.binder, requestingUsersListener)
        adapterGroup.addAdapter(requestingUsersAdapter)
        shareLinkAdapter = ShareItemsAdapter(
            requireContext(),
            viewModel.binder,
            View.OnClickListener { v -> onInviteLinkClick(v) },
            View.OnClickListener { v -> onEditLinkClick(v) }
        )
        adapterGroup.addAdapter(shareLinkAdapter)
        clientMembersAdapter = MembersAdapter(
            requireContext(),
            viewModel.binder,
            isClient = true,
            listener = memberActionListener,
            showBottomDivider = true
        )
        adapterGroup.addAdapter(clientMembersAdapter)
        internalMembersAdapter = MembersAdapter(
            requireContext(),
            viewModel.binder,
            isClient = false,
            listener = memberActionListener,
            showBottomDivider = false
        )
        adapterGroup.addAdapter(internalMembersAdapter)


        membersRecyclerView.adapter = adapterGroup
        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are added again on the next onCreateView.
        viewModel.needsApproval.observe(viewLifecycleOwner, this::onFinishRequested)
        viewModel.sharedUsers.observe(viewLifecycleOwner, this::onRequestingUsersChanged)
        viewModel.shareLinkLevel.observe(viewLifecycleOwner, this::onShareLinkChanged)
        viewModel.presenceChanged.observe(viewLifecycleOwner, this::onMemberPermissionsChanged)
        viewModel.presenceState.observe(viewLifecycleOwner, this::onMembersUpdated)
        // Both status lambdas capture the inflated root view so they can anchor their snackbars.
        viewModel.addStatus.observe(viewLifecycleOwner) { err -> showSuccessSnackbar(view, err) }
        viewModel.removeStatus.observe(viewLifecycleOwner) { err -> showInviteResult(view, err) }
        viewModel.refreshDone.observe(viewLifecycleOwner, this::onShareLinkSettingsChanged)
        return view
    }


    private fun onNavigationBack(view: View) {
        requireActivity().finish()
    }

    /**
     * Fetches the link asynchronously. On success it sends the link as both subject and text in a
     * plain-text ACTION_SEND. The chooser opens only when some activity can handle the intent;
     * otherwise nothing happens.
     */
    private fun shareInviteLink() {
        viewModel.fetchShareLink(object : ResultListener<String> {
            override fun onSuccess(link: String) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_SUBJECT, link)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, link)
                if (intent.resolveActivity(requireActivity().packageManager) != null) {
                    val chooserIntent = Intent.createChooser(
                        intent,
                        getString(StringRes.share_link_chooser_title)
                    )
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(chooserIntent)
                }
            }

            // Code 3000 shows the plain error dialog; every other code shows the retry dialog, and
            // neither is given a listener.
            override fun onError2(code: Int, message: String?) {
                if (code == 3000) {
                    AndroidUtils.showErrorDialog(requireContext(), null)
                } else {
                    AndroidUtils.showRetryDialog(requireContext(), null)
                }
            }
        })
    }

    private fun openEditWorkspaceLink() {
        navigator?.onResult(AccessOptionsFragment(), "Edit_Workspace_Link")
    }

    /**
     * Handles taps on member rows for both member sections. Being nested, it reaches the
     * fragment's private viewModel and launchReassign through the fragment reference it holds.
     */
    class MemberActionsHandler(private val fragment: BinderMembersFragment): MembersAdapterListener {
        /**
         * Code 3000 picks its own title and message. The positive Retry button runs the given
         * listener, and OK simply dismisses.
         */
        private fun showMemberDialog(code: Int, listener: DialogInterface.OnClickListener) {
            val layer = MaterialAlertDialogBuilder(fragment.requireContext())
            if (code == 3000) {
                layer.setTitle(StringRes.error_3000_title).setMessage(StringRes.error_3000_message)
            } else {
                layer.setTitle(StringRes.error_title).setMessage(StringRes.error_message)
            }
            layer.setNegativeButton(StringRes.ok, null)
                .setPositiveButton(StringRes.retry, listener)
                .show()
        }

        /**
         * On failure the Retry button calls this method again with the same member, so every
         * failed attempt opens a new dialog; a success does nothing here.
         */
        private fun removeMember(member: GroupMembership) {
            fragment.viewModel.removeUserFromBinder(member, object : ResultListener<Void> {
                override fun onSuccess(t: Void?) {}
                override fun onError2(code: Int, message: String?) {
                    showMemberDialog(code) { _, _ -> removeMember(member) }
                }
            })
        }
        /**
         * Uses the same retry loop as removeMember, so each failed role change can be retried from
         * its dialog.
         */
        override fun onSetClient(member: GroupMembership) {
            fragment.viewModel.changeMemberRole(member, object : ResultListener<Void> {
                override fun onSuccess(t: Void?) {}

                override fun onError2(code: Int, message: String?) {
                    showMemberDialog(code) { _, _ -> onSetClient(member) }
                }
            })
        }

        /**
         * The current user opens the team profile. Other members open profile details only if they
         * are neither pending nor deleted and the profile-details flag is on; otherwise the tap is
         * ignored.
         */
        override fun onMemberSelected(member: GroupMembership) {
            if(member.isSelf) {
                fragment.startActivity(TeamProfileDetailsActivity.createIntentWithBinder(fragment.requireActivity(), member.tally, fragment.viewModel.binder, true))
            } else if(!member.isPending && !member.isBoardUserDeleted && FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_profile_details)) {
                fragment.startActivity(ProfileDetailsActivity.newIntentWithBinder(fragment.requireActivity(), member, fragment.viewModel.binder, true, true))
            }
        }

        /**
         * When the client delegate supplies addChatMemberListener, the event goes to it with the
         * binder's object id and the built-in picker is skipped.
         */
        override fun onAddMember(v: View, external: Boolean) {
            val avatarClickListener = (MepClient.getClientDelegate() as MepClientDelegate).addChatMemberListener
            if(avatarClickListener != null) {
                avatarClickListener.onEvent(v, fragment.viewModel.binder.objectId)
                return
            }
            val inviteFragment = AddMembersFragment()
            val args = Bundle()
            // custom title
            args.putString("title", fragment.getString(if (external) StringRes.add_external_members else StringRes.add_internal_members))
            // already invited members
            val invitedMembersList = ArrayList<UserObjectVO>()
            val membersVOList = ArrayList<Parcelable>(fragment.viewModel.members.size)
            for (membership in fragment.viewModel.members) {
                invitedMembersList.add(UserObjectVO.from(membership))
                if (membership.isSelf) {
                    val userTeamVO = UserTeamVO.from(membership.tally)
                    membersVOList.add(Parcels.wrap(userTeamVO))
                } else {
                    val memberVO = BinderMemberVO.from(membership)
                    membersVOList.add(Parcels.wrap(memberVO))
                }
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(invitedMembersList))
            args.putParcelableArrayList("initial_members", membersVOList)
            // These fixed values are handed to AddMembersFragment through its arguments; external
            // invites use contact_type 10 and others use 5.
            args.putInt("choiceMode", 1)
            args.putInt("contact_type", if (external) 10 else 5)
            args.putInt("invite_type", 27)

            inviteFragment.arguments = args
            // With a capability of 10 and 12 contacts selected, the exceeded dialog is shown and
            // no one is invited. A capability of 0 or less skips the check, so the invite is
            // always sent.
            inviteFragment.setResultListener { contactInfoList, _, selectedContactCount, _ ->
                val userCapability = UserCapUtil.getUserCapability()
                if (1L <= userCapability &&  // when user capability <= 0, it should be ignored
                    userCapability < selectedContactCount) {
                    // notify user the user capability is exceeded
                    UserCapUtil.showUserCapabilityExceeded(fragment.requireContext(), selectedContactCount, userCapability, 0)
                } else {
                    // Otherwise, start inviting users
                    fragment.viewModel.inviteUsers(
                        toContactSelection(contactInfoList),
                        object : ResultListener<Void> {
                            // On success the activity's back action runs; on error only code 120
                            // shows the capability-reached dialog, and other codes show nothing.
                            override fun onSuccess(t: Void?) {
                                fragment.requireActivity().onBackPressed()
                            }
                            override fun onError2(code: Int, message: String?) {
                                when (code) {
                                    120 -> {
                                        UserCapUtil.showUserCapabilityReached(fragment.requireActivity())
                                    }
                                }
                            }
                        }
                    )
                }
            }
            // The result listener is attached before the picker is handed to the navigator, so a
            // selection is never made without it.
            fragment.navigator?.onResult(inviteFragment, "Add_Members")
        }

        /**
         * Gives the resend screen the binder's userBoard and the chosen member, each wrapped with
         * Parcels under the keys it reads.
         */
        override fun onMoreOptions(member: GroupMembership){
            val resendFragment = ResendInvitationFragment()
            val args = bundleOf(
                "UserBinderVO" to Parcels.wrap(UserBinderVO.fromUserBinder(fragment.viewModel.binder.userBoard)),
                "BinderMemberVO" to Parcels.wrap(BinderMemberVO.from(member))
            )
            resendFragment.arguments = args
            fragment.navigator?.onResult(resendFragment, "Resend_Invitation")
        }

        /**
         * If the client delegate supplies removeChatMemberListener, it takes the member as a
         * ChatMember. Otherwise, a member for whom both BinderActionUtil and BoardMeetUtil checks
         * pass gets a cannot-remove alert, and anyone else gets a confirmation dialog whose Remove
         * button calls removeMember.
         */
        override fun onDelete(member: GroupMembership) {
            val d = MepClient.getClientDelegate() as MepClientDelegate
            val remover = d.removeChatMemberListener
            if (remover != null) {
                val chatMember = ChatMember(member)
                remover.onEvent(null, chatMember)
            } else {
                if (BoardMeetUtil.canManageBoard(fragment.viewModel.binder)
                    && BinderActionUtil.isUserInvolved(fragment.viewModel.binder, member.userId)
                ) {
                    MaterialAlertDialogBuilder(fragment.requireContext())
                        .setTitle(StringRes.cannot_remove_member_title)
                        .setMessage(StringRes.cannot_remove_member_message)
                        .setPositiveButton(StringRes.ok, null)
                        .show()
                } else {
                    MaterialAlertDialogBuilder(fragment.requireContext())
                        .setTitle(fragment.getString(StringRes.remove_member_title, ActorNameUtils.getDisplayName(member)))
                        .setMessage(StringRes.remove_member_message)
                        .setPositiveButton(StringRes.remove) { _, _ -> removeMember(member) }
                        .setNegativeButton(StringRes.cancel, null)
                        .show()
                }
            }
        }

        /**
         * Making a member internal goes through the reassign flow and not through a direct role
         * change.
         */
        override fun onSetInternal(from: GroupMembership) {
            fragment.launchReassign(from)
        }
    }

    /**
     * reassignFrom must be stored before launching, because the result callback reads it to know
     * whose objects to transfer.
     */
    private fun launchReassign(from: GroupMembership) {
        reassignFrom = from
        resultLauncher.launch(
            BinderActionUtil.createInviteIntent(requireActivity(), viewModel.binder.objectId, reassignFrom)
        )
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, as the Activity Result API requires before the fragment starts.
     */
    private val resultLauncher =  registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result -> handleReassignResult(result)
    }

    /**
     * Decodes the picker result through BinderActionUtil. On success it transfers ownership from
     * reassignFrom's user to the chosen assignee. Every failure except code 120 offers a yes/no
     * alert whose yes button relaunches the picker for the same member.
     */
    private fun handleReassignResult(result: ActivityResult) {
        if (reassignFrom == null) return
        val transferCallback: ResultListener<Void> = object : ResultListener<Void> {
            override fun onSuccess(t: Void?) {
                reassignFrom = null
                Snackbar.make(requireView(), StringRes.all_objects_reassigned_template, Snackbar.LENGTH_SHORT).show()
            }
            override fun onError2(code: Int, message: String?) {
                // reassignFrom is still set after a failed transfer, so the retry reuses the same
                // member.
                val forbidden = code == 3000
                AndroidUtils.showYesNoAlert(requireContext(), forbidden,
                    { _, _ -> launchReassign(reassignFrom!!) }, null
                )
            }
        }
        BinderActionUtil.handleInviteResult(result,viewModel.binder.objectId, object : ResultListener<String?> {
            override fun onSuccess(assigneeUserId: String?) {
                // The assignee id is asserted non-null here, so a null id from a successful result
                // throws.
                val userId = reassignFrom!!.userId
                viewModel.transferBinderOwner(userId, assigneeUserId!!, transferCallback)
            }

            override fun onError2(code: Int, message: String?) {
                if (code == 120) {
                    UserCapUtil.showUserCapabilityReached(requireActivity())
                } else {
                    val forbidden = code == 3000
                    AndroidUtils.showYesNoAlert(requireContext(), forbidden,
                        { _, _ -> launchReassign(reassignFrom!!) }, null
                    )
                }
            }
        }, )
    }

    companion object Factory {
        /**
         * The binder id is stored in the arguments under "binder_id".
         */
        fun newInstance(binderId: String) = BinderMembersFragment().apply {
            arguments = bundleOf("binder_id" to binderId)
        }

        /**
         * Sorts each contact by the type of its value: UserProfile adds its userId, Group adds its
         * groupId, and anything else adds email2 only when it is not null. For example, two
         * profiles, one group and one contact with a null email2 give two user ids, one group id
         * and no emails.
         */
        fun toContactSelection(contactInfos: List<ContactInfo<*>>): BinderQuery {
            val userIds = ArrayList<String>()
            val groupIds = ArrayList<String>()
            val emails = ArrayList<String>()
            for (c in contactInfos) {
                when (val obj = c.value) {
                    is UserProfile -> userIds.add(obj.userId)
                    is Group -> groupIds.add(obj.groupId)
                    else -> {
                        c.email2?.let { emails.add(it) }
                    }
                }
            }
            // All three setters are always called, even when a list is empty.
            return BinderQuery().apply {
                // add users
                setUserIds(userIds)
                // add groups
                setGroupIds(groupIds)
                // add emails
                setEmails(emails)
            }
        }
    }
}
