/*
 * Shows a client group's profile: a collapsing header with the group's cover, name and client
 * count, and below it one RecyclerView whose ConcatAdapter stacks four sections in order
 * (description, clients, managers, shared conversations). The group and board come from
 * Parceler-wrapped fragment arguments, which are unwrapped again on every read. The member,
 * manager and conversation lists live in an activity-scoped ClientGroupProfileViewModel, and this
 * fragment asks it to load them once the view exists. Status LiveData from the view model drive
 * progress, alerts and adapter refreshes. The section adapters hold capped copies of the view
 * model's lists, so they must be refreshed whenever those lists change. Long-pressing a non-host
 * member opens a chat, call or remove menu, and org-config group updates redraw every section
 * while the view is alive.
 */
package app.binder.views

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.calendar.CallNowFragment
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.core.UserItem
import app.sync.SessionManager
import app.meet3.MyProfileInteractorImpl
import app.resource.LoadResult
import app.res.DrawableResources
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.MepClient
import app.res.PluralRes
import app.res.StringRes
import app.kit.ApplicationDelegate
import app.util2.StringUtil
import app.util4.ActorNameUtils
import app.util4.BoardMeetUtil
import app.util4.SnackbarUtils
import app.util5.SessionDisplayUtil
import app.ui.base.BaseViewFragment
import app.contacts.mvp.ContactSearchFragment
import org.parceler.Parcels
import meet.ui.FloatingMeetManager
import app.model.BizGroupMember
import app.model.Board
import app.model.Group
import app.model.OrgConfig
import app.model.UserBinder
import app.model.UserProfile

/**
 * Implements OrgConfig.OrgListener only to redraw on group updates; the subscription and error
 * callbacks do nothing.
 */
class ClientGroupProfileFragment : BaseViewFragment(), OrgConfig.OrgListener {
    /**
     * Obtained from the activity's ViewModelProvider, so it outlives this fragment's view, and any
     * other fragment of the same activity asking for this class gets the same instance.
     */
    private lateinit var viewModel: ClientGroupProfileViewModel
    private lateinit var collapseToolbarLayout: CollapsingToolbarLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var descriptionAdapter: DescriptionAdapter
    private lateinit var clientsAdapter: ClientsAdapter
    private lateinit var managerAdapter: ManagerAdapter
    private lateinit var sharedConversationAdapter: SharedConversationAdapter

    private lateinit var clientGroupAvatar: MXCoverView
    private lateinit var clientGroupTitle: AppCompatTextView
    private lateinit var clientGroupSubtitle: AppCompatTextView

    /**
     * Unwraps the board stored under the BinderObjectVO key and converts it again on each read. It
     * is null when the key or the wrapped value is missing. Its presence alone makes
     * canOpenClientProfile true, which hides the managers section and steers the member click
     * toward the board's own member records.
     */
    private val binderObjectArg: Board?
        get() {
            var result: Board? = null

            val arguments = getArguments()
            if (arguments != null && arguments.containsKey("BinderObjectVO")) {
                val vo =
                    Parcels.unwrap<BinderObjectVO>(requireArguments().getParcelable("BinderObjectVO"))
                if (vo != null) {
                    result = vo.toBinderObject()
                }
            }
            return result
        }

    /**
     * Converts the UserTeamVO argument to a fresh Group on every read, or returns null without the
     * key. Loading, the header, the description row, reloads after add or remove, and the
     * conversations view-all screen all depend on it.
     */
    private val userTeamArg: Group?
        get() {
            var result: Group? = null

            val arguments = getArguments()
            if (arguments != null && arguments.containsKey("UserTeamVO")) {
                val vo = Parcels.unwrap<UserTeamVO>(requireArguments().getParcelable("UserTeamVO"))
                if (vo != null) {
                    result = vo.toUserTeam()
                }
            }
            return result
        }

