/*
 * Runs a home screen's floating action button menu, whose rows start meetings, schedule them,
 * invite people and open conversations. The constructor binds the overlay and six action rows,
 * each with a row layout and an inner button, to handlers that run their action and then close the
 * menu. setFabFeatures must supply the main button before any tap, because opening and closing the
 * menu touch it. A tap re-reads permissions each time: a single available action runs at once,
 * otherwise the menu toggles. Separately, reInitFeatures caches feature flags that
 * isAnyFeatureEnabled reads and isTabChanged compares against fresh values.
 */
package com.belrazo.mepsdk.internal.landing

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UiUtils
import app.chat.live.MepClientDelegate
import com.belrazo.util.Log
import app.sync.MeetFeatures
import app.sync.SessionManager
import app.helper.LogReportHelper
import app.calendar.MeetScheduler
import app.res.MepClient
import app.res.MepClientInternal
import com.talmelor.pestdaily.R
import app.meet3.MyProfileInteractorImpl
import app.repository.Fetcher
import theme.ThemeUtils

class HomeFabHelper(private val activity: Activity, contentLayout: View?) {

    /**
     * Permission source captured once at construction and read by performFabHome, reInitFeatures,
     * clickMeetNow and isTabChanged.
     */
    private val aclManager: MeetFeatures = SessionManager.getInstance().messageManager

    /**
     * Assigned only in setFabFeatures, so performFabHome and closeFabMenu throw if that call has
     * not happened yet.
     */
    private lateinit var mHomeFab: FloatingActionButton
    /**
     * Optional; told about every open and every closeFabMenu call, whether or not the menu was
     * actually open.
     */
    private var fabListener: FabListener? = null
    private lateinit var mBgView: View
    private lateinit var mScheduleMeetingFab: ConstraintLayout
    private lateinit var mStartMeetingFab: ConstraintLayout
    private lateinit var mInviteInternalFab: ConstraintLayout
    private lateinit var mInviteClientFab: ConstraintLayout
    private lateinit var mNewConversationFab: ConstraintLayout
    private lateinit var mNewFlowConversationFab: ConstraintLayout
    private lateinit var mNewFlowConversationFabTitle: AppCompatTextView
    /**
     * Set true when performFabHome opens the menu and false in closeFabMenu; it decides whether a
     * multi-action tap opens or closes.
     */
    private var menuExpanded = false

    /**
     * Public cached flags written only by reInitFeatures; performFabHome works from its own local
     * values and never reads these fields.
     */
    @JvmField
    var inviteInternalEnabled = false
    @JvmField
    var inviteClientEnabled = false
    @JvmField
    var newConversationEnabled = false
    @JvmField
    var startMeetingEnabled = false
    @JvmField
    var scheduleMeetingEnabled = false
    /**
     * Read only by isTabChanged; nothing here shows or hides a row from it.
     */
    @JvmField
    var calendarEnabled = false

