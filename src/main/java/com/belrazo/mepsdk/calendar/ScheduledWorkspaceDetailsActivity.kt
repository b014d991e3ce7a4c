/*
 * Shows the details of one scheduled workspace. createIntent wraps a UserBinderVO into the intent,
 * and onCreate unwraps it into a UserBinder and passes it to a ScheduledWorkspaceViewModel. The
 * screen then draws whatever that view model's LiveData emits: the board header, the assignee and
 * viewer lists, the viewer count and presence refreshes. In onCreate the observers are registered
 * first, and bindUserBinder is called last, after every view field is assigned. For its whole
 * lifetime the activity listens on EventBus and closes when an event of type 239 lists this
 * workspace, while app bar scroll offsets drive the alpha of the two cover masks.
 */
package com.belrazo.mepsdk.calendar

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.kit.ApplicationDelegate
import app.model.Board
import app.model.GroupMembership
import app.model.UserBinder
import app.res.ColorResources
import app.res.FeatureFlags
import app.res.PluralRes
import com.talmelor.pestdaily.R
import app.res.StringRes
import app.ui.base.BaseFragmentHostActivity
import app.util4.BoardMeetUtil
import app.util4.DateFormatter
import app.calendar.ScheduledWorkspaceViewModel

import feature.FeatureToggles
import org.parceler.Parcels
import app.meetings.model.BusEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import kotlin.math.abs

/**
 * Implements AppBarLayout.OnOffsetChangedListener, so the app bar registered in onCreate reports
 * every collapse offset to onOffsetChanged.
 */
class ScheduledWorkspaceDetailsActivity : BaseFragmentHostActivity(), AppBarLayout.OnOffsetChangedListener {
    private lateinit var backView: AppCompatImageView
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var coverView: MXCoverView
    private lateinit var toolbarCoverView: MXCoverView
    private lateinit var workspaceNameView: TextView
    private lateinit var workspaceInfoView: TextView
    private lateinit var dateView: TextView
    private lateinit var timeView: TextView
    private lateinit var rruleView: TextView
    private lateinit var assigneesCountView: TextView
    private lateinit var viewersCountView: TextView
    private lateinit var assigneesLayout: View
    private lateinit var viewersLayout: View
    private lateinit var rruleLayout: View
    private lateinit var expandCoverMask: View
    private lateinit var collapseCoverMask: View
    private lateinit var collapseCoverGroup: View
    private lateinit var membersView: RecyclerView
    private lateinit var viewersView: RecyclerView
    /**
     * Both adapters are created in onCreate from the same userBinder and share a single click
     * listener; they differ only in which LiveData feeds them.
     */
    private var assigneesAdapter: EventListAdapter? = null
    private var viewersAdapter: EventListAdapter? = null
    /**
     * Read once in onCreate; onOffsetChanged keeps its red, green and blue and swaps in a
     * scroll-dependent alpha.
     */
    private var themeColor = 0

    private lateinit var viewModel: ScheduledWorkspaceViewModel
    /**
     * Rebuilt from the intent's UserBinderVO; its objectId and id identify this workspace in
     * onSubscribeEvent.
     */
    private lateinit var userBinder: UserBinder

    companion object {
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder): Intent {
            val intent = Intent(context, ScheduledWorkspaceDetailsActivity::class.java)
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(userBinder)

            // Wrap the VO object before adding it to the intent
            val wrapped: Parcelable = Parcels.wrap(userBinderVO)
            intent.putExtra("UserBinderVO", wrapped)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.mepsdk_activity_scheduled_workspace_details)

        // Registered before any view work so bus events are received from creation onward;
        // onDestroy unregisters.
        EventBus.getDefault().register(this)

        // The view model is scoped to this activity, so the same instance is returned for repeat
        // calls to ViewModelProvider.get while the activity is alive.
        viewModel = ViewModelProvider(this).get(ScheduledWorkspaceViewModel::class.java)
        observeViewModel()

        // Handle data
        val bundle = intent.extras
        val wrappedVO = if (bundle != null) bundle.getParcelable<Parcelable>("UserBinderVO") else null
        val userBinderVO = Parcels.unwrap<Any>(wrappedVO) as UserBinderVO
        userBinder = userBinderVO.toUserBinder()