    /**
     * Gates the member-row click that opens a profile screen. It is false when there are no
     * arguments or when the flag is absent.
     */
    private val canOpenClientProfileArg: Boolean
        get() {
            val arguments = getArguments()

            return arguments != null && arguments.getBoolean("key_can_open_client_profile", false)
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_client_group_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()

        viewModel = ViewModelProvider(activity).get(
            ClientGroupProfileViewModel::class.java
        )

        collapseToolbarLayout = view.findViewById(IdRes.collapsing_toolbar_layout)
        setupToolbar(view)

        clientGroupAvatar = view.findViewById(IdRes.ic_group_avatar)
        clientGroupTitle = view.findViewById(IdRes.tv_group_title)
        clientGroupSubtitle = view.findViewById(IdRes.tv_group_subtitle)

        recyclerView = view.findViewById(IdRes.recycler_client_groups_profile)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        descriptionAdapter = DescriptionAdapter()
        clientsAdapter = ClientsAdapter()
        managerAdapter = ManagerAdapter()
        sharedConversationAdapter = SharedConversationAdapter()
        // The order of adapters here is the order on screen. With the default ConcatAdapter
        // config, each child adapter's view types are isolated, so the VIEW_TYPE constants shared
        // by the three list sections do not collide.
        concatAdapter = ConcatAdapter(
            descriptionAdapter,
            clientsAdapter,
            managerAdapter,
            sharedConversationAdapter
        )
        recyclerView.setAdapter(concatAdapter)

        // Observers are bound to the view lifecycle owner, so they stop with this view. A
        // recreated view subscribes again and receives each LiveData's latest value straight away.
        viewModel.loadStatus.observe(
            getViewLifecycleOwner(),
            Observer<LoadResult<Boolean>?> { status ->
                when (status!!.getState()) {
                    LoadResult.LoadState.REQUESTING -> super@ClientGroupProfileFragment.showProgress()
                    LoadResult.LoadState.COMPLETED -> {
                        // The header is bound first, then the three list sections copy the freshly
                        // loaded lists. The description section is refreshed inside bindHeader,
                        // not here.
                        bindHeader()
                        refreshClientsAdapter()
                        refreshManagerAdapter()
                        refreshSharedConversationAdapter()
                        super@ClientGroupProfileFragment.hideProgress()
                    }

                    LoadResult.LoadState.FAILED -> {
                        super@ClientGroupProfileFragment.hideProgress()
                        AndroidUtils.showOperationFailedAlert(requireContext(), null)
                    }

                    else -> Log.d(TAG, "onViewCreated: handle " + status.getState())
                }
            })

        viewModel.presenceStatus.observe(
            getViewLifecycleOwner(),
            Observer<LoadResult<Boolean>?> { status ->
                if (status!!.getState() == LoadResult.LoadState.COMPLETED) {
                    // Presence arrives separately from the lists, so every section is rebound to
                    // let avatars redraw with presence. Only COMPLETED is acted on.
                    concatAdapter.notifyDataSetChanged()
                } else {
                    Log.d(TAG, "queryPresenceStatusObserve: handle " + status.getState())
                }
            })

        viewModel.addStatus.observe(
            getViewLifecycleOwner(),
            Observer<LoadResult<Boolean>?> { status ->
                if (status!!.getState() == LoadResult.LoadState.REQUESTING) {
                    // no progress shown while adding
                } else if (status.getState() == LoadResult.LoadState.COMPLETED) {
                    super@ClientGroupProfileFragment.hideProgress()
                    // A successful add reloads members and managers from the team argument, which
                    // later emits on loadStatus and refreshes all sections. Nothing is reloaded
                    // when the fragment has no team argument.
                    val team = userTeamArg
                    if (team != null) {
                        viewModel.loadMemberAndManagers(team)
                    }

                    val rootView = getView()
                    if (rootView != null) {
                        SnackbarUtils.showText(rootView, getString(StringRes.members_added), 0).show()
                    }
                } else {
                    Log.d(TAG, "addMembersStatusObserve: handle " + status.getState())
                }
            })

        viewModel.removeStatus.observe(
            getViewLifecycleOwner(),
            Observer<LoadResult<Boolean>?> { status ->
                if (status!!.getState() == LoadResult.LoadState.REQUESTING) {
                    super@ClientGroupProfileFragment.showProgress()
                } else if (status.getState() == LoadResult.LoadState.COMPLETED) {
                    super@ClientGroupProfileFragment.hideProgress()
                    // The count is recomputed from the view model's list, which no longer holds
                    // the removed member because the menu drops it before sending the request. For
                    // example, 4 clients become 3.
                    clientGroupSubtitle.setText(
                        ApplicationDelegate.getQuantityString2(
                            PluralRes.clients,
                            viewModel.members.size,
                            viewModel.members.size
                        )
                    )
                    // Only the clients section is reloaded; the managers and conversations
                    // sections keep their rows.
                    clientsAdapter.reloadMembers()
                } else if (status.getState() == LoadResult.LoadState.FAILED) {
                    super@ClientGroupProfileFragment.hideProgress()
                    AndroidUtils.showOperationFailedAlert(requireContext(), null)
                    val team = userTeamArg
                    if (team != null) {
                        viewModel.loadMemberAndManagers(team)
                    }
                } else {
                    Log.d(TAG, "removeMembersStatusObserve: handle " + status.getState())
                }
            })

        viewModel.chatStatus.observe(
            getViewLifecycleOwner(),
            Observer<LoadResult<Boolean>?> { status ->
                if (status!!.getState() == LoadResult.LoadState.REQUESTING) {
                    super@ClientGroupProfileFragment.showProgress()
                } else if (status.getState() == LoadResult.LoadState.COMPLETED) {
                    super@ClientGroupProfileFragment.hideProgress()
                } else if (status.getState() == LoadResult.LoadState.FAILED) {
                    super@ClientGroupProfileFragment.hideProgress()
                    AndroidUtils.showOperationFailedAlert(requireContext(), null)
                } else {
                    Log.d(TAG, "startChatStatusObserve: handle " + status.getState())
                }
            })

        viewModel.meetStatus.observe(
            getViewLifecycleOwner(),
            Observer<LoadResult<Boolean>?> { status ->
                if (status!!.getState() == LoadResult.LoadState.REQUESTING) {
                    // The call spinner is a ProgressDialogManager message with its own text rather
                    // than the base fragment's progress; both completion and failure go through
                    // hideProgress.
                    ProgressDialogManager.showMessage(getHostActivity(), getString(StringRes.starting_call))
                } else if (status.getState() == LoadResult.LoadState.COMPLETED) {
                    super@ClientGroupProfileFragment.hideProgress()
                } else if (status.getState() == LoadResult.LoadState.FAILED) {
                    super@ClientGroupProfileFragment.hideProgress()
                    UiUtils.showAlertDialog(requireContext())
                } else {
                    Log.d(TAG, "startCallStatusObserve: handle " + status.getState())
                }
            })

        // Each emitted user starts an audio call, with the user wrapped in a UserItem under the
        // call_peer_user key.
        viewModel.selectedUser.observe(getViewLifecycleOwner(), Observer { user ->
            val args = Bundle()
            val userItem = UserItem(user)
            args.putParcelable("call_peer_user", userItem)
            Navigator.navigateToAudioCall(getContext(), null, args)
        })

        // The first load runs only when a team argument is present; without one, this fragment
        // requests no load of its own.
        val team = userTeamArg
        if (team != null) {
            viewModel.loadMemberAndManagers(team)
        }

        // Registered once per created view. onDestroyView removes it, so group updates stop
        // reaching the list when its view goes away.
        SessionManager.getInstance().getMessageCache().getOrgConfig().addListener(this)
    }

