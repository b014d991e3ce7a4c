/*
 * Shows three sections (team members, flows, and groups) in one RecyclerView, fed by a
 * PribeTraViewModel that is shared across the host activity. onViewCreated sets up the toolbar and
 * observes the ViewModel's presenceState and audioCallState. It then builds the adapters and
 * finally calls registerListener. A COMPLETED presenceState result calls refreshAdapters, which
 * puts either the single-row EmptyAdapter or the three section adapters into a ConcatAdapter. Each
 * section adapter reads its list and total straight from the ViewModel. A section shows a header,
 * up to three rows and, when its list holds more than three entries, a "view more" row that opens
 * a stack activity. Row taps open a chat. Call buttons ask the ViewModel to start a call, and the
 * outcome is routed to either a built-in audio call or a vendor meeting screen.
 */
package pribetra

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.BoardSearchFragment
import app.actions.YourFlowsFragment
import app.core.UserItem
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.dashboard.DashboardFragment
import com.belrazo.mepsdk.dashboard.YourTeamFragment
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.util4.BoardMeetUtil
import app.util4.DateFormatter
import app.util4.DateTimeUtils
import app.util4.StatusMessages
import app.util4.WorkflowUtil
import app.util5.SessionDisplayUtil
import app.kit.ApplicationDelegate
import app.sync.SessionManager
import org.parceler.Parcels
import app.model.GroupMembership
import app.model.UserBinder
import resourceids.DimenIds
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes

