/*
 * Shows the members of a client group in a list whose toolbar title carries the member count,
 * reading both from a ClientGroupProfileViewModel shared at activity scope. The "key_is_manager"
 * argument decides whether the title and the rows come from otherMembers or from members. A long
 * press on a row opens a popup of chat, call and remove actions. Those actions are handled in the
 * companion and sent to the view model. The view model answers through the removeStatus and
 * loadStatus LiveData, whose observers reset the title, reload the adapter and show progress. When
 * the group is accessible to a non-manager, an edit menu item stacks an invite fragment on top of
 * this one.
 */
package app.binder.views

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.meet3.MyProfileInteractorImpl
import app.model.UserProfile
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.sync.SessionManager
import app.ui.base.BaseViewFragment
import app.util4.ActorNameUtils
import app.util4.SnackbarUtils
import app.util5.SessionDisplayUtil
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.calendar.CallNowFragment
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import org.parceler.Parcels
import meet.ui.FloatingMeetManager

/**
 * Its open methods are the points a subclass can change. As written here, remove buttons are
 * hidden and the long-press menu is enabled.
 */
open class ClientMembersFragment : BaseViewFragment() {
    lateinit var viewModel: ClientGroupProfileViewModel

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ConcatAdapter
    lateinit var toolbar: MaterialToolbar
    lateinit var memberAdapter: MemberAdapter
    lateinit var editMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so any fragment that requests it from the same
        // activity sees the same member lists and status LiveData.
        viewModel = ViewModelProvider(requireActivity())[ClientGroupProfileViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters because of the lateinit fields. The toolbar must exist before
        // setupRecyclerView installs observers that set its title. memberAdapter is only created
        // in setupRecyclerView, so calling reloadMembers first would throw.
        setupToolbar(view)
        setupRecyclerView(view)
        memberAdapter.reloadMembers()
        if (isMemberActionEnabled()) {
            // This observer is attached only when member actions are enabled, which this class
            // always returns. A subclass that disables them gets no progress or refresh on remove.
            viewModel.removeStatus.observe(viewLifecycleOwner) { result ->
                when (result.state) {
                    LoadState.REQUESTING -> super.showProgress()
                    LoadState.COMPLETED -> {
                        super.hideProgress()
                        // The title uses the same list that reloadMembers picks, so the count
                        // shown matches the number of rows.
                        if (isManager()) {
                            toolbar.setTitle(
                                getString(
                                    StringRes.other_members_title,
                                    viewModel.otherMembers.size,
                                )
                            )
                        } else {
                            toolbar.setTitle(
                                getString(
                                    StringRes.client_members_title,
                                    viewModel.members.size,
                                )
                            )
                        }
                        memberAdapter.reloadMembers()
                    }

                    LoadState.FAILED -> {
                        super.hideProgress()
                        AndroidUtils.showOperationFailedAlert(requireContext(), null)
                    }

                    else -> Log.d("LOG_TAG", "removeMembersStatusObserve: handle ${result.state}")
                }
            }
        }
    }

    open fun setupEditMenu() {
        // The edit menu and the loadStatus observer exist only for a non-manager view of an
        // accessible group.
        if (!isManager() && viewModel.isClientGroupAccessible()) {
            // The provider is bound to the view lifecycle at RESUMED, so the menu is added while
            // the view is resumed and removed when it drops below that state.
            requireActivity().addMenuProvider(
                object : MenuProvider {
                    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                        if (menuItem.itemId == IdRes.menu_item_edit) {
                            // Open edit group fragment
                            val fragment =
                                parentFragmentManager.findFragmentByTag("EditClientFragment") ?: InviteMembersFragment.create()
                            if (!fragment.isAdded) {
                                // The invite fragment gets this fragment's own arguments,
                                // including any manager flag.
                                fragment.arguments = this@ClientMembersFragment.arguments
                                parentFragmentManager.beginTransaction()
                                    .add(IdRes.fragment_container, fragment, "EditClientFragment")
                                    .addToBackStack(null).commit()
                            }
                        }
                        // True is returned for every item, not just edit, so each selection is
                        // marked handled here.
                        return true
                    }

                    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                        menuInflater.inflate(MenuRes.menu_edit_client, menu)
                        // editMenuItem is only set once the menu has been created, so reading it
                        // before then throws.
                        editMenuItem = menu.findItem(IdRes.menu_item_edit)
                    }

                },
                viewLifecycleOwner,
                Lifecycle.State.RESUMED,
            )