    /**
     * The toolbar becomes the action bar only when the host is an AppCompatActivity. The
     * navigation click is set in every case and finishes the whole host activity rather than
     * popping this fragment.
     */
    private fun setupToolbar(v: View) {
        val toolbar = v.findViewById<MaterialToolbar>(IdRes.toolbar)

        val ctx = requireActivity()
        if (ctx is AppCompatActivity) {
            ctx.setSupportActionBar(toolbar)

            val actionBar = ctx.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }

        toolbar.setNavigationOnClickListener(View.OnClickListener { view: View? -> requireActivity().finish() })
    }

    /**
     * True with a board argument, or when key_open_client_profile_from_meet is set. A null bundle
     * makes the ?. call yield null, which does not equal true. ManagerAdapter hides its whole
     * section when this returns true.
     */
    private fun canOpenClientProfile(): Boolean {
        val board = this.binderObjectArg

        val openClientProfileFromMeet =
            arguments?.getBoolean("key_open_client_profile_from_meet", false)
        return board != null || openClientProfileFromMeet == true
    }

    /**
     * Does nothing without a team argument. The subtitle counts the view model's full member list,
     * not the capped copy in ClientsAdapter, so 15 members read as 15 even though only 10 rows
     * appear.
     */
    private fun bindHeader() {
        val team: Group? = this.userTeamArg
        if (team != null) {
            collapseToolbarLayout.title = team.groupName
            CoverImageHelper.setRoomCover(clientGroupAvatar, team)
            clientGroupTitle.text = team.groupName
            clientGroupSubtitle.text = ApplicationDelegate.getQuantityString2(
                PluralRes.clients,
                viewModel.members.size,
                viewModel.members.size
            )
            descriptionAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Shared by the clients and managers sections. Holders are recycled, so the indicator,
     * subtitle, checkbox and opacity are all set on every bind; this keeps a row from showing
     * state left over from a previously bound member.
     */
    private fun bindMemberViewHolder(holder: MemberViewHolder, member: BizGroupMember) {
        holder.titleView.text = ActorNameUtils.getNameOrEmpty(member)
        holder.indicator.visibility =
            if (SessionDisplayUtil.isOwnedByOtherHost(member)) View.VISIBLE else View.GONE

        // Presence is drawn on the avatar only when the presence feature is on, OOO-only mode is
        // off and member.isMember() returns false.
        val presenceEnabled = FeatureConfig.isUserPresenceEnabled()
        val oooOnly = FeatureConfig.isShowOooOnly()
        CoverImageHelper.setMemberCover(
            holder.avatarView,
            member,
            presenceEnabled && !oooOnly && !member.isMember()
        )

        holder.subtitleView.visibility = View.VISIBLE
        if (member.isHost) {
            holder.subtitleView.text = ApplicationDelegate.getStringResource(StringRes.host)
        } else {
            holder.subtitleView.text = SessionDisplayUtil.resolveFallbackName(member)
        }
        holder.checkBox.visibility = View.GONE

        // A disabled member's subtitle is overwritten with the deactivated label, even for a host,
        // and the row is dimmed to half opacity. The else branch restores full opacity on recycled
        // rows.
        if (member.isDisabled) {
            holder.subtitleView.text = ApplicationDelegate.getStringResource(StringRes.deactivated)
            holder.rootView.alpha = 0.5f
        } else {
            holder.rootView.alpha = 1.0f
        }

        // The click listener is attached only when the argument flag is set.
        if (this.canOpenClientProfileArg) {
            holder.itemView.setOnClickListener { v: View? ->
                var userProfile: UserProfile? = null

                // prefer the member record of the board, then the cached user lookups
                val binderObject = this.binderObjectArg
                if (binderObject != null) {
                    val userProfiles = binderObject.members
                    if (userProfiles != null) {
                        for (profile in userProfiles) {
                            if (member.userId == profile.userId) {
                                userProfile = profile
                                break
                            }
                        }
                    }
                }

                // When the board has no member with the same user id, the conference manager's
                // user lookup is tried, then its contact lookup, and finally the group member
                // itself. This way a profile screen always opens.
                if (userProfile == null) {
                    val ctrl = SessionManager.getInstance().getConferenceManager()
                    userProfile = ctrl.getUserById(member.userId)
                    if (userProfile == null) {
                        userProfile = ctrl.getContactById(member.userId)
                        if (userProfile == null) {
                            userProfile = member
                        }
                    }
                }

                startActivity(ProfileDetailsActivity.newIntent(getHostActivity(), userProfile))
            }
        }

        // The long-press always consumes the event; only non-host members get the menu.
        holder.itemView.setOnLongClickListener { v: View? ->
            if (!member.isHost) {
                this.showMemberMenu(v!!, member)
            }
            true
        }
    }

    /**
     * Menu ids 0, 1 and 2 map to chat, call and remove in the click listener below, so they must
     * stay matched. Chat and call are offered only when canRemoveUser holds for the member. Remove
     * needs group access and a restricted member. When none apply, the menu still opens with no
     * items.
     */
    private fun showMemberMenu(view: View, member: BizGroupMember) {
        val popupMenu = PopupMenu(view.context, view)
        popupMenu.setGravity(Gravity.END)
        if (viewModel.canRemoveUser(member)) {
            if (viewModel.canStartMeetWith(member)) {
                popupMenu.getMenu().add(0, 0, 0, StringRes.chat)
            }

            if (viewModel.canStartCallWith(member)) {
                popupMenu.getMenu().add(0, 1, 0, StringRes.call)
            }
        }

        if (viewModel.isClientGroupAccessible() && member.isRestricted) {
            popupMenu.getMenu().add(0, 2, 0, StringRes.remove)
        }

        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem? ->
            when (item!!.getItemId()) {
                0 -> viewModel.startChat(member)
                1 -> {
                    // A running meet takes precedence: the user is returned to it and no new call
                    // starts.
                    if (MeetManager.isMeetInProgress()) {
                        FloatingMeetManager.getInstance().returnToMeet()
                        return@OnMenuItemClickListener true
                    }

                    // A true result means the view model handled the click itself, so nothing more
                    // happens here.
                    if (viewModel.notifyCallButtonClicked(member)) {
                        return@OnMenuItemClickListener true
                    }

                    val ctrl = SessionManager.getInstance().getMessageManager()
                    // With calling enabled, CallNowFragment opens in a stack activity with this
                    // member as the only invitee and a prefilled topic. Otherwise the view model
                    // starts a meet directly with the same topic.
                    if (ctrl.isCallEnabled()) {
                        val args = Bundle()

                        val users = ArrayList<UserObjectVO>()

                        val userObjectVO = UserObjectVO()
                        userObjectVO.copyFrom(member)
                        users.add(userObjectVO)

                        args.putParcelable("invitees", Parcels.wrap(users))
                        // The topic joins the current user's display name and the member's first
                        // name with a plus sign; for example, X and Y give X+Y, which fills the
                        // meet_topic format.
                        args.putString(
                            "arg_default_meet_topic", ApplicationDelegate.getFormattedString(
                                StringRes.meet_topic,
                                MyProfileInteractorImpl.getInstance()
                                    .getConfig().displayName + "+" + member.firstName
                            )
                        )
                        args.putBoolean("is_show_call_topic", true)
                        UiUtils.startStackActivityWithFragmentClass(
                            getContext(),
                            MXStackActivity::class.java,
                            CallNowFragment::class.java,
                            args
                        )
                    } else {
                        val topic = ApplicationDelegate.getFormattedString(
                            StringRes.meet_topic,
                            MyProfileInteractorImpl.getInstance()
                                .getConfig().displayName + "+" + member.firstName
                        )
                        viewModel.startMeet(member, topic)
                    }
                }

                // The member is dropped from the shared list before the request is sent. The
                // remove observer relies on this for the count and the client rows, and on failure
                // the lists are reloaded from the team.
                2 -> {
                    viewModel.members.remove(member)
                    viewModel.removeMember(member)
                }

                else -> {}
            }
            // Every click, including unknown ids, is reported as handled.
            true
        })
        popupMenu.show()
    }

