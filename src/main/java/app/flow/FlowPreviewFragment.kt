/*
 * Shows a read-only preview of a flow conversation and creates it when the user confirms. The
 * layout depends on MepClientInternal.canInviteUsers(). When it is true, a single
 * PreviewTabFragment sits under a project header. Otherwise the preview and a FlowCoverFragment
 * are paged in a ViewPager2 with an activity TabLayout. The activity-scoped CreateFlowViewModel is
 * shared with PreviewTabFragment and supplies the binder, members and topic; its LiveData drives
 * opening the chat, the progress menu and the error dialogs. Both the menu button and the menu
 * item funnel into performCreate, which checks the lock and the user cap before calling
 * createFlowConversation.
 */
package app.flow

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.ui.base.BaseViewFragment
import app.conversation.ConversationFragment
import app.model.Board
import app.model.UserBinder
import app.model.UserProfile
import app.model.UserBoard
import app.model.WorkflowStep
import com.talmelor.pestdaily.R
import app.res.MepClient
import app.res.MepClientInternal
import app.util4.AppViewModelFactory
import app.util4.UserCapUtil
import app.util5.MembersCountViewModel
import app.meet3.ResultListener
import app.workspace.ProjectHeaderViewHelper
import app.kit.ApplicationDelegate
import app.meetings.model.BusEvent

class FlowPreviewFragment : BaseViewFragment() {

    /**
     * Only set on the invite path, so on the guest path every header call below is skipped through
     * the safe calls; released in onDestroyView.
     */
    private var headerPresenter: ProjectHeaderViewHelper? = null
    /**
     * Kept so handleCommitState can swap the item's action view; stays null until the options menu
     * is built.
     */
    private var createMenuItem: MenuItem? = null

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var membersCountViewModel: MembersCountViewModel
    /**
     * Assigned on both branches of onViewCreated; performCreate and onEventReceived read it, so
     * they must not run before the view is created.
     */
    private lateinit var previewTab: PreviewTabFragment