    /**
     * With a null contentLayout none of the row views are bound, so opening or closing the menu
     * would fail on the uninitialized properties.
     */
    init {
        if (contentLayout != null) {
            mBgView = contentLayout.findViewById(R.id.fab_menu_bg)
            mBgView.setBackgroundColor(ThemeUtils.getColor(mBgView, R.color.fab_menu_background))
            mBgView.alpha = .98f
            // Tapping the dimmed overlay outside the rows closes the menu without running any
            // action.
            mBgView.setOnClickListener { onBackgroundClick(it) }

            // Each action gets two click targets, the whole row and its inner button, and both go
            // to handlers doing the same work.
            mScheduleMeetingFab = contentLayout.findViewById(R.id.layout_schedule_meeting)
            mScheduleMeetingFab.setOnClickListener { onScheduleMeetingLayoutClick(it) }
            contentLayout.findViewById<FloatingActionButton>(R.id.fab_schedule_meeting)
                .setOnClickListener({ onScheduleMeetingButtonClick(it) })

            mStartMeetingFab = contentLayout.findViewById(R.id.layout_start_meeting)
            mStartMeetingFab.setOnClickListener { onStartMeetingLayoutClick(it) }
            contentLayout.findViewById<FloatingActionButton>(R.id.fab_start_meeting)
                .setOnClickListener { onStartMeetingButtonClick(it) }

            mInviteInternalFab = contentLayout.findViewById(R.id.layout_invite_internal)
            mInviteInternalFab.setOnClickListener { onInviteInternalLayoutClick(it) }
            contentLayout.findViewById<FloatingActionButton>(R.id.fab_invite_internal)
                .setOnClickListener { onInviteInternalButtonClick(it) }

            mInviteClientFab = contentLayout.findViewById(R.id.layout_invite_client)
            mInviteClientFab.setOnClickListener { onInviteClientLayoutClick(it) }
            contentLayout.findViewById<FloatingActionButton>(R.id.fab_invite_client)
                .setOnClickListener { onInviteClientButtonClick(it) }

            mNewConversationFab = contentLayout.findViewById(R.id.layout_new_conversation)
            mNewConversationFab.setOnClickListener { onNewConversationLayoutClick(it) }
            contentLayout.findViewById<FloatingActionButton>(R.id.fab_new_conversation)
                .setOnClickListener { onNewConversationButtonClick(it) }

            mNewFlowConversationFab = contentLayout.findViewById(R.id.layout_new_flow_conversation)
            mNewFlowConversationFabTitle = contentLayout.findViewById(R.id.new_flow_conversation_title)
            // Users who can invite users get the alternative title; others keep whatever text the
            // layout defines.
            if (MepClientInternal.canInviteUsers()) {
                mNewFlowConversationFabTitle.text = activity.getString(R.string.fab_new_flow_conversation_title)
            }
            mNewFlowConversationFab.setOnClickListener { onNewFlowConversationLayoutClick(it) }
            contentLayout.findViewById<FloatingActionButton>(R.id.fab_new_flow_conversation)
                .setOnClickListener { onNewFlowConversationButtonClick(it) }
        }
    }

    /**
     * Every row handler runs its action first and then collapses the menu, so the listener hears
     * onFabMenuClosed after the action starts.
     */
    private fun onStartMeetingLayoutClick(v: View) {
        clickMeetNow()
        closeFabMenu()
    }


    private fun onStartMeetingButtonClick(v: View) {
        clickMeetNow()
        closeFabMenu()
    }

    private fun onInviteInternalLayoutClick(v: View) {
        MepClientInternal.inviteInternal(activity, true)
        closeFabMenu()
    }

    private fun onInviteInternalButtonClick(v: View) {
        MepClientInternal.inviteInternal(activity, true)
        closeFabMenu()
    }

    private fun onInviteClientLayoutClick(v: View) {
        MepClientInternal.inviteClient(activity, true)
        closeFabMenu()
    }

    private fun onInviteClientButtonClick(v: View) {
        MepClientInternal.inviteClient(activity, true)
        closeFabMenu()
    }

    private fun onNewConversationLayoutClick(v: View) {
        // The row layout, not the tapped view, is passed along, so both targets for this action
        // hand over the same view.
        MepClientInternal.createNewConversation(activity, mNewConversationFab)
        closeFabMenu()
    }