    /**
     * Reuses a fragment already registered under the EditClientFragment tag, or else creates an
     * InviteMembersFragment. It gives that fragment this fragment's arguments and adds it over
     * fragment_container on the back stack, so Back returns here.
     */
    private fun showEditClientFragment() {
        var fragment = getParentFragmentManager().findFragmentByTag("EditClientFragment")
        if (fragment == null) {
            fragment = InviteMembersFragment.create()
        }

        fragment.setArguments(getArguments())

        getParentFragmentManager().beginTransaction()
            .add(IdRes.fragment_container, fragment, "EditClientFragment").addToBackStack(null).commit()
    }

    /**
     * Rebuilds the capped client copy from viewModel.members.
     */
    private fun refreshClientsAdapter() {
        clientsAdapter.reloadMembers()
    }

    /**
     * The managers section is fed from the view model's otherMembers.
     */
    private fun refreshManagerAdapter() {
        managerAdapter.setManagerMembers(viewModel.otherMembers)
    }

    /**
     * The conversations section is fed from the view model's pendingUsers.
     */
    private fun refreshSharedConversationAdapter() {
        sharedConversationAdapter.setConversations(viewModel.pendingUsers)
    }

    override fun onDestroyView() {
        SessionManager.getInstance().getMessageCache().getOrgConfig().removeListener(this)
        super.onDestroyView()
    }