    override fun onDestroyView() {
        headerPresenter?.release()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // Group 2 and id 1001 are the values onOptionsItemSelected matches; the MenuButton's own
        // click listener calls performCreate while the button is the action view.
        createMenuItem = menu.add(2, 1001, 0, R.string.Create)?.apply {
            val button = MenuButton(requireContext())
            button.setText(getString(R.string.Create))
            button.setOnClickListener { onCreateClick(it) }
            actionView = button
        }
        createMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Starts with the button enabled; updateCreateMenu only touches the action view, not the
        // item itself.
        updateCreateMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items outside group 2 go straight to the base class; 1001 also falls through to super
        // after creating, so the base class decides the return value.
        if (item.groupId != 2) return super.onOptionsItemSelected(item)

        when (item.itemId) {
            1001 -> {
                performCreate()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // This check must agree with the one in onViewCreated and PreviewTabFragment, since each
        // branch looks up view ids used only on its own path.
        contentView = if (MepClientInternal.canInviteUsers()) {
            inflater.inflate(R.layout.fragment_create_flow_preview, container, false)
        } else {
            inflater.inflate(R.layout.fragment_create_flow_preview_for_guest, container, false)
        }
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        var canInviteUsers = MepClientInternal.canInviteUsers()
        if (canInviteUsers) {
            headerPresenter = ProjectHeaderViewHelper(requireActivity(), view.findViewById(R.id.project_header_layout))
            // Looking up by tag reuses a fragment the child FragmentManager restored after
            // recreation instead of adding a second copy.
            var fragment = childFragmentManager.findFragmentByTag("preview_tab")
            if (fragment == null) {
                previewTab = PreviewTabFragment()
                // The same Bundle instance is assigned, so the in_preview_mode flag is also
                // written into this fragment's arguments; with null arguments (no template)
                // nothing is written.
                previewTab.arguments = arguments
                previewTab.arguments?.putBoolean("in_preview_mode", true)
                childFragmentManager.beginTransaction().add(R.id.fcvTabContent, previewTab, "preview_tab").commit()
            } else {
                previewTab = fragment as PreviewTabFragment
            }
        } else {
            val viewPager = view.findViewById<ViewPager2>(R.id.vpContent)
            // List order fixes the tab positions: 0 is the preview and 1 the cover, matching
            // configureTab.
            val fList = ArrayList<Fragment>()

            // The guest path reuses a preview tab restored by the pager after recreation, else
            // creates a new one, so previewTab refers to the instance the pager shows.
            val restoredTab = childFragmentManager.fragments.firstOrNull { it is PreviewTabFragment } as? PreviewTabFragment
            if (restoredTab != null) {
                previewTab = restoredTab
            } else {
                previewTab = PreviewTabFragment()
                previewTab.arguments = arguments
            }
            fList.add(previewTab)
            fList.add(FlowCoverFragment())

            val adapter = PreviewPagerAdapter(fList, this)
            viewPager.adapter = adapter

            // The TabLayout belongs to the activity; when it is not yet inflated, the vsTab stub
            // is inflated, and later lookups then find tlTab directly.
            var tabLayout = requireActivity().findViewById<TabLayout>(R.id.tlTab)
            if (tabLayout == null) {
                val stub = requireActivity().findViewById<ViewStub>(R.id.vsTab)
                tabLayout = stub.inflate() as? TabLayout
            }
            tabLayout?.let { tab ->
                tab.visibility = View.VISIBLE
                tab.setSelectedTabIndicatorColor(
                    com.google.android.material.color.MaterialColors.getColor(
                        tab,
                        R.attr.themeColor
                    )
                )
                // Tabs are labelled by pager position through configureTab.
                val strategy = TabLayoutMediator.TabConfigurationStrategy { t, p ->
                    configureTab(t, p)
                }
                val tabLayoutMediator = TabLayoutMediator(tab, viewPager, strategy)
                tabLayoutMediator.attach()
            }
        }

        // Scoped to the activity so PreviewTabFragment gets the same instance; observers are bound
        // to the view lifecycle and stop with the view.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        viewModel.binderLiveData.observe(viewLifecycleOwner) { this.handleBinderReady(it) }
        viewModel.errorLiveData.observe(viewLifecycleOwner) { this.onEventReceived(it) }
        viewModel.stateLiveData.observe(viewLifecycleOwner) { this.handleCommitState(it) }

        membersCountViewModel = ViewModelProvider(
            requireActivity(),
            AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().application))
            .get(MembersCountViewModel::class.java)
        // Seeds the count with the values of viewModel.members plus the users of the selected
        // items; items with a null user are dropped, and duplicates across the two sources are not
        // removed here.
        val list = ArrayList<UserProfile>()
        for (entry in viewModel.members) {
            list.add(entry.value)
        }
        val items = viewModel.selectedItems
        if (items != null) {
            list.addAll(items.mapNotNull { it.user })
        }
        membersCountViewModel.setInitialMemberList2(list, null)

        // Only on the invite path. With a conversation name, banner and cover come from
        // binderObject when it has them and from the template binder otherwise; without a name,
        // both come from the template.
        if (headerPresenter != null) {
            headerPresenter?.showCoverView(true)
            if (viewModel.isConversationNameSet == true) {
                val binderObject = viewModel.binderObject
                if (binderObject?.hasBanner() == true) {
                    headerPresenter?.showBanner(binderObject)
                } else {
                    viewModel.binder?.let { u: UserBinder ->
                        headerPresenter?.showTemplateBanner(u)
                    }
                }
                if (binderObject?.hasCover() == true) {
                    headerPresenter?.loadCover(binderObject)
                } else {
                    viewModel.binder?.let { u: UserBinder ->
                        headerPresenter?.loadCoverFromTemplate(u)
                    }
                }
            } else {
                viewModel.binder?.let { u: UserBinder ->
                    headerPresenter?.showTemplateBanner(u)
                    headerPresenter?.loadCoverFromTemplate(u)
                }
            }
            headerPresenter?.showTitle(viewModel.conversationTopic)
            headerPresenter?.showSubtitle(viewModel.flowTitle)
        }

        // Keeps only the map values that are UserProfile instances, in the map's iteration order.
        membersCountViewModel.fetchAllUsers2(object : ResultListener<Map<String, @JvmSuppressWildcards Any>?> {
            override fun onSuccess(map: Map<String, Any>?) {
                var members: List<UserProfile>? = null
                if (map != null) {
                    members = map.filterValues { value -> value is UserProfile }.entries.map { value -> value.value as UserProfile }
                }
                Log.d(
                    "FlowPreviewFragment", "fetchAllUsers: members=${members}"
                )
                // filterNot keeps the binder members whose userId is absent from the fetched list,
                // and those are then subtracted. Example: fetched [A, B], binder [B, C] gives [C],
                // and [A, B] minus [C] yields [A, B]. subtract returns a set, so repeated entries
                // collapse.
                if (viewModel.isConversationNameSet == true) {
                    members = viewModel.binderObject!!
                        .members
                        .filterNot { userProfile ->
                            members?.map { value -> value.userId }?.contains(userProfile.userId) == true }
                        .let { list -> members?.subtract(list) }
                        ?.toList()
                }
                // A null map, or a null result, shows an empty member list.
                headerPresenter?.reloadMembers(members ?: emptyList())
            }

            // Failures are only logged; the header keeps whatever members it already had.
            override fun onError2(errorCode: Int, errorMessage: String?) {
                Log.e(
                    "FlowPreviewFragment", "fetchAllUsers: errorCode=${errorCode}, message=${errorMessage}"
                )
            }
        })
    }

    //
    // Private Methods
    //
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Positions other than 0 and 1 get no label.
        when (position) {
            0 -> tab.setText(getString(R.string.preview))
            1 -> tab.setText(getString(R.string.about_page_title_about))
        }
    }