    // With exactly one action available it runs directly; otherwise the menu is toggled.
    private fun performFabHome(v: View, startTourIfPossible: Boolean) {
        UiUtils.hideKeyboard(activity)
        // Admins lose new conversation, start meeting and schedule; invite internal also needs no
        // invite rights, so an admin can keep at most invite client and flow conversation.
        val isAdmin = MepClientInternal.canInviteUsers()
        val inviteInternalEnabled = MepClientInternal.needsUserName() && !MepClientInternal.canInviteUsers()
        val inviteClientEnabled = MepClientInternal.canInviteFromMenu()
        val newConversationEnabled = MepClientInternal.isMeetActive() && !isAdmin
        val canStartFlowConversation = MepClientInternal.canStartMeet()
        val startMeetingEnabled =
            aclManager.canUseWhiteboard() && !isAdmin
        val scheduleMeetingEnabled =
            aclManager.canRecord() && !isAdmin

        Log.d(
            TAG,
            "performFabHome: canStartFlowConversation={}",
            canStartFlowConversation
        )

        // The six checks below are mutually exclusive. Example: a user with only canInviteFromMenu
        // true passes the second check and is sent straight to inviteClient. With no flag true,
        // none matches and the menu opens showing only the overlay.
        if (inviteInternalEnabled && !inviteClientEnabled && !newConversationEnabled
            && !startMeetingEnabled && !scheduleMeetingEnabled && !canStartFlowConversation
        ) {
            MepClientInternal.inviteInternal(activity, true)
            return
        }

        if (inviteClientEnabled && !inviteInternalEnabled && !newConversationEnabled
            && !startMeetingEnabled && !scheduleMeetingEnabled && !canStartFlowConversation
        ) {
            MepClientInternal.inviteClient(activity, true)
            return
        }

        if (newConversationEnabled && !inviteClientEnabled && !inviteInternalEnabled
            && !startMeetingEnabled && !scheduleMeetingEnabled && !canStartFlowConversation
        ) {
            MepClientInternal.createNewConversation(activity, v)
            return
        }

        if (startMeetingEnabled && !inviteInternalEnabled && !inviteClientEnabled
            && !newConversationEnabled && !scheduleMeetingEnabled && !canStartFlowConversation
        ) {
            clickMeetNow()
            return
        }

        if (scheduleMeetingEnabled && !inviteInternalEnabled && !inviteClientEnabled
            && !newConversationEnabled && !startMeetingEnabled && !canStartFlowConversation
        ) {
            clickSchedule(0)
            return
        }

        if (canStartFlowConversation && !inviteInternalEnabled && !inviteClientEnabled
            && !startMeetingEnabled && !scheduleMeetingEnabled && !newConversationEnabled
        ) {
            MepClientInternal.createFlowConversation(activity, v)
            return
        }

        // Reached only with two or more actions, or none, so a second tap on the main button
        // closes an open menu.
        if (menuExpanded) {
            closeFabMenu()
            return
        }

        // The listener hears about the open before the icon and rows change.
        fabListener?.onFabMenuOpened()
        menuExpanded = true
        mHomeFab.setImageResource(R.drawable.ic_fab_menu_open)
        mBgView.visibility = View.VISIBLE
        // Row visibility comes from this tap's fresh values, not the cached fields, so rows match
        // the permissions at that moment.
        if (canStartFlowConversation) {
            mNewFlowConversationFab.visibility = View.VISIBLE
        } else mNewFlowConversationFab.visibility = View.GONE
        if (newConversationEnabled) {
            mNewConversationFab.visibility = View.VISIBLE
        } else mNewConversationFab.visibility = View.GONE
        if (inviteClientEnabled) {
            mInviteClientFab.visibility = View.VISIBLE
        } else mInviteClientFab.visibility = View.GONE
        if (inviteInternalEnabled) {
            mInviteInternalFab.visibility = View.VISIBLE
        } else mInviteInternalFab.visibility = View.GONE
        if (startMeetingEnabled) {
            mStartMeetingFab.visibility = View.VISIBLE
        } else mStartMeetingFab.visibility = View.GONE
        if (scheduleMeetingEnabled) {
            mScheduleMeetingFab.visibility = View.VISIBLE
        } else mScheduleMeetingFab.visibility = View.GONE
    }

    /**
     * Hides every row and the overlay unconditionally, so it is harmless to call when the menu is
     * already closed.
     */
    private fun closeFabMenu() {
        fabListener?.onFabMenuClosed()
        menuExpanded = false
        mBgView.visibility = View.GONE
        mHomeFab.setImageResource(R.drawable.ic_fab_menu_closed)
        mScheduleMeetingFab.visibility = View.GONE
        mStartMeetingFab.visibility = View.GONE
        mInviteInternalFab.visibility = View.GONE
        mInviteClientFab.visibility = View.GONE
        mNewConversationFab.visibility = View.GONE
        mNewFlowConversationFab.visibility = View.GONE
    }

    private fun onScheduleMeetingLayoutClick(v: View) {
        clickSchedule(0)
        closeFabMenu()
    }

    private fun onNewConversationButtonClick(v: View) {
        MepClientInternal.createNewConversation(activity, mNewConversationFab)
        closeFabMenu()
    }