    override fun onSubscribed() {
    }

    override fun onError(i: Int, s: String?) {
    }

    /**
     * Group updates from the org config redraw every section without reloading any data.
     */
    override fun onGroupUpdated() {
        concatAdapter.notifyDataSetChanged()
    }

    /**
     * Holds at most one row, the team description. The row is counted only when a team argument
     * exists and its description is non-empty; bindHeader notifies this adapter after each load.
     */
    inner class DescriptionAdapter : RecyclerView.Adapter<DescriptionViewHolder?>() {
        override fun getItemCount(): Int {
            val team = this@ClientGroupProfileFragment.userTeamArg
            return if (team == null || StringUtil.isEmpty(team.groupDescription)) 0 else 1
        }

        override fun onBindViewHolder(holder: DescriptionViewHolder, position: Int) {
            holder.bindTeam(this@ClientGroupProfileFragment.userTeamArg)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionViewHolder {
            val itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_group_description, parent, false)
            return DescriptionViewHolder(itemView)
        }
    }

    /**
     * Shows a header, then up to 10 member rows copied by reloadMembers, then a view-all row when
     * the full list has more than 10 members. With no members it shows the header and an
     * empty-state row.
     */
    inner class ClientsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
        private val members: MutableList<BizGroupMember>? = ArrayList()

        /**
         * The count reads the view model's full list, while rows read the local copy, so
         * reloadMembers must run after that list changes to keep the two in step. For example, 0
         * members give 2 rows (header and empty), 4 give 5, and 15 give 2+10=12 with view-all
         * last.
         */
        override fun getItemCount(): Int {
            var count = 0
            if (viewModel.members.size == 0) {
                count = 2
            } else if (viewModel.members.size > 10) {
                count = 2 + members!!.size
            } else {
                count = members!!.size + 1
            }
            return count
        }