    private fun onCreateClick(view: View) {
        performCreate()
    }

    /**
     * A non-null binder means creation finished: the chat opens by its board id before the
     * activity closes.
     */
    private fun handleBinderReady(binder: UserBoard?) {
        if (binder != null) {
            MepClient.openChat(binder.boardId, 0, null)
            finishAfterCreate()
        }
    }

    private fun handleCommitState(state: CreateFlowState?) {
        when (state) {
            // The sticky post keeps event 237 available to subscribers that register after this
            // activity finishes.
            CreateFlowState.SWITCHING_TEMPLATE -> {
                org.greenrobot.eventbus.EventBus.getDefault()
                    .postSticky(BusEvent(this, 237))
                finishAfterCreate()
            }
            // While committing, the create button is replaced by a progress view
            CreateFlowState.COMMITTING -> createMenuItem?.setActionView(R.layout.menu_progress_action)
            // Clearing the action view leaves a plain Create item, whose taps then reach
            // onOptionsItemSelected with id 1001.
            CreateFlowState.FAILED -> createMenuItem?.actionView = null
            else -> {
            }
        }
    }

    /**
     * Posts event 235 without stickiness before closing the hosting activity.
     */
    private fun finishAfterCreate() {
        Log.d("FlowPreviewFragment", "onWorkspaceCreateSuccess: ")
        org.greenrobot.eventbus.EventBus.getDefault().post(BusEvent(this, 235))
        requireActivity().finish()
    }

    private fun performCreate() {
        // A locked binder ends the preview instead of creating anything.
        if (viewModel.isBinderLocked == true) {
            previewTab.finishPreview()
            return
        }

        val attendeesNum = membersCountViewModel.totalUserCount
        Log.d("FlowPreviewFragment", "performCreate: attendeesNum=${attendeesNum}")
        // A true result stops creation; the attendee total comes from membersCountViewModel, not
        // from viewModel.members.
        if (UserCapUtil.checkBoardUsersLimit(requireContext(), attendeesNum, R.string.v3_cannot_add_more_users)) {
            Log.w("FlowPreviewFragment", "performCreate: exceed max limit: ${attendeesNum}")
            return
        }
        viewModel.createFlowConversation()
    }