    private fun onNewFlowConversationLayoutClick(v: View) {
        MepClientInternal.createFlowConversation(activity, mNewFlowConversationFab)
        closeFabMenu()
    }

    private fun onNewFlowConversationButtonClick(v: View) {
        MepClientInternal.createFlowConversation(activity, mNewFlowConversationFab)
        closeFabMenu()
    }

    private fun onScheduleMeetingButtonClick(v: View) {
        clickSchedule(0)
        closeFabMenu()
    }

    /**
     * Caches flags without the admin exclusions used in performFabHome; isAnyFeatureEnabled
     * applies its own admin check instead. Flow conversation is not cached.
     */
    fun reInitFeatures() {
        Log.d(TAG, "reInit: ")
        inviteInternalEnabled = MepClientInternal.needsUserName() && !MepClientInternal.canInviteUsers()
        inviteClientEnabled = MepClientInternal.canInviteFromMenu()
        newConversationEnabled = MepClientInternal.isMeetActive()
        startMeetingEnabled = aclManager.canUseWhiteboard()
        scheduleMeetingEnabled = aclManager.canRecord()
        calendarEnabled = aclManager.isSyncedBoard
    }

    /**
     * The flag is captured in the click lambda and passed to performFabHome on every tap;
     * replacing the button here rebinds both listeners.
     */
    fun setFabFeatures(fab: FloatingActionButton, startTourIfPossible: Boolean) {
        Log.d(TAG, "setFabFeatures: bottomRightFab={}", startTourIfPossible)
        mHomeFab = fab
        fab.setOnClickListener { v -> onHomeFabClick(startTourIfPossible, v) }
        fab.setOnLongClickListener { v -> onHomeFabLongClick(v) }
    }

    /**
     * Reads the cached fields, so before the first reInitFeatures all are false and this returns
     * false. Admin status comes from the profile interactor, not canInviteUsers, and flow
     * conversation is not counted.
     */
    fun isAnyFeatureEnabled(): Boolean {
        val isAdmin = MyProfileInteractorImpl.isAdminUser()
        if (isAdmin) {
            return false
        }
        return inviteInternalEnabled || inviteClientEnabled || newConversationEnabled
                || startMeetingEnabled || scheduleMeetingEnabled
    }

    private fun onHomeFabClick(startTourIfPossible: Boolean, v: View) {
        performFabHome(v, startTourIfPossible)
    }

    /**
     * Returning true consumes the long press, so the ordinary click does not also fire. The post
     * runs the log report after the current touch handling, on the calling thread's looper, which
     * must exist.
     */
    private fun onHomeFabLongClick(v: View): Boolean {
        Handler(Looper.myLooper()!!).post(Runnable { onHomeFabLongClickPosted() })
        return true
    }

    private fun onHomeFabLongClickPosted() {
        LogReportHelper.sendLogsDefault(activity)
    }

    private fun onBackgroundClick(v: View) {
        closeFabMenu()
    }

    fun setFabListener(fabListener: FabListener) {
        this.fabListener = fabListener
    }

    interface FabListener {
        fun onFabMenuOpened()
        fun onFabMenuClosed()
    }

    /**
     * Host callbacks take priority: contactHandler first, then callButtonHandler, and only without
     * both does built-in navigation run. The client delegate must be a MepClientDelegate or the
     * cast throws.
     */
    fun clickMeetNow() {
        Log.d(TAG, "clickMeetNow: ")
        val contactHandler =
            (MepClient.getClientDelegate() as MepClientDelegate).contactHandler
        if (contactHandler != null) {
            Log.i(TAG, "clickMeetNow: send callback")
            contactHandler.onEntityUpdate(null, null)
        } else {
            val callButtonHandler =
                (MepClient.getClientDelegate() as MepClientDelegate).callButtonHandler
            if (callButtonHandler != null) {
                Log.i(TAG, "clickMeetNow: didTapMeetNow")
                callButtonHandler.onEntityEvent(null, null)
            } else {

                // Users with invite rights get the call-now screen with the call topic shown;
                // others start a meeting directly with a network-only request whose persist
                // setting follows canAutoRecordMeet.
                if (aclManager.canInviteUsers()) {
                    val bundle = Bundle().apply {
                        putBoolean("is_show_call_topic", true)
                    }
                    Navigator.navigateToCallNow(activity, bundle)
                } else {
                    val options = Fetcher.RequestOptions().apply {
                        forceNetwork = true
                        useCache = false
                        persist = aclManager.canAutoRecordMeet()
                        user = null
                    }
                    MeetScheduler.start(activity, options, null)
                }
            }
        }
    }