        /**
         * Position 0 is always the header. With the local copy empty, position 1 is the empty row.
         * With more than 10 members, the row right after the last copied member (position 11) is
         * view-all.
         */
        override fun getItemViewType(position: Int): Int {
            var type = VIEW_TYPE_MEMBER
            if (position == 0) {
                type = VIEW_TYPE_HEADER
            } else if (members!!.size == 0) {
                type = VIEW_TYPE_EMPTY
            } else if (viewModel.members.size > 10 && position == members.size + 1) {
                type = VIEW_TYPE_VIEW_ALL
            }
            return type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ClientsHeaderViewHolder) {
                holder.headerView.text = holder.headerView.getResources().getString(
                    StringRes.clients_count,
                    viewModel.members.size
                )
                holder.messageView.text =
                    holder.messageView.getResources().getString(StringRes.clients_description)
                holder.editButton.visibility =
                    if (viewModel.isClientGroupAccessible()) View.VISIBLE else View.GONE
                // The edit button opens the invite screen and is hidden without group access.
                holder.editButton.setOnClickListener(View.OnClickListener { v: View? -> showEditClientFragment() })
            } else if (holder is EmptyViewHolder) {
                val icon = holder.iconView
                val res = icon.getResources()
                icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        res,
                        DrawableResources.ic_empty_members,
                        null
                    )
                )
                holder.emptyTitle.text =
                    holder.emptyTitle.getResources().getString(StringRes.no_clients)
            } else if (holder is ViewAllViewHolder) {
                // Opens the full client list under a tag shared with the managers' view-all row.
                // Whichever list fragment is already registered under that tag is reused and given
                // this fragment's arguments.
                holder.viewAllButton.setOnClickListener(View.OnClickListener { v: View? ->
                    var memberFragment =
                        getParentFragmentManager().findFragmentByTag("ClientGroupMemberListFragment")

                    if (memberFragment == null) {
                        memberFragment = ClientMembersFragment.newInstance()
                    }

                    memberFragment.setArguments(getArguments())

                    getParentFragmentManager().beginTransaction()
                        .add(IdRes.fragment_container, memberFragment, "ClientGroupMemberListFragment")
                        .addToBackStack(null)
                        .commit()
                })
            } else if (holder is MemberViewHolder) {
                // Position 1 maps to index 0 of the copied list because the header takes position
                // 0.
                val member = members!!.get(position - 1)
                bindMemberViewHolder(holder, member)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Unknown view types fall back to a member row.
            when (viewType) {
                VIEW_TYPE_HEADER -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_clients_header, parent, false)
                    return ClientsHeaderViewHolder(itemView)
                }

                VIEW_TYPE_EMPTY -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_empty, parent, false)
                    return EmptyViewHolder(itemView)
                }

                VIEW_TYPE_VIEW_ALL -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_view_all, parent, false)
                    return ViewAllViewHolder(itemView)
                }

                VIEW_TYPE_MEMBER -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_member, parent, false)
                    return MemberViewHolder(itemView)
                }

                else -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_member, parent, false)
                    return MemberViewHolder(itemView)
                }
            }
        }

        /**
         * Keeps only the first 10 members of the view model's list. addAll copies the elements out
         * of the subList view into the local list, then the whole section is redrawn.
         */
        fun reloadMembers() {
            members!!.clear()

            if (viewModel.members.size > 10) {
                members.addAll(viewModel.members.subList(0, 10))
            } else {
                members.addAll(viewModel.members)
            }

            notifyDataSetChanged()
        }

        inner class ClientsHeaderViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val headerView: AppCompatTextView = itemView.findViewById(IdRes.tv_header)
            val editButton: Button = itemView.findViewById(IdRes.button_edit_groups)
            val messageView: AppCompatTextView = itemView.findViewById(IdRes.tv_message)
        }
    }

    /**
     * Hides its own row when the team or its description is missing, the same test
     * DescriptionAdapter uses for its count.
     */
    inner class DescriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val description: TextView

        init {
            description = itemView.findViewById<TextView?>(IdRes.team_profile_detail_des)
        }

        fun bindTeam(team: Group?) {
            if (team != null && !StringUtil.isEmpty(team.groupDescription)) {
                this.itemView.visibility = View.VISIBLE
                description.text = team.groupDescription
            } else {
                this.itemView.visibility = View.GONE
            }
        }
    }

    /**
     * Section title row, used as the header of the managers and shared conversations sections.
     */
    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: AppCompatTextView

        init {
            titleView = itemView.findViewById(IdRes.group_profile_title_item)
        }
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView
        val emptyTitle: AppCompatTextView

        init {
            iconView = itemView.findViewById<ImageView?>(IdRes.empty_icon)
            emptyTitle = itemView.findViewById<AppCompatTextView?>(IdRes.empty_title)
        }
    }

    class ViewAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewAllButton: Button

        init {
            viewAllButton = itemView.findViewById<Button?>(IdRes.view_all)
        }
    }

    /**
     * Views for one member row, filled by bindMemberViewHolder for both member sections.
     */
    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: ConstraintLayout
        val indicator: ImageView
        val titleView: TextView
        val subtitleView: TextView
        val avatarView: MXCoverView
        val checkBox: CheckBox

        private val pendingIcon: ImageView

        init {
            rootView = itemView.findViewById(IdRes.rootview)
            indicator = itemView.findViewById(IdRes.external_indicator)
            titleView = itemView.findViewById<TextView?>(IdRes.tv_title)
            subtitleView = itemView.findViewById<TextView?>(IdRes.tv_subtitle)
            avatarView = itemView.findViewById<MXCoverView?>(IdRes.user_avatar)
            checkBox = itemView.findViewById(IdRes.checkbox)
            pendingIcon = itemView.findViewById(IdRes.iv_status_pending)
        }
    }

    /**
     * Lists up to 10 managers from otherMembers in the same header, empty and view-all layout as
     * the clients section. The whole section is dropped when canOpenClientProfile is true.
     */
    inner class ManagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
        private val members: MutableList<BizGroupMember> = ArrayList<BizGroupMember>()

        /**
         * Examples: with a board argument the section has 0 rows; with no managers it has 2; 3
         * managers give 4; 12 managers give 1+10+1=12, with view-all at position 11.
         */
        override fun getItemCount(): Int {
            if (this@ClientGroupProfileFragment.canOpenClientProfile()) return 0

            if (members.isEmpty()) return 2

            if (viewModel.otherMembers.size > 10) {
                return 1 + members.size + 1
            } else {
                return 1 + members.size
            }
        }

        override fun getItemViewType(position: Int): Int {
            var type = VIEW_TYPE_MEMBER
            if (position == 0) {
                type = VIEW_TYPE_HEADER
            } else if (members.isEmpty()) {
                type = VIEW_TYPE_EMPTY
            } else if (viewModel.otherMembers.size > 10 && position == members.size + 1) {
                type = VIEW_TYPE_VIEW_ALL
            }
            return type
        }

        /**
         * Copies at most the first 10 managers and redraws the section.
         */
        fun setManagerMembers(managerMembers: List<BizGroupMember>) {
            members.clear()

            if (managerMembers.size > 10) {
                members.addAll(managerMembers.subList(0, 10))
            } else {
                members.addAll(managerMembers)
            }

            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                holder.titleView.text =
                    holder.titleView.getResources().getString(StringRes.managers)
            } else if (holder is MemberViewHolder) {
                val member = members.get(position - 1)
                bindMemberViewHolder(holder, member)
            } else if (holder is ViewAllViewHolder) {
                // Unlike the clients row, a newly created list fragment here gets its arguments
                // from newInstanceForManager, while a reused one keeps the arguments it already
                // has.
                holder.viewAllButton.setOnClickListener(View.OnClickListener { v: View? ->
                    var memberFragment =
                        getParentFragmentManager().findFragmentByTag("ClientGroupMemberListFragment")

                    if (memberFragment == null) {
                        memberFragment =
                            ClientMembersFragment.newInstanceForManager(requireArguments())
                    }

                    getParentFragmentManager().beginTransaction()
                        .add(IdRes.fragment_container, memberFragment, "ClientGroupMemberListFragment")
                        .addToBackStack(null)
                        .commit()
                })
            } else if (holder is EmptyViewHolder) {
                val icon = holder.iconView
                val res = icon.getResources()
                icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        res,
                        DrawableResources.ic_empty_members,
                        null
                    )
                )
                holder.emptyTitle.text =
                    holder.emptyTitle.getResources().getString(StringRes.no_managers)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                VIEW_TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_section_title, parent, false)
                    return TitleViewHolder(view)
                }

                VIEW_TYPE_VIEW_ALL -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_view_all, parent, false)
                    return ViewAllViewHolder(itemView)
                }

                VIEW_TYPE_EMPTY -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_empty, parent, false)
                    return EmptyViewHolder(itemView)
                }
            }

            val itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_member, parent, false)
            return MemberViewHolder(itemView)
        }
    }

    /**
     * Same header, empty and view-all shape as the member sections, but capped at 5 conversations
     * taken from pendingUsers.
     */
    inner class SharedConversationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
        private val conversations: MutableList<UserBinder> = ArrayList<UserBinder>()

        /**
         * For example, 8 pending users give 5 copied rows and a count of 2+5=7, with view-all at
         * position 6. Three users give 4 rows, and none give 2.
         */
        override fun getItemCount(): Int {
            var count = 0
            if (conversations.isEmpty()) {
                count = 2
            } else if (viewModel.pendingUsers.size > 5) {
                count = 2 + conversations.size
            } else {
                count = conversations.size + 1
            }
            return count
        }

        override fun getItemViewType(position: Int): Int {
            var type = VIEW_TYPE_MEMBER
            if (position == 0) {
                type = VIEW_TYPE_HEADER
            } else if (conversations.isEmpty()) {
                type = VIEW_TYPE_EMPTY
            } else if (viewModel.pendingUsers.size > 5 && position == conversations.size + 1) {
                type = VIEW_TYPE_VIEW_ALL
            }
            return type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TitleViewHolder) {
                holder.titleView.text = holder.titleView.getResources().getText(StringRes.shared_conversations)
            } else if (holder is EmptyViewHolder) {
                val icon = holder.iconView
                val res = icon.getResources()
                icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        res,
                        DrawableResources.ic_empty_conversations,
                        null
                    )
                )
                holder.emptyTitle.text =
                    holder.emptyTitle.getResources().getString(StringRes.no_shared_conversations)
            } else if (holder is ViewAllViewHolder) {
                // The view-all label shows the full pending count, not the 5 rows displayed.
                // Tapping it opens ContactSearchFragment in a stack activity, with the team
                // argument rewrapped as a UserTeamVO.
                val viewAllButton = holder.viewAllButton
                viewAllButton.setText(
                    viewAllButton.getResources().getString(StringRes.view_all_count, viewModel.pendingUsers.size)
                )
                viewAllButton.setOnClickListener(View.OnClickListener { v: View? ->
                    val args = Bundle()

                    val vo = UserTeamVO()
                    vo.copyFrom(this@ClientGroupProfileFragment.userTeamArg)

                    args.putParcelable("UserTeamVO", Parcels.wrap(vo))

                    UiUtils.startStackActivityWithName(
                        getHostActivity(),
                        MXStackActivity::class.java,
                        ContactSearchFragment::class.java.getName(),
                        args,
                        ContactSearchFragment.TAG7
                    )
                })
            } else if (holder is ConversationViewHolder) {
                val conversation = conversations.get(position - 1)

                CoverImageHelper.setBinderCoverDefault(holder.coverView, conversation)
                val title = BoardMeetUtil.buildMeetTitle(conversation)
                holder.titleView.text = title

                // The pending icon shows when the meet channel status equals either of the two
                // listed codes. It is set on every bind, so recycled rows lose a stale icon.
                val pending =
                    BoardMeetUtil.getMeetChannelStatus(conversation) == 20 || BoardMeetUtil.getMeetChannelStatus(
                        conversation
                    ) == 10
                holder.pendingIcon.visibility = if (pending) View.VISIBLE else View.GONE

                holder.itemView.tag = conversation
                // Tapping a row opens the chat for the conversation's board id.
                holder.itemView.setOnClickListener {
                    MepClient.openChat(conversation.boardId, 0L, null)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                VIEW_TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_section_title, parent, false)
                    return TitleViewHolder(view)
                }

                VIEW_TYPE_VIEW_ALL -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_view_all, parent, false)
                    return ViewAllViewHolder(itemView)
                }

                VIEW_TYPE_EMPTY -> {
                    val itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.item_empty, parent, false)
                    return EmptyViewHolder(itemView)
                }
            }

            val itemView: View = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_conversation, parent, false)
            return ConversationViewHolder(itemView)
        }

        /**
         * Keeps at most the first 5 conversations and redraws the section.
         */
        fun setConversations(conversations: List<UserBinder>) {
            this.conversations.clear()

            if (conversations.size > 5) {
                this.conversations.addAll(conversations.subList(0, 5))
            } else {
                this.conversations.addAll(conversations)
            }

            notifyDataSetChanged()
        }

        inner class ConversationViewHolder(item: View) :
            RecyclerView.ViewHolder(item) {
            val coverView: MXCoverView = item.findViewById(IdRes.iv_chat_cover)
            val titleView: TextView = item.findViewById(IdRes.tv_chat_title)
            val pendingIcon: ImageView = item.findViewById(IdRes.pending_icon)
        }
    }

    /**
     * These view types are shared by the three list adapters; the ConcatAdapter keeps each
     * adapter's types apart.
     */
    companion object {
        private const val TAG = "LOG_TAG"

        private const val VIEW_TYPE_HEADER = 0

        private const val VIEW_TYPE_MEMBER = 1

        private const val VIEW_TYPE_EMPTY = 2

        private const val VIEW_TYPE_VIEW_ALL = 3
    }
}