    private fun onEventReceived(error: APIError?) {
        if (error == null) return
        // 403 and 404 end the preview, and 120 shows the limit dialog. Of the rest, 3000 gets a
        // workflow message and every other code gets the generic one, both with a retry button.
        if (error.code == 403 || error.code == 404) {
            previewTab.finishPreview()
            return
        } else if (error.code == 120) {
            UserCapUtil.showLimitDialog(requireContext())
            return
        }

        val builder =
            com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
        if (error.code == 3000) {
            builder.setTitle(R.string.header_workflow).setMessage(R.string.flow_complete_error)
        } else {
            builder.setTitle(R.string.Unable_to_Create_Conversation).setMessage(
                R.string.limited_conversation_reason
            )
        }
        builder.setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Try_Again) { _, _ -> onRetryClicked() }
            .show()
    }

    /**
     * Retry reruns the full performCreate, so the lock and user-cap checks apply again.
     */
    private fun onRetryClicked() {
        performCreate()
    }

    /**
     * Has no effect while the item has no action view, such as after a FAILED state.
     */
    private fun updateCreateMenu(enabled: Boolean) {
        Log.d("FlowPreviewFragment", "updateCreateMenu: enabled=${enabled}")
        createMenuItem?.actionView?.isEnabled = enabled
    }

    companion object {

        /**
         * A null template leaves the fragment without arguments, so the preview tab also receives
         * none. Otherwise the template is copied into a UserBinderVO and wrapped with Parceler
         * under "UserBinderVO".
         */
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = FlowPreviewFragment()
            if (template != null) {
                val args = Bundle()
                val vo = UserBinderVO()
                vo.copyFrom(template)
                args.putParcelable("UserBinderVO", org.parceler.Parcels.wrap(vo))
                fragment.setArguments(args)
            }
            return fragment
        }
    }

    /**
     * A ConversationFragment locked into read-only preview: it reports preview mode, makes steps
     * uneditable and ignores step clearing.
     */
    class PreviewTabFragment : ConversationFragment() {

        private val previewMode = true
        private lateinit var viewModel: CreateFlowViewModel

        override fun isPreviewMode(): Boolean {
            return previewMode
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
            // Only the guest layout needs this: a header is inflated into the vsScrollView stub.
            // When a name is set, the cover comes from a Board carrying only workflowId as its
            // board id; otherwise it is the binder's default cover.
            if (!MepClientInternal.canInviteUsers()) {
                val stub = view.findViewById<ViewStub>(R.id.vsScrollView)
                stub.setLayoutResource(R.layout.include_flow_preview_guest_header)
                val root = stub.inflate()
                val ivCover = root.findViewById<MXCoverView>(R.id.mcvCoverImage)
                if (viewModel.isConversationNameSet == true) {
                    CoverImageHelper.setChatCoverAuto(ivCover, Board().apply { setBoardId(
                        viewModel.workflowId
                    ) })
                } else {
                    viewModel.binder?.let {
                        CoverImageHelper.setBinderCoverDefault(ivCover, it)
                    }
                }
                val tvTitle = root.findViewById<TextView>(R.id.tvChatTitle)
                tvTitle.text = viewModel.conversationTopic
            }
        }

        override fun onStepCleared() {
        }

        override fun isStepEditable(): Boolean {
            return false
        }

        /**
         * Maps each assignee id to its profile in viewModel.members, stopping at the first match.
         * Assignees with an empty id or no match are skipped, so the result can be shorter.
         * Example: assignees [u1, "", u9] with members {u1, u2} give [u1's profile].
         */
        override fun getStepMembers(step: WorkflowStep): List<UserProfile?> {
            val members = ArrayList<UserProfile?>()

            for (assignee in step.assignees) {
                val id = assignee.id
                for (entry in viewModel.members) {
                    val userId = entry.key
                    val userObject = entry.value
                    if (!TextUtils.isEmpty(id) && id.equals(userId)) {
                        members.add(userObject)
                        break
                    }
                }
            }
            return members
        }

        /**
         * With null args nothing is stored. A LinkedHashMap keeps viewModel.members' order when
         * the roles are wrapped for the step screen, and 101 marks the step as opened from this
         * preview.
         */
        override fun putStepArgs(step: WorkflowStep, args: Bundle?) {
            args?.putInt("workflow_preview_type", 101)
            val members: MutableMap<String?, UserObjectVO> = LinkedHashMap()
            for (entry in viewModel.members) {
                val userId: String = entry.key
                val userObject: UserProfile = entry.value
                val vo = UserObjectVO()
                vo.copyFrom(userObject)
                members[userId] = vo
            }
            args?.putParcelable("workflow_assigned_roles", org.parceler.Parcels.wrap(members))
        }
    }

    /**
     * Serves prebuilt fragment instances: the count is the list size and each position indexes
     * straight into the list.
     */
    class PreviewPagerAdapter(
        private val fragments: List<Fragment>, fragment: Fragment
    ) : FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }
    }
}