class PribeTraFragment : BaseViewFragment() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView

    /**
     * Holds either emptyAdapter alone or the team, flows and groups adapters in that order, never
     * both; refreshAdapters is the only place that changes its contents.
     */
    private lateinit var adapter: ConcatAdapter
    private lateinit var emptyAdapter: EmptyAdapter
    /**
     * The section adapters keep no copy of their data; every count and bind reads the current
     * ViewModel lists, so they only reflect new data after refreshAdapters notifies the
     * ConcatAdapter.
     */
    private lateinit var teamAdapter: TeamAdapter
    private lateinit var flowsAdapter: FlowsAdapter
    private lateinit var groupsAdapter: GroupsAdapter

    private lateinit var viewModel: PribeTraViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_client_archived, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        // Scoped to requireActivity(), so the same ViewModel instance is shared with other
        // fragments of the activity and survives this fragment's view being recreated.
        viewModel = ViewModelProvider(requireActivity())[PribeTraViewModel::class.java]
        // Observing with viewLifecycleOwner detaches these observers when the view is destroyed,
        // so the lateinit views and adapters are not touched after that.
        viewModel.presenceState.observe(viewLifecycleOwner) { result ->
            handleRequestResult(this, result)
        }
        viewModel.audioCallState.observe(viewLifecycleOwner) { result ->
            handleCallResult(this, result)
        }
        recyclerView = view.findViewById(IdRes.client_archived_recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        emptyAdapter = EmptyAdapter()
        teamAdapter = TeamAdapter()
        flowsAdapter = FlowsAdapter()
        groupsAdapter = GroupsAdapter()
        // The ConcatAdapter starts empty; nothing is shown until the first COMPLETED presenceState
        // result calls refreshAdapters.
        adapter = ConcatAdapter()
        recyclerView.adapter = adapter
        // Called last. The observers can reach refreshAdapters, which reads the lateinit adapters,
        // and reading a lateinit property before assignment throws
        // UninitializedPropertyAccessException.
        viewModel.registerListener()
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(IdRes.toolbar)
        // The host must be an AppCompatActivity, or the cast throws ClassCastException.
        // supportActionBar is non-null here because setSupportActionBar has just run.
        if (activity != null) {
            (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { view1: View ->
            onNavigationClick(
                view1
            )
        }
    }

    /**
     * The up arrow finishes the whole host activity rather than popping a fragment back stack.
     */
    private fun onNavigationClick(v: View) {
        if (activity != null) {
            activity?.finish()
        }
    }

    /**
     * Removing all four adapters first makes the rebuild idempotent: ConcatAdapter.removeAdapter
     * returns false for an adapter that is not attached, and re-adding fixes the section order as
     * team, flows, groups.
     */
    private fun refreshAdapters() {
        adapter.removeAdapter(teamAdapter)
        adapter.removeAdapter(flowsAdapter)
        adapter.removeAdapter(groupsAdapter)
        adapter.removeAdapter(emptyAdapter)
        // The empty placeholder appears only when all three lists are empty; if any one has
        // entries, all three section adapters are attached, and the empty ones contribute zero
        // rows, header included.
        if (viewModel.teamList.isEmpty() && viewModel.flowList.isEmpty() && viewModel.groupList
                .isEmpty()
        ) {
            adapter.addAdapter(emptyAdapter)
        } else {
            adapter.addAdapter(teamAdapter)
            adapter.addAdapter(flowsAdapter)
            adapter.addAdapter(groupsAdapter)
        }
        // Needed because the section adapters never notify about their own changes; their item
        // counts are recomputed from the ViewModel only when the ConcatAdapter is told the whole
        // data set changed.
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds the arguments for a non-default meeting service and launches the matching screen.
     * Both the peer user and the binder snapshot are optional and are added only when non-null.
     */
    private fun navigateToVendorCall(
        serviceType: String, binderVO: UserBinder?, member: GroupMembership?
    ) {
        Log.d(DashboardFragment.TAG, "navigateToVendorCall: ")
        val args = Bundle()
        if (member != null) {
            args.putParcelable("call_peer_user", UserItem(member))
        }
        if (binderVO != null) {
            // The UserBinder is copied into a UserBinderVO and wrapped with Parceler so it can
            // travel in the Bundle as a Parcelable.
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(binderVO)
            val snapshot = Parcels.wrap(userBinderVO)
            args.putParcelable("UserBinderVO", snapshot)
        }
        // Only "SERVICE_ZOOM" leads anywhere. Any other service type is only logged, and no screen
        // opens.
        when (serviceType) {
            "SERVICE_ZOOM" -> {
                Navigator.navigateToZoomInstantMeet(requireContext(), args)
            }

            else -> {
                Log.w("PribeTraFragment", "navigateToVendorCall: {} unsupported!", serviceType)
            }
        }
    }

    /**
     * Placeholder adapter with exactly one row, attached by refreshAdapters only when the team,
     * flow and group lists are all empty.
     */
    inner class EmptyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.item_archived_empty, parent, false)
            return EmptyViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as EmptyViewHolder
            vh.bind()
        }

        override fun getItemCount(): Int {
            return 1
        }

        internal inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(
            itemView
        ) {
            private val title: TextView
            private val subtitle: TextView

            init {
                title = itemView.findViewById(IdRes.archived_empty_title)
                subtitle = itemView.findViewById(IdRes.archived_empty_subtitle)
            }

            fun bind() {
                itemView.visibility = View.VISIBLE
                // The title's layout params are cast to ConstraintLayout.LayoutParams, so the item
                // layout's title must sit in a ConstraintLayout. Its top margin is set to 105dp,
                // converted to pixels for the current density.
                var params = title.layoutParams
                params = params as ConstraintLayout.LayoutParams
                params.topMargin = UiUtils.dipToPixels(requireContext(), 105f)
                title.layoutParams = params
                title.setText(StringRes.no_archived_items)
                subtitle.setText(StringRes.no_archived_items_hint)
            }
        }
    }

    /**
     * Team section: row 0 is the header, rows 1 to 3 are team members, and row 4 is "view more"
     * when teamList has more than three entries.
     */
    inner class TeamAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            val view: View
            when (viewType) {
                TYPE_HEADER -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_header, parent, false)
                    return HeaderViewHolder(view)
                }
                TYPE_VIEW_MORE -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_view_more, parent, false)
                    return ViewMoreViewHolder(view)
                }
                else -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_team_member, parent, false)
                    return TeamMemberViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                // The header text depends on the org config's direct conversation title: exactly
                // "your_rm" gives the Your_RM string, and any other value gives Your_Team.
                val rmRole = SessionManager.getInstance()
                    .getMessageCache().getOrgConfig().getDirectConversationTitle()
                if ("your_rm" == rmRole) {
                    holder.setTitle(getString(StringRes.Your_RM))
                } else {
                    holder.setTitle(getString(StringRes.Your_Team))
                }
            } else if (holder is ViewMoreViewHolder) {
                // The badge on the "view more" row shows viewModel.teamTotal, not a count derived
                // from teamList.
                holder.bind(getString(StringRes.View_More), viewModel.teamTotal)
                holder.itemView.setOnClickListener { view: View ->
                    onViewMoreClick(
                        view
                    )
                }
            } else {
                val vh = holder as TeamMemberViewHolder
                // Position 0 is the header, so adapter position p maps to teamList[p - 1]; for
                // example, position 1 binds the first member.
                val binder = viewModel.teamList[position - 1]
                vh.bind(binder)
            }
        }

        /**
         * Header plus at most three rows, plus "view more" when there are more: size 0 gives 0
         * rows (no header), size 2 gives 3, size 3 gives 4, and size 7 gives 5.
         */
        override fun getItemCount(): Int {
            var itemCount = viewModel.teamList.size
            itemCount = if (itemCount <= 0) {
                0
            } else if (itemCount > 3) {
                5
            } else {
                itemCount + 1
            }
            return itemCount
        }

        /**
         * Must stay consistent with getItemCount. Position 4 exists only when the list has more
         * than three entries, so it becomes the "view more" row in exactly that case.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return TYPE_HEADER
            }
            if (viewModel.teamList.size > 3) {
                if (position == 4) {
                    return TYPE_VIEW_MORE
                }
            }
            return TYPE_ITEM
        }

        /**
         * Opens the team screen in a stack activity by fragment class name, passing the
         * "arg_ket_is_archived_model" flag as true.
         */
        private fun onViewMoreClick(v: View) {
            val args = Bundle()
            args.putBoolean("arg_ket_is_archived_model", true)
            UiUtils.startStackActivityWithName(
                activity,
                MXStackActivity::class.java,
                YourTeamFragment::class.java.name,
                args,
                "YourTeamFragment"
            )
        }

        internal inner class TeamMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(
            itemView
        ) {
            private val cover: MXCoverView
            private val chatIcon: ImageView
            private val titleView: TextView
            private val infoView: TextView
            private val unreadBadge: ExUnreadBadgeTextView
            private val callButton: ImageButton
            private val callContainer: View
            private val infoContainer: View

            init {
                cover = itemView.findViewById(IdRes.iv_chat_cover)
                chatIcon = itemView.findViewById(IdRes.iv_chat)
                titleView = itemView.findViewById(IdRes.tv_title)
                infoView = itemView.findViewById(IdRes.tv_info)
                unreadBadge = itemView.findViewById(IdRes.tv_unread_count)
                callButton = itemView.findViewById(IdRes.btn_item_team_member_call)
                callContainer = itemView.findViewById(IdRes.layout_item_team_member_call)
                infoContainer = itemView.findViewById(IdRes.layout_item_team_member_info)
            }

            /**
             * Every visibility, alpha, margin and listener is set on each bind because
             * RecyclerView reuses holders, and values left over from a previous member would
             * otherwise show.
             */
            fun bind(userBinder: UserBinder) {
                val member = userBinder.item
                titleView.text = BoardMeetUtil.buildMeetTitle(userBinder)

                var availability = false
                // A blocked binder is dimmed to half opacity, its badge and chat icon are hidden,
                // and it shows an "unavailable" label. Otherwise the member's fallback name is
                // shown, and member must be non-null or the !! throws.
                if (BoardMeetUtil.isMeetBlocked(userBinder)) {
                    infoView.text = ApplicationDelegate.getStringResource(StringRes.member_unavailable)
                    itemView.alpha = 0.5f
                    unreadBadge.visibility = View.GONE
                    chatIcon.visibility = View.GONE
                } else {
                    infoView.text = SessionDisplayUtil.resolveFallbackName(member!!)
                    itemView.alpha = 1f
                    unreadBadge.visibility = View.VISIBLE
                    chatIcon.visibility = View.VISIBLE
                    unreadBadge.setUnreadCount(userBinder.feedUnreadCount)
                    availability = true
                }

                // The member is passed to the cover, enabling its presence display, only when the
                // presence feature is on, the member is not blocked, and ShowOooOnly is off. In
                // every other case the cover gets null.
                val showPresence = (FeatureConfig.isUserPresenceEnabled()
                        && availability)
                val hideOooAvatar = FeatureConfig.isShowOooOnly()
                CoverImageHelper.setBinderCoverWithMember(
                    cover, userBinder,
                    if (showPresence && !hideOooAvatar) member else null
                )

                // The horizontal margins come from a dimension resource and are applied to the
                // row's RecyclerView.LayoutParams on every bind.
                val params =
                    itemView.layoutParams as RecyclerView.LayoutParams
                params.marginStart = resources.getDimension(DimenIds.list_item_margin_horizontal).toInt()
                params.marginEnd = resources.getDimension(DimenIds.list_item_margin_horizontal).toInt()
                itemView.layoutParams = params
                itemView.setOnClickListener { view: View ->
                    onChatClick(
                        view, userBinder
                    )
                }

                // The call control is offered only when both the organisation config and the
                // current user have calls enabled.
                val showCall =
                    SessionManager.getInstance().getMessageCache().getOrgConfig().isCallEnabled() && SessionManager.getInstance()
                        .getCurrentUser().isCallEnabled()
                // Reuses availability for the call button. An inactive binder allows calls only if
                // it is a conversation and not blocked, and any active binder allows them.
                availability =
                    if (userBinder.isInactive) userBinder.isConversation && !BoardMeetUtil.isMeetBlocked(
                        userBinder
                    ) else true

                callContainer.visibility = (if (showCall) View.VISIBLE else View.GONE)

                // When the call button is shown, the info container gets a 40dp end margin so its
                // text does not run under the button; otherwise the margin is 0.
                val infoContainerParam = infoContainer.layoutParams
                if (infoContainerParam is ConstraintLayout.LayoutParams) {
                    infoContainerParam.marginEnd = UiUtils.dipToPixels(
                        requireContext(),
                        (if (showCall) 40 else 0).toFloat()
                    )
                    infoContainer.layoutParams = infoContainerParam
                }

                if (showCall) {
                    callButton.isEnabled = availability
                }
                callButton.setOnClickListener { view: View ->
                    onCallClick(
                        view, userBinder
                    )
                }
            }

            /**
             * Only asks the ViewModel to start the call. The progress dialog and navigation follow
             * from audioCallState, handled in handleCallResult.
             */
            private fun onCallClick(v: View, binder: UserBinder) {
                viewModel.startAudioCall4(binder)
            }

            private fun onChatClick(v: View, binder: UserBinder) {
                OpenChat(requireContext(), null).execute(binder)
            }
        }
    }

    /**
     * Flow section with the same header, three rows and "view more" layout as the team section,
     * driven by flowList and flowTotal.
     */
    inner class FlowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            val view: View
            when (viewType) {
                TYPE_HEADER -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_header, parent, false)
                    return HeaderViewHolder(view)
                }
                TYPE_VIEW_MORE -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_view_more, parent, false)
                    return ViewMoreViewHolder(view)
                }
                else -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_flow, parent, false)
                    return FlowViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.setTitle(getString(StringRes.Your_Flows))
            } else if (holder is ViewMoreViewHolder) {
                holder.bind(getString(StringRes.View_More), viewModel.flowTotal)
                holder.itemView.setOnClickListener { view: View ->
                    onViewMoreClick(
                        view
                    )
                }
            } else {
                val vh = holder as FlowViewHolder
                // Same position mapping as the team section: position p binds flowList[p - 1].
                val userBinder = viewModel.flowList[position - 1]
                vh.bind(userBinder)
            }
        }

        override fun getItemCount(): Int {
            var itemCount = viewModel.flowList.size
            itemCount = if (itemCount <= 0) {
                0
            } else if (itemCount > 3) {
                5
            } else {
                itemCount + 1
            }
            return itemCount
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return TYPE_HEADER
            }
            if (viewModel.flowList.size > 3) {
                if (position == 4) {
                    return TYPE_VIEW_MORE
                }
            }
            return TYPE_ITEM
        }

        /**
         * Unlike the team and group sections, this launches the stack activity with the fragment
         * class itself rather than its name and a tag.
         */
        private fun onViewMoreClick(v: View) {
            val args = Bundle()
            args.putBoolean("arg_ket_is_archived_model", true)
            UiUtils.startStackActivityWithFragmentClass(
                activity,
                MXStackActivity::class.java,
                YourFlowsFragment::class.java,
                args
            )
        }

        internal inner class FlowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cover: MXCoverView = itemView.findViewById(IdRes.iv_flow_cover)
            private val titleView: TextView = itemView.findViewById(IdRes.tv_flow_title)
            private val tag: FlowTagTextView = itemView.findViewById(IdRes.tv_flow_tag)
            private val subtitle: TextView = itemView.findViewById(IdRes.tv_flow_subtitle)
            private val unreadBadge: ExUnreadBadgeTextView = itemView.findViewById(IdRes.tv_flow_unread_badge)

            /**
             * The tag shows at most one state, checked in priority order: past due and not today,
             * then due today, then "your turn"; otherwise it is hidden.
             */
            fun bind(userBinder: UserBinder) {
                CoverImageHelper.setBinderCoverBadged(cover, userBinder)
                titleView.text = BoardMeetUtil.buildMeetTitle(userBinder)
                unreadBadge.setUnreadCount(userBinder.feedUnreadCount)

                val workflow = userBinder.workflow
                if (workflow == null) {
                    tag.visibility = (View.GONE)
                } else {
                    // A due date of 0 or below counts as no due date, which also rules out the
                    // "today" check.
                    val dueDate = WorkflowUtil.getFlowDueDate(workflow)
                    val isDueDateValid = (0L < dueDate)
                    val isDueDateToday = isDueDateValid && DateTimeUtils
                        .isToday(
                            dueDate
                        )
                    // Past due means the due time is at or before now but not on today's date. For
                    // example, a flow due yesterday takes the secondary state, while one due
                    // earlier today falls through to the normal state.
                    if (isDueDateValid && 0L < dueDate && dueDate <= System.currentTimeMillis() && !isDueDateToday) {
                        tag.visibility = (View.VISIBLE)
                        tag.setSecondaryState()
                    } else {
                        // Due today, whether the time has passed or not, shows the normal state.
                        if (isDueDateToday) {
                            tag.visibility = (View.VISIBLE)
                            tag.setNormalState()
                        } else {
                            // Reached for flows with no due date or one after today; these show
                            // the highlight state only when WorkflowUtil reports a step that is
                            // the user's turn.
                            val hasStepYourTurn = WorkflowUtil.hasStepYourTurn(workflow)
                            if (hasStepYourTurn) {
                                tag.visibility = (View.VISIBLE)
                                tag.setHighlightState()
                            } else {
                                tag.visibility = (View.GONE)
                            }
                        }
                    }
                }

                // The subtitle text comes from StatusMessages.getFeedbackMessage for the binder.
                subtitle.text = StatusMessages.getFeedbackMessage(userBinder)
                itemView.setOnClickListener { view: View ->
                    onChatClick(
                        view, userBinder
                    )
                }
            }

            private fun onChatClick(v: View, binder: UserBinder) {
                OpenChat(context, null).execute(binder)
            }
        }
    }

    /**
     * Group section with the same header, three rows and "view more" layout, driven by groupList
     * and groupTotal.
     */
    inner class GroupsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder {
            val view: View
            when (viewType) {
                TYPE_HEADER -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_header, parent, false)
                    return HeaderViewHolder(view)
                }
                TYPE_VIEW_MORE -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_view_more, parent, false)
                    return ViewMoreViewHolder(view)
                }
                else -> {
                    view = LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.item_archived_group, parent, false)
                    return GroupViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.setTitle(getString(StringRes.Groups_and_Topics))
            } else if (holder is ViewMoreViewHolder) {
                holder.bind(getString(StringRes.View_More), viewModel.groupTotal)
                holder.itemView.setOnClickListener { view: View ->
                    onViewMoreClick(
                        view
                    )
                }
            } else {
                val vh = holder as GroupViewHolder
                // Same position mapping as the other sections: position p binds groupList[p - 1].
                val binder = viewModel.groupList[position - 1]
                vh.bind(binder)
            }
        }

        override fun getItemCount(): Int {
            var itemCount = viewModel.groupList.size
            itemCount = if (itemCount <= 0) {
                0
            } else if (itemCount > 3) {
                5
            } else {
                itemCount + 1
            }
            return itemCount
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return TYPE_HEADER
            }
            if (viewModel.groupList.size > 3) {
                if (position == 4) {
                    return TYPE_VIEW_MORE
                }
            }
            return TYPE_ITEM
        }

        /**
         * Opens BoardSearchFragment in a stack activity by class name and its own TAG, with the
         * "arg_ket_is_archived_model" flag set.
         */
        private fun onViewMoreClick(v: View) {
            val args = Bundle()
            args.putBoolean("arg_ket_is_archived_model", true)
            UiUtils.startStackActivityWithName(
                activity,
                MXStackActivity::class.java,
                BoardSearchFragment::class.java.name,
                args,
                BoardSearchFragment.TAG
            )
        }

        internal inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView
            private val info: TextView
            private val unreadBadge: ExUnreadBadgeTextView
            val cover: MXCoverView
            val membersCount: TextView

            init {
                title = itemView.findViewById(IdRes.tv_title)
                info = itemView.findViewById(IdRes.tv_info)
                unreadBadge = itemView.findViewById(IdRes.tv_unread_count)
                cover = itemView.findViewById(IdRes.conversation_settings_cover)
                membersCount = itemView.findViewById(IdRes.tv_members_count)
            }

            /**
             * The info line is the last-activity time from getLastActivityTime, formatted by
             * DateFormatter with false as the flag and inserted into the last_activity_format
             * string.
             */
            fun bind(userBinder: UserBinder) {
                title.text = BoardMeetUtil.buildMeetTitle(userBinder)
                val timestamp = getLastActivityTime(userBinder)
                info.text = ApplicationDelegate.getFormattedString(
                    StringRes.last_activity_format,
                    DateFormatter.formatDateTimeWith(
                        timestamp,
                        false
                    )
                )
                unreadBadge.setUnreadCount(userBinder.feedUnreadCount)
                bindMemberCount(this, userBinder)
                itemView.setOnClickListener { view: View ->
                    onChatClick(
                        view, userBinder
                    )
                }
            }

            private fun onChatClick(v: View, binder: UserBinder) {
                OpenChat(requireContext(), null).execute(binder)
            }

        }

        /**
         * For meets, the time is the start time once started and the creation time before that.
         * For other binders it is the last feed timestamp, falling back to the board's updated
         * time when that is 0 or negative.
         */
        private fun getLastActivityTime(binder: UserBinder): Long {
            return if (binder.isMeet) {
                if (binder.isMeetStarted) {
                    binder.meetStartTime
                } else {
                    binder.createdTime
                }
            } else {
                var startTime = binder.lastFeedTimestamp
                if (startTime <= 0) {
                    startTime = binder.board.updatedTime
                }
                startTime
            }
        }

        /**
         * Above three members, the label shows how many exceed three. For example, 7 members
         * formats more_members_count with 4, and 3 or fewer hides the label.
         */
        private fun bindMemberCount(holder: GroupsAdapter.GroupViewHolder, binder: UserBinder) {
            val totalMembers = binder.totalMembers
            if (totalMembers > 3) {
                holder.membersCount.text = ApplicationDelegate.getFormattedString(
                    StringRes.more_members_count,
                    totalMembers - 3
                )
                holder.membersCount.visibility = View.VISIBLE
            } else {
                holder.membersCount.visibility = View.GONE
            }

            // The cover is made visible on every bind. Binders without a cover go through
            // setBinderCoverStyled with false, and those with one use setBinderCoverDefault.
            holder.cover.visibility = View.VISIBLE

            if (!binder.hasCover()) {
                CoverImageHelper.setBinderCoverStyled(
                    holder.cover, binder, false
                )
            } else {
                CoverImageHelper.setBinderCoverDefault(holder.cover, binder)
            }
        }
    }

    /**
     * Header row shared by all three section adapters; each adapter sets its own title in
     * onBindViewHolder.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        private val title: AppCompatTextView

        init {
            title = itemView.findViewById(IdRes.archived_workspace_title)
        }

        fun setTitle(title: String) {
            this.title.text = title
        }
    }

    /**
     * "View more" row shared by all three section adapters; bind sets the label and passes the
     * section total to the unread badge.
     */
    inner class ViewMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        private val label: AppCompatTextView
        private val unreadBadge: ExUnreadBadgeTextView

        init {
            label = itemView.findViewById(IdRes.tv_view_more_label)
            unreadBadge = itemView.findViewById(IdRes.tv_view_more_unread_badge)
        }

        fun bind(label: String, unread: Int) {
            this.label.text = label
            unreadBadge.setUnreadCount(unread)
        }
    }

    /**
     * The same view-type numbers are reused by all three section adapters. ConcatAdapter's default
     * config isolates view types per adapter, so they do not collide in the shared pool.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_VIEW_MORE = 2

        /**
         * Static handler that receives the fragment as host. REQUESTING shows progress, COMPLETED
         * hides it and rebuilds the sections, and FAILED hides it and shows a failure alert.
         */
        private fun handleRequestResult(host: PribeTraFragment, result: LoadResult<*>) {
            when (result.state) {
                LoadResult.LoadState.REQUESTING -> {
                    host.showProgress()
                }

                // refreshAdapters runs only on success, so a failed load leaves whatever sections
                // were already shown.
                LoadResult.LoadState.COMPLETED -> {
                    host.hideProgress()
                    host.refreshAdapters()
                }

                LoadResult.LoadState.FAILED -> {
                    host.hideProgress()
                    AndroidUtils.showOperationFailedAlert(host.requireContext(), null)
                }

                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle " + result.state)
                }
            }
        }

        /**
         * Handles the result of viewModel.startAudioCall4. COMPLETED requires result.data to be a
         * UserBinder, since both branches cast it and any other type throws ClassCastException.
         */
        private fun handleCallResult(host: PribeTraFragment, result: LoadResult<*>) {
            when (result.state) {
                LoadResult.LoadState.REQUESTING -> {
                    // Progress here goes through ProgressDialogManager with the starting_call
                    // message, while COMPLETED and FAILED close it through the fragment's
                    // hideProgress.
                    ProgressDialogManager.showMessage(
                        host.activity,
                        host.getString(StringRes.starting_call)
                    )
                }

                LoadResult.LoadState.COMPLETED -> {
                    host.hideProgress()
                    val meetServiceType = SessionManager.getInstance()
                        .getMessageCache().getOrgConfig().getSessionServiceType()
                    Log.d("PribeTraFragment", "doStartAudioCall: meetServiceType={}", meetServiceType)
                    // The org's session service type picks the route: exactly "SERVICE_DEFAULT"
                    // opens the built-in audio call with the binder's member as peer, and any
                    // other value goes to navigateToVendorCall.
                    if ("SERVICE_DEFAULT" == meetServiceType) {
                        val args = Bundle()
                        args.putParcelable(
                            "call_peer_user",
                            UserItem((result.data as UserBinder).item)
                        )
                        Navigator.navigateToAudioCall(host.context, null, args)
                    } else {
                        host.navigateToVendorCall(
                            meetServiceType, result.data as UserBinder,
                            (result.data as UserBinder).item
                        )
                    }
                }

                // A failed call start shows a generic alert dialog through UiUtils after hiding
                // the progress.
                LoadResult.LoadState.FAILED -> {
                    host.hideProgress()
                    UiUtils.showAlertDialog(host.context)
                }

                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle " + result.state)
                }
            }
        }
    }
}