        // Handle UI
        val toolbar: Toolbar = findViewById(R.id.scheduled_workspace_details_toolbar)
        // The default title and home-as-up are turned off; the toolbar's own back image view
        // finishes the activity instead.
        toolbar.title = null
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
        }

        collapseCoverGroup = findViewById(R.id.fl_scheduled_workspace_collapse_group)

        backView = findViewById(R.id.iv_scheduled_workspace_toolbar_back)
        backView.setOnClickListener { finish() }

        appBarLayout = findViewById(R.id.abl_scheduled_workspace)
        // This activity receives every offset change and recolours the cover masks in response.
        appBarLayout.addOnOffsetChangedListener(this)

        coverView = findViewById(R.id.scheduled_workspace_cover)
        expandCoverMask = findViewById(R.id.v_scheduled_workspace_expand_cover_mask)
        toolbarCoverView = findViewById(R.id.cover_scheduled_workspace_toolbar)
        collapseCoverMask = findViewById(R.id.v_scheduled_workspace_collapse_cover_mask)

        themeColor = resources.getColor(ColorResources.theme_color)

        assigneesAdapter = EventListAdapter(this, userBinder)
        viewersAdapter = EventListAdapter(this, userBinder)

        val adapterListener = object : EventListAdapter.OnEventClickListener {
            override fun onItemClick(event: GroupMembership?) {
                if (event!!.isSelf) {
                    startActivity(
                        TeamProfileDetailsActivity.createIntentWithBinder(
                            this@ScheduledWorkspaceDetailsActivity,
                            event.tally,
                            viewModel.scheduleInfo,
                            true
                        )
                    )
                } else if (event.isExternal || event.isAutoGenerated) {
                    // No profile to open for these members
                } else if (FeatureToggles.getInstance().isEnabled(FeatureFlags.member_profile)) {
                    // In a restricted binder, a tap on a member whose isAvailable is true opens no
                    // profile.
                    if (userBinder.isRestricted && event.isAvailable) {
                        return
                    }
                    startActivity(
                        ProfileDetailsActivity.newIntentWithBinder(
                            this@ScheduledWorkspaceDetailsActivity,
                            event,
                            viewModel.scheduleInfo,
                            true, true
                        )
                    )
                }
            }

            // Long presses are deliberately ignored.
            override fun onItemLongClick(v: View?, event: GroupMembership?) {}
        }
        assigneesAdapter!!.setListener(adapterListener)
        viewersAdapter!!.setListener(adapterListener)

        assigneesCountView = findViewById(R.id.scw_assignees_count)

        membersView = findViewById(R.id.scw_assignees_recyclerView)
        membersView.layoutManager = FixedLinearLayoutManager(this)
        // Nested scrolling is off, so this list does not dispatch nested scroll events to its
        // parent.
        membersView.isNestedScrollingEnabled = false
        membersView.adapter = assigneesAdapter

        viewersCountView = findViewById(R.id.scw_viewers_count)

        viewersView = findViewById(R.id.scw_viewers_recyclerView)
        viewersView.layoutManager = FixedLinearLayoutManager(this)
        viewersView.isNestedScrollingEnabled = false
        viewersView.adapter = viewersAdapter

        workspaceNameView = findViewById(R.id.sc_workspace_name)
        workspaceInfoView = findViewById(R.id.sc_workspace_info)
        dateView = findViewById(R.id.tv_sc_date)
        timeView = findViewById(R.id.tv_sc_time)
        rruleView = findViewById(R.id.tv_sc_rrule)
        rruleLayout = findViewById(R.id.layout_rrule)
        assigneesLayout = findViewById(R.id.layout_assignees)
        viewersLayout = findViewById(R.id.layout_viewers)

        // Called only after every view field is assigned, so the observers registered earlier can
        // update any of them.
        viewModel.bindUserBinder(userBinder)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Released after EventBus unregistration, once the activity no longer reacts to events.
        viewModel.release()
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only type 239 is handled; any other event type is ignored.
        when (event.type) {
            239 -> {
                // Finish if the current workspace is in the event's list
                val list: MutableList<UserBinder>? =
                    if (event.data != null) event.data as MutableList<UserBinder> else null
                // A match needs both objectId and id to equal this workspace's; matching only one
                // of them is not enough.
                val userBinder: UserBinder? = list?.find {
                    (it.objectId == this.userBinder.objectId && it.getId() == this.userBinder.id)
                }
                if (userBinder != null) {
                    finish()
                }
            }
        }
    }

    private fun observeViewModel() {
        // Every observer is tied to this activity's lifecycle and stops delivering once it is
        // destroyed.
        viewModel.scheduleInfoLiveData.observe(this) { board ->
            bindWorkspace(board)
        }
        viewModel.filteredMembersLiveData.observe(this) { members ->
            updateAssignees(members)
        }
        viewModel.otherMembersLiveData.observe(this) { members ->
            updateViewers(members)
        }
        viewModel.excludedCountLiveData.observe(this) { count ->
            updateViewersCount(count)
        }
        // The emitted value is ignored; both lists are redrawn so that the newly loaded presence
        // shows on every row.
        viewModel.presenceLoadedLiveData.observe(this) { _ ->
            viewersAdapter?.notifyDataSetChanged()
            assigneesAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Fills the cover images, title, creator line, date, time and repeat summary from the board
     * and from userBinder.
     */
    private fun bindWorkspace(binder: Board) {
        CoverImageHelper.setChatCoverAuto(coverView, binder)
        CoverImageHelper.setChatCoverAuto(toolbarCoverView, binder)

        val title = BoardMeetUtil.buildChatTitle(binder)
        workspaceNameView.text = title

        val creatorName = binder.lastWorkflow.creatorName
        workspaceInfoView.text = getString(StringRes.created_by_format, creatorName)

        // The start time comes from userBinder, not from the board passed in.
        val startTime = BoardMeetUtil.getStartTime(userBinder)

        // Show schedule time
        val dateString = DateFormatter.formatDateAbbrev(startTime)
        dateView.text = dateString
        // FORMAT_SHOW_TIME is combined with the flags from AndroidUtils.getTimeFormat, which
        // decides how the time of day is printed.
        val timeString = DateUtils.formatDateTime(
            this, startTime,
            DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormat(
                this@ScheduledWorkspaceDetailsActivity)
        )
        timeView.text = timeString

        // Show repeat event if have
        if (!userBinder.rrule.isNullOrEmpty()) {
            rruleLayout.isVisible = true
            val serverHelper = ApplicationDelegate.getInstance().serverHelper
            // The repeat row is already visible at this point. If serverHelper is null, the rule
            // deserializes to null, or its frequency type is 0, the row's text is left unchanged.
            if (serverHelper != null) {
                val converter = serverHelper.converter
                val reminder = converter.deserialize(userBinder.rrule)
                if (reminder != null && reminder.getFreqType() != 0) {
                    val interval = BoardMeetUtil.formatRepeatSummary(reminder)
                    // An end type of 4 shows the "never ends" string. Any other end type formats
                    // the end date with the year and an abbreviated month.
                    val endTime: String = if (reminder.getEndType() == 4) {
                        getString(StringRes.repeat_never_ends)
                    } else {
                        val endInMillis = reminder.getEndDate().time
                        DateUtils.formatDateTime(this, endInMillis, (DateUtils.FORMAT_SHOW_DATE
                                or DateUtils.FORMAT_SHOW_YEAR
                                or DateUtils.FORMAT_ABBREV_MONTH))
                    }
                    val rruleInfo = getString(StringRes.repeat_ends_format, endTime)
                    // The repeat summary and the end text are placed on two lines of the same
                    // view.
                    rruleView.text = "$interval \n$rruleInfo"
                }
            }
        } else {
            rruleLayout.isVisible = false
        }
    }

    /**
     * An empty list hides the assignees section and leaves the adapter holding its previous
     * members.
     */
    private fun updateAssignees(members: List<GroupMembership>) {
        val count = members.size
        if (count > 0) {
            assigneesLayout.isVisible = true
            assigneesCountView.text = ApplicationDelegate.getQuantityString2(PluralRes.assignees_count, count, count)
            assigneesAdapter?.setEvents(members)
        } else {
            assigneesLayout.isVisible = false
        }
    }

    /**
     * Same as updateAssignees but for viewers: an empty list hides the section without clearing
     * the adapter.
     */
    private fun updateViewers(members: List<GroupMembership>) {
        val count = members.size
        if (count > 0) {
            viewersLayout.isVisible = true
            viewersCountView.text = ApplicationDelegate.getQuantityString2(PluralRes.viewers_count, count, count)
            viewersAdapter?.setEvents(members)
        } else {
            viewersLayout.isVisible = false
        }
    }

    /**
     * Overwrites the viewers label with the view model's excluded count, regardless of the list
     * size. Whichever of this and updateViewers runs last decides the label.
     */
    private fun updateViewersCount(count: Int) {
        viewersCountView.text = ApplicationDelegate.getQuantityString2(PluralRes.viewers_count, count, count)
    }

    /**
     * Maps the collapse distance to two alphas. For example, with a scroll range of 400 and an
     * offset of -300, deltaY is 300 and scrollValue is 0.75. The expand mask then gets alpha 191
     * from 255 times 0.75. coverAlpha is (400 - 300) times 2, which is 200. Since 300 is more than
     * 400 / 2, the collapse group is shown with alpha 200.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val deltaY = abs(verticalOffset)
        val scrollRange = appBarLayout.totalScrollRange
        val scrollValue: Float = deltaY.toFloat() / scrollRange.toFloat()
        val toolbarCoverAlpha = (255 * scrollValue).toInt()
        Log.v(
            "ScheduledWorkspaceDetailsActivity", "scroll={}, alpha={}", scrollValue,
            toolbarCoverAlpha
        )
        val titleColor = Color.argb(
            toolbarCoverAlpha, Color.red(themeColor),
            Color.green(themeColor), Color.blue(themeColor)
        )
        // Twice the remaining scroll distance, held between 0 and 255. It stays at 255 until fewer
        // than 128 pixels remain, then fades to 0 at full collapse.
        val coverAlpha = (Integer.max(scrollRange - deltaY, 0) * 2).coerceAtMost(255)
        val themeColorWithoutAlpha = Color.argb(
            coverAlpha, Color.red(themeColor),
            Color.green(themeColor), Color.blue(themeColor)
        )
        // At up to half the scroll range the collapsed cover is hidden; past half it is shown and
        // its mask is recoloured.
        if (deltaY <= scrollRange / 2) {
            collapseCoverGroup.visibility = View.INVISIBLE
        } else {
            collapseCoverGroup.visibility = View.VISIBLE
            collapseCoverMask.setBackgroundColor(themeColorWithoutAlpha)
        }
        expandCoverMask.setBackgroundColor(titleColor)
    }
}