            // Subscribe loadStatus
            viewModel.loadStatus.setValue(LoadResult(LoadState.IDLE))
            // LiveData replays its current value to a new observer. Because loadStatus is reset to
            // IDLE just before this, the first delivery is only logged, and an earlier COMPLETED
            // cannot replay the snackbar.
            viewModel.loadStatus.observe(viewLifecycleOwner) { result ->
                when (result.state) {
                    LoadState.REQUESTING -> super.showProgress()
                    LoadState.COMPLETED -> {
                        // This branch only runs for non-managers (see the guard above), so the
                        // count always comes from members.
                        toolbar.setTitle(getString(StringRes.client_members_title, viewModel.members.size))
                        memberAdapter.reloadMembers()
                        // The snackbar needs an anchor view and is skipped when getView() returns
                        // null.
                        view?.let {
                            SnackbarUtils.showText(it, getString(StringRes.members_updated), 0).show()
                        }
                        super.hideProgress()
                    }

                    // Unlike a failed removal, a failed load only hides progress and shows no
                    // alert.
                    LoadState.FAILED -> {
                        super.hideProgress()
                    }

                    else -> Log.d("LOG_TAG", "onViewCreated: handle ${result.state}")
                }
            }
        }
    }

    open fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(IdRes.recycler_client_group_members)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        memberAdapter = MemberAdapter()
        // The RecyclerView's adapter is the ConcatAdapter, which here holds only memberAdapter.
        adapter = ConcatAdapter(memberAdapter)
        recyclerView.adapter = adapter
        // The edit menu is set up from here, so an override of setupRecyclerView that skips super
        // loses the menu as well.
        setupEditMenu()
    }

    open fun setupToolbar(view: View) {
        toolbar = view.findViewById(IdRes.toolbar)
        (requireActivity() as? AppCompatActivity)?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (isManager()) {
            toolbar.setTitle(
                getString(
                    StringRes.other_members_title,
                    viewModel.otherMembers.size,
                )
            )
        } else {
            toolbar.setTitle(getString(StringRes.client_members_title, viewModel.members.size))
        }
        // Up navigation pops the parent fragment manager's back stack rather than finishing the
        // activity.
        toolbar.setNavigationOnClickListener { onBackClicked(this, it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutRes.fragment_client_members, container, false)
    }

    open fun isManager(): Boolean {
        // This is false when there are no arguments or the key is absent, as with newInstance.
        return arguments?.getBoolean("key_is_manager") ?: false
    }

    open fun canOpenClientProfile(): Boolean {
        return arguments?.getBoolean("key_can_open_client_profile") ?: false
    }

    open fun canRemoveMembers(): Boolean {
        // Because this always returns false, every row's remove button is hidden unless a subclass
        // overrides it.
        return false
    }

    open fun isMemberActionEnabled(): Boolean {
        return true
    }

    /**
     * This only changes the adapter's copy of the list; the view model's lists are not touched
     * here.
     */
    open fun removeMember(member: UserProfile, position: Int) {
        memberAdapter.removeMember(member, position)
    }

    private fun showMemberMenu(
        v: View,
        groupMember: UserProfile,
    ) {
        val popup = PopupMenu(v.context, v)
        popup.setGravity(Gravity.END)
        // Chat and call each need canRemoveUser plus their own check. Remove is decided separately
        // and needs an accessible group and a restricted member.
        if (viewModel.canRemoveUser(groupMember)) {
            if (viewModel.canStartMeetWith(groupMember)) {
                popup.getMenu().add(0, MENU_ITEM_ID_MEET, 0, StringRes.menu_chat)
            }
            if (viewModel.canStartCallWith(groupMember)) {
                popup.getMenu().add(0, MENU_ITEM_ID_CALL, 0, StringRes.menu_call)
            }
        }
        // Show remove menu item for manager
        if (viewModel.isClientGroupAccessible() && groupMember.isRestricted) {
            popup.getMenu().add(0, MENU_ITEM_ID_REMOVE, 0, StringRes.menu_remove)
        }
        // The handler lives in the companion, so the fragment and member are passed to it
        // explicitly.
        popup.setOnMenuItemClickListener { menuItem ->
            onMemberMenuItemClick(this, groupMember, menuItem)
        }
        popup.show()
    }

    inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        /**
         * This is the adapter's own copy. Changes to the view model's lists appear only after
         * reloadMembers copies them again.
         */
        private val members = mutableListOf<UserProfile>()

        fun reloadMembers() {
            members.clear()
            if (isManager()) {
                members.addAll(viewModel.otherMembers)
            } else {
                members.addAll(viewModel.members)
            }
            // Every row is rebound, because the whole list may have changed.
            notifyDataSetChanged()
        }

        fun getMembers(): List<UserProfile> {
            // This returns the live backing list, so a caller sees later reloads and removals.
            return members
        }

        fun prependMembers(addMembers: List<UserProfile>) {
            // New members go at the top. For example, [A, B] plus [C] becomes [C, A, B] with one
            // insert reported at 0.
            members.addAll(0, addMembers)
            notifyItemRangeInserted(0, addMembers.size)
        }

        fun removeMember(member: UserProfile, position: Int) {
            // This removes the first equal entry, using the position captured when the row was
            // bound. All rows are then rebound because each click listener captured its position.
            // For example, removing B from [A, B, C] rebinds C with position 1 instead of 2.
            members.remove(member)
            notifyItemRemoved(position)
            notifyItemRangeChanged(0, itemCount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(LayoutRes.item_client_member, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            // isMemberActionEnabled becomes the row's showOverflowMenu flag, which gates the
            // long-press menu.
            holder.bind(
                members[position],
                isMemberActionEnabled(),
                position
            )
        }

        override fun getItemCount(): Int {
            return members.size
        }
    }

    inner class MemberViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val rootView: ConstraintLayout = itemView.findViewById(IdRes.rootview)
        private val externalIndicator: ImageView = itemView.findViewById(IdRes.external_indicator)
        private val titleView: TextView = itemView.findViewById(IdRes.tv_title)
        private val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
        private val avatarView: MXCoverView = itemView.findViewById(IdRes.user_avatar)
        private val removeButton: AppCompatImageView = itemView.findViewById(IdRes.iv_remove)

        fun bind(
            member: UserProfile,
            showOverflowMenu: Boolean,
            position: Int,
        ) {
            titleView.text = ActorNameUtils.getNameOrEmpty(member)
            externalIndicator.visibility = if (SessionDisplayUtil.isExternalUser(member)) View.VISIBLE else View.GONE

            // The out-of-office cover is used only when presence is on, OOO-only mode is off and
            // member.isMember is false.
            val showOOO = (FeatureConfig.isUserPresenceEnabled()
                    && !FeatureConfig.isShowOooOnly()
                    && !member.isMember)
            CoverImageHelper.setMemberCover(avatarView, member, showOOO)
            subtitleView.visibility = View.VISIBLE
            if (member.isHost) {
                subtitleView.text = ApplicationDelegate.getStringResource(StringRes.host)
            } else {
                subtitleView.text = SessionDisplayUtil.getSubtitle(member)
            }
            // This runs after the host/subtitle choice, so a disabled member always shows the
            // disabled label, even a host. Alpha is set in both branches because view holders are
            // recycled.
            if (member.isDisabled) {
                subtitleView.text = ApplicationDelegate.getStringResource(StringRes.member_disabled)
                rootView.alpha = 0.5f
            } else {
                rootView.alpha = 1.0f
            }
            // Remove button
            if (canRemoveMembers()) {
                removeButton.visibility = View.VISIBLE
                removeButton.setOnClickListener {
                    onRemoveClicked(this@ClientMembersFragment, member, position, it)
                }
            } else {
                removeButton.visibility = View.GONE
            }
            // Open member profile
            if (canOpenClientProfile()) {
                itemView.setOnClickListener {
                    onItemClicked(member, this@ClientMembersFragment, it)
                }
            }
            // The long press is always consumed, even when the menu is disabled.
            itemView.setOnLongClickListener {
                onItemLongClicked(showOverflowMenu, this@ClientMembersFragment, member, it)
            }
        }

        private fun onItemLongClicked(
            showMemberMenu: Boolean,
            fragment: ClientMembersFragment,
            member: UserProfile,
            view: View,
        ): Boolean {
            if (showMemberMenu) {
                openMemberMenu(fragment, view, member)
            }
            return true
        }

        private fun onItemClicked(
            member: UserProfile,
            fragment: ClientMembersFragment,
            view: View,
        ) {
            // A fresher profile is preferred from the conference manager by userId, falling back
            // to the list entry when none is found.
            val finalProfile =
                SessionManager.getInstance().conferenceManager.getUserById(member.userId) ?: member
            fragment.startActivity(
                ProfileDetailsActivity.newIntent(
                    fragment.getActivity(),
                    finalProfile
                )
            )
        }

        private fun onRemoveClicked(
            fragment: ClientMembersFragment,
            groupMember: UserProfile,
            position: Int,
            view: View,
        ) {
            // This goes through the fragment's open removeMember so that a subclass can change
            // what removal does.
            fragment.removeMember(groupMember, position)
        }
    }

    /**
     * These helpers have no fragment instance of their own, so each one takes the fragment as a
     * parameter.
     */
    companion object Factory {
        /**
         * With an empty Bundle, the fragment is a non-manager view that cannot open profiles.
         */
        fun newInstance(): ClientMembersFragment {
            val args = Bundle()
            val fragment = ClientMembersFragment()
            fragment.arguments = args
            return fragment
        }

        fun newInstanceForManager(arguments: Bundle): ClientMembersFragment {
            // The incoming Bundle is copied so the caller's Bundle is not changed. key_is_manager
            // is written after putAll, so it ends up true even if the input held false.
            val args = Bundle()
            args.putAll(arguments)

            val fragment = ClientMembersFragment()
            args.putBoolean("key_is_manager", true)
            fragment.arguments = args
            return fragment
        }

        private fun openMemberMenu(
            fragment: ClientMembersFragment,
            view: View,
            member: UserProfile,
        ) {
            fragment.showMemberMenu(view, member)
        }

        private fun onBackClicked(fragment: ClientMembersFragment, v: View) {
            fragment.parentFragmentManager.popBackStack()
        }
        /**
         * These ids only need to be unique within the popup built in showMemberMenu.
         */
        private const val MENU_ITEM_ID_MEET = 0
        private const val MENU_ITEM_ID_CALL = 1
        private const val MENU_ITEM_ID_REMOVE = 2

        private fun onMemberMenuItemClick(
            fragment: ClientMembersFragment,
            groupMember: UserProfile,
            item: MenuItem,
        ): Boolean {
            when (item.itemId) {
                MENU_ITEM_ID_MEET -> {
                    fragment.viewModel.startChat(groupMember)
                }

                MENU_ITEM_ID_CALL -> {
                    // When a meet is already running, the floating meet is brought to full screen
                    // and no new call is started.
                    if (MeetManager.isMeetInProgress()) {
                        FloatingMeetManager.getInstance().switchToFullScreen2()
                        return true
                    }
                    if (fragment.viewModel != null) {
                        // The view model may handle the call itself. True means nothing more is
                        // done here.
                        if (fragment.viewModel.notifyCallButtonClicked(groupMember)) {
                            return true
                        }
                    }
                    // When calls are enabled, CallNowFragment opens in a stack activity with this
                    // one member as invitee. Otherwise the view model starts a meet directly. Both
                    // paths use the same topic built from the two first names joined by "+", for
                    // example "Ann+Bo".
                    if (SessionManager.getInstance().messageManager.isCallEnabled) {
                        val arguments = Bundle()
                        val invitees = ArrayList<UserObjectVO>()
                        val vo = UserObjectVO()
                        vo.copyFrom(groupMember)
                        invitees.add(vo)
                        // The invitee list is wrapped with Parceler so it can go into the Bundle
                        // as a Parcelable.
                        arguments.putParcelable("invitees", Parcels.wrap(invitees))
                        arguments.putString(
                            "arg_default_meet_topic",
                            ApplicationDelegate.getFormattedString(
                                StringRes.meet_topic_format,
                                MyProfileInteractorImpl.getInstance().config.firstName + "+" + groupMember.firstName
                            ),
                        )
                        arguments.putBoolean("is_show_call_topic", true)
                        UiUtils.startStackActivityWithFragmentClass(
                            fragment.context,
                            MXStackActivity::class.java,
                            CallNowFragment::class.java,
                            arguments
                        )
                    } else {
                        val topic = ApplicationDelegate.getFormattedString(
                            StringRes.meet_topic_format,
                            MyProfileInteractorImpl.getInstance().config.firstName + "+" + groupMember.firstName
                        )
                        fragment.viewModel.startMeet(groupMember, topic)
                    }
                }

                MENU_ITEM_ID_REMOVE -> {
                    // Only a non-manager view removes. The member is taken out of the view model's
                    // members list before the remove request, so a COMPLETED reload already leaves
                    // it out.
                    if (!fragment.isManager()) {
                        (fragment.viewModel.members as MutableList<UserProfile>).remove(groupMember)
                        fragment.viewModel.removeMember(groupMember)
                    }
                }

            }
            // Every item, including unknown ids, is reported as handled.
            return true
        }
    }
}
