/*
 * Shows a welcome screen for a flow chat binder: the chat cover, the owner, the welcome message
 * and up to three workflow steps assigned to the current user. newIntent builds the launch intent.
 * It packs the binder as a Parceler-wrapped UserBinderVO and can embed a "jump_intent". onCreate
 * reads both extras and uses the presence of the jump intent to decide which buttons and texts are
 * visible. It then creates a StepPresenter, initializes it with the binder and attaches this
 * activity as its StepView, so the presenter can drive showWorkflow, showError and
 * onWorkflowDeleted. Back, open-chat and confirm all leave through openChatAndFinish, which starts
 * the jump intent when there is one.
 */
package com.belrazo.mepsdk.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.base.BaseFragmentHostActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.conversation.StepPresenter
import app.conversation.StepView
import app.util5.SessionDisplayUtil
import app.model.Board
import app.model.GroupMembership
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep
import org.parceler.Parcels
import app.meet3.MyProfileInteractorImpl
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.PluralRes
import app.res.StringRes
import app.util4.ActorNameUtils

class FlowWelcomeActivity : BaseFragmentHostActivity(), StepView {

    private lateinit var mUserBinder: UserBinder
    private lateinit var mPresenter: StepPresenter
    private lateinit var cover: MXCoverView
    private lateinit var title: TextView
    private lateinit var avatar: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitle: TextView
    private lateinit var welcomeMsg: TextView
    private lateinit var stepCountTv: TextView
    private lateinit var noStepsAssigneeTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoTv: TextView

    /**
     * Set in onCreate before the presenter is attached; showSteps reads it to skip listing steps.
     */
    private var hasJumpIntent: Boolean = true