    /**
     * Every caller here passes 0. A host chatNameListener replaces the built-in scheduler screen,
     * and the time reaches only the built-in path.
     */
    fun clickSchedule(scheduledStartTime: Long) {
        Log.d(
            TAG,
            "clickSchedule: scheduledStartTime={}",
            scheduledStartTime
        )
        val chatNameListener =
            (MepClient.getClientDelegate() as MepClientDelegate).chatNameListener
        if (chatNameListener != null) {
            Log.i(TAG, "clickSchedule: didTapScheduleMeet")
            chatNameListener.onEvent(null, null)
        } else {
            Navigator.navigateToMeetScheduler(activity, scheduledStartTime)
        }
    }

    /**
     * Returns true on the first cached flag that differs from its freshly read value, so the later
     * reads and logs are skipped. The invite internal read uses the same terms as reInitFeatures.
     */
    fun isTabChanged(): Boolean {

        // Same terms as reInitFeatures, so right after that call this comparison finds no change.
        val inviteInternalEnabled = MepClientInternal.needsUserName() && !MepClientInternal.canInviteUsers()
        Log.d(
            TAG,
            "isTabChanged: invite internal, old={}, new={}",
            inviteInternalEnabled,
            this@HomeFabHelper.inviteInternalEnabled
        )
        if (this@HomeFabHelper.inviteInternalEnabled != inviteInternalEnabled) {
            return true
        }

        val inviteClientEnabled = MepClientInternal.canInviteFromMenu()
        Log.d(
            TAG,
            "isTabChanged: invite client, old={}, new={}",
            inviteClientEnabled,
            this@HomeFabHelper.inviteClientEnabled
        )
        if (this@HomeFabHelper.inviteClientEnabled != inviteClientEnabled) {
            return true
        }

        val newConversationEnabled = MepClientInternal.isMeetActive()
        Log.d(
            TAG,
            "isTabChanged: new conversation, old={}, new={}",
            newConversationEnabled,
            this@HomeFabHelper.newConversationEnabled
        )
        if (this@HomeFabHelper.newConversationEnabled != newConversationEnabled) {
            return true
        }

        // Fetches the message manager from SessionManager afresh rather than using aclManager
        // captured at construction.
        val startMeetingEnabled =
            SessionManager.getInstance().messageManager.canUseWhiteboard()
        Log.d(
            TAG,
            "isTabChanged: start meet, old={}, new={}",
            startMeetingEnabled,
            this@HomeFabHelper.startMeetingEnabled
        )
        if (this@HomeFabHelper.startMeetingEnabled != startMeetingEnabled) {
            return true
        }

        val scheduleMeetingEnabled =
            SessionManager.getInstance().messageManager.canRecord()
        Log.d(
            TAG,
            "isTabChanged: schedule meet, old={}, new={}",
            scheduleMeetingEnabled,
            this@HomeFabHelper.scheduleMeetingEnabled
        )
        if (this@HomeFabHelper.scheduleMeetingEnabled != scheduleMeetingEnabled) {
            return true
        }

        // Calendar changes count only for users without invite rights; for others a change in
        // isSyncedBoard never makes this return true.
        if (!MepClientInternal.canInviteUsers()) {
            val calendarEnabled = aclManager.isSyncedBoard
            Log.d(
                TAG,
                "isTabChanged: calendar enabled, old={}, new={}",
                calendarEnabled,
                this@HomeFabHelper.calendarEnabled
            )
            if (this@HomeFabHelper.calendarEnabled != calendarEnabled) {
                return true
            }
        }

        // Reached only when every compared flag still equals its cached value.
        return false
    }

    companion object {
        private const val TAG = "HomeFabHelper"
    }
}