    /**
     * Read from the intent again on each access. On API 33 and later the typed lookup is used; on
     * older versions the safe cast gives null if the extra is not an Intent.
     */
    private val jumpIntent: Intent?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("jump_intent", Intent::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>("jump_intent") as? Intent
            }
        }

    /**
     * Reverses newIntent: the extra holds Parcels.wrap of a UserBinderVO copied from the binder,
     * and here it is unwrapped and converted back with toUserBinder.
     */
    private val userBinderFromIntent: UserBinder
        get() {
            val wrapUserBinder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>("UserBinderVO")
            }
            return Parcels.unwrap<UserBinderVO>(wrapUserBinder).toUserBinder()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_flow_welcome)

        val toolbar = findViewById<MaterialToolbar>(IdRes.toolbar)
        toolbar.setNavigationIcon(DrawableResources.ic_navigation)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }

        // This must be set before the presenter is initialized below, and before showWorkflow
        // reads its boardId.
        mUserBinder = userBinderFromIntent
        cover = findViewById(IdRes.cover)
        title = findViewById(IdRes.title)
        avatar = findViewById(IdRes.user_avatar)
        nameView = findViewById(IdRes.name)
        userTitle = findViewById(IdRes.user_title)
        welcomeMsg = findViewById(IdRes.tv_welcome_msg)
        stepCountTv = findViewById(IdRes.tv_step_count)
        noStepsAssigneeTv = findViewById(IdRes.no_steps_assign_to_you)
        moreCountTv = findViewById(IdRes.tv_more_count)
        stepsLayout = findViewById(IdRes.layout_steps)
        turnOnOffInfoTv = findViewById(IdRes.tv_turn_off_on_info)
        val appIconIv: ImageView = findViewById(IdRes.iv_app_logo)
        val appNameTv = findViewById<View>(IdRes.app_logo_background)
        // Dark logo variants are chosen only on Android 10 (Q) and later in dark mode; every other
        // case gets the light ones.
        if ((Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.Q) && AndroidUtils.isDarkMode(
                this
            )
        ) {
            appIconIv.setImageResource(DrawableResources.ic_app_logo_dark)
            appNameTv.setBackgroundResource(DrawableResources.bg_app_logo_dark)
        } else {
            appIconIv.setImageResource(DrawableResources.ic_app_logo_light)
            appNameTv.setBackgroundResource(DrawableResources.bg_app_logo_light)
        }

        val turnOnNotificationAndOpenChatBtn = findViewById<Button>(IdRes.btn_open_chat)
        val turnOnNotificationAndNotOpenChatBtn = findViewById<Button>(IdRes.btn_confirm)

        val jumpIntent = this.jumpIntent
        // With a jump intent, both buttons are wired and shown and the on/off info is hidden.
        // Without one, the buttons and all step-related texts are hidden and only the info text
        // shows.
        if (jumpIntent != null) {
            hasJumpIntent = true
            turnOnNotificationAndOpenChatBtn.setOnClickListener { onOpenChatClicked(it) }
            turnOnNotificationAndNotOpenChatBtn.setOnClickListener { onConfirmClicked(it) }
            turnOnNotificationAndOpenChatBtn.visibility = View.VISIBLE
            turnOnNotificationAndNotOpenChatBtn.visibility = View.VISIBLE
            turnOnOffInfoTv.visibility = View.GONE
        } else {
            hasJumpIntent = false
            turnOnNotificationAndOpenChatBtn.visibility = View.GONE
            turnOnNotificationAndNotOpenChatBtn.visibility = View.GONE
            moreCountTv.visibility = View.GONE
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.GONE
            turnOnOffInfoTv.visibility = View.VISIBLE
        }

        // Created last, so any callback into showWorkflow finds the views and hasJumpIntent
        // already set.
        mPresenter = StepPresenter()
        mPresenter.initialize(mUserBinder)
        mPresenter.attachView(this)
    }

    override fun onDestroy() {
        // The view is detached before the presenter is destroyed, the reverse of the
        // initialize/attach order in onCreate.
        mPresenter.detachView()
        mPresenter.destroy()
        super.onDestroy()
    }

    private fun onBackClicked(view: View) {
        openChatAndFinish()
    }

    private fun onOpenChatClicked(view: View) {
        openChatAndFinish()
    }

    private fun onConfirmClicked(view: View) {
        // Only confirm turns notifications on before leaving; back and open-chat leave the setting
        // unchanged.
        MyProfileInteractorImpl.getInstance().setNotifications(true)
        openChatAndFinish()
    }

    /**
     * When no jump intent was passed, this only finishes.
     */
    private fun openChatAndFinish() {
        val jumpIntent = this.jumpIntent
        if (jumpIntent != null) {
            startActivity(jumpIntent)
        }
        finish()
    }

    override fun showWorkflow(workflow: Workflow) {
        // The Board is built from the binder's board ID alone; the header's name, owner and last
        // workflow are all read from it.
        val board = Board()
        board.boardId = mUserBinder.boardId
        CoverImageHelper.setChatCoverAuto(cover, board)

        title.text = board.name
        CoverImageHelper.setMemberCover(avatar, board.owner, false)
        nameView.text = ActorNameUtils.getUserDisplayName(board.owner)
        userTitle.text = SessionDisplayUtil.resolveFallbackName(board.owner)

        // Falls back to the default string when the last workflow's welcome message is null or
        // empty.
        if (!TextUtils.isEmpty(board.lastWorkflow?.welcomeMessage)) {
            welcomeMsg.text = board.lastWorkflow?.welcomeMessage ?: ""
        } else {
            welcomeMsg.text = getString(StringRes.default_welcome_message)
        }
        showSteps(workflow)
    }

    private fun showSteps(workflow: Workflow) {
        // Rows are cleared and the three count texts hidden first, so repeated calls neither stack
        // rows nor leave stale counts.
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.GONE
        noStepsAssigneeTv.visibility = View.GONE
        stepCountTv.visibility = View.GONE
        // Steps are only listed when the screen was opened with a chat to jump to
        if (!hasJumpIntent) {
            return
        }
        // Collect the steps assigned to the current user, in step order
        val mySteps: MutableList<WorkflowStep> = ArrayList<WorkflowStep>()
        // sortedWith returns a new list in ascending orderNumber, leaving workflow.steps
        // untouched; mySteps keeps this order.
        val allSteps = workflow.steps.sortedWith(compareBy { it.orderNumber })
        for (step in allSteps) {
            val assignees = step.assignees
            val myAssignees: MutableList<GroupMembership> = ArrayList<GroupMembership>()
            // A step qualifies when any assignee's userId equals the current user's ID;
            // TextUtils.equals also counts two nulls as equal.
            for (membership in assignees)
                if (TextUtils.equals(
                        MyProfileInteractorImpl.getInstance().config.userId,
                        membership.userId
                    )
                ) myAssignees.add(membership)
            if (!myAssignees.isEmpty()) mySteps.add(step)
        }
        // When none qualify, only the "no steps assigned" text is shown and no rows are added.
        if (mySteps.isEmpty()) {
            noStepsAssigneeTv.visibility = View.VISIBLE
            stepCountTv.visibility = View.GONE
            return
        }

        noStepsAssigneeTv.visibility = View.GONE
        stepCountTv.visibility = View.VISIBLE
        // The plural form is chosen by mySteps.size, and the same number fills the format
        // argument.
        stepCountTv.text =
            resources.getQuantityString(PluralRes.step_count, mySteps.size, mySteps.size)

        // Example: with 5 steps the "more" text gets 5 − 3 = 2. The loop tests the counter before
        // decrementing, so values 3, 2 and 1 pass, and the fourth step sees 0 and breaks.
        var maxShowStepCount = 3
        if (mySteps.size > 3) {
            moreCountTv.visibility = View.VISIBLE
            moreCountTv.text = this.resources.getString(StringRes.more_steps_count, mySteps.size - 3)
        }
        for (step in mySteps) {
            if (maxShowStepCount-- <= 0) break
            // Each row is a freshly inflated item_welcome_step view, added to stepsLayout below.
            val stepView = LayoutInflater.from(this).inflate(LayoutRes.item_welcome_step, null)
            val stepNameTv = stepView.findViewById<TextView>(IdRes.tv_step_name)
            stepNameTv.text = step.name
            val stepIconIv: ImageView = stepView.findViewById<ImageView>(IdRes.iv_step_icon)
            // Same rule as the logo: dark icons only on Q and later in dark mode.
            if ((Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.Q) && AndroidUtils.isDarkMode(this)
            ) {
                stepIconIv.setImageResource(DrawableResources.ic_step_dark)
            } else {
                stepIconIv.setImageResource(DrawableResources.ic_step_light)
            }
            stepsLayout.addView(stepView)
        }
    }

    override fun showError(code: Int, message: String?) {
        Log.e("WorkflowFragment", "onBinderLoadError: code=$code, message=$message")
    }

    /**
     * Closes without starting the jump intent, unlike the exits through openChatAndFinish.
     */
    override fun onWorkflowDeleted() {
        finish()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, binder: UserBinder, originIntent: Intent?): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The binder is copied into a UserBinderVO and wrapped by Parcels so it travels as a
            // Parcelable extra.
            val wrapUserBinder = UserBinderVO()
            wrapUserBinder.copyFrom(binder)
            intent.putExtra("UserBinderVO", Parcels.wrap(wrapUserBinder))
            // Without originIntent the screen opens in its no-jump layout, with no buttons and no
            // step list.
            if (originIntent != null) {
                intent.putExtra("jump_intent", originIntent)
            }

            return intent
        }
    }
}
