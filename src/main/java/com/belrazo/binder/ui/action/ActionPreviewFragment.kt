/*
 * Builds a preview screen for an action held in an ActionViewModel before it is committed, and
 * sends it when the toolbar button is tapped. After onCreateView inflates the layout,
 * onViewCreated registers observers for commit state and upload failures, then calls bindViews to
 * look up views and bindStatus to fill them. bindStatus sets the header for the action type, the
 * deadline, the title and the description, then runs updateAttachments, populateSteps and
 * updateStepGroupHint. populateSteps adds one row per step through addStepView and builds buttons
 * only for the first step through showStepActions. viewModel must be assigned, as newInstance
 * does, before the view is created, because nearly every method reads it.
 */
package com.belrazo.binder.ui.action

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.ui.base.BaseViewFragment
import app.model.BinderItem
import app.model.BinderTransaction
import app.model.UserProfile
import com.belrazo.binder.ui.meetingrequest.FenvaRiaViewModel as ScheduleViewModel
import app.process.TransactionViews
import app.res.ColorRes
import app.res.ColorResources
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.PluralRes
import app.res.StringRes
import app.util4.ActorNameUtils
import app.util4.DateTimeUtils
import app.util4.BinderActionUtil
import app.model.GroupMembership
import app.chat.item.ContactInfo
import app.feed.message.ActivityTextFactory
import app.feed.message.IconKind
import acknowledge.AcknowledgementViewModel
import entity.StepDraft
import app.files.FileInfo
import com.google.android.material.color.MaterialColors
import app.meetings.model.BusEvent
import org.greenrobot.eventbus.EventBus
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.FormViewType
import com.belrazo.binder.ui.meetingrequest.FenvaRiaParticipantActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.binder.ui.widget.TransactionProgressView
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

/**
 * Implements FileClickListener so the attachment adapter built in bindViews can send taps back to
 * onFileClicked.
 */
open class ActionPreviewFragment : BaseViewFragment(), FileClickListener {
    /**
     * Container for the whole action-button area; showStepActions hides it when the step has no
     * actions.
     */
    private var actionsLayout: LinearLayout? = null
    /**
     * Row of buttons that showStepActions clears and rebuilds; its orientation depends on how many
     * actions the step has.
     */
    private var actionButtonsLayout: LinearLayout? = null
    private var processingView: ProcessingView? = null

    private var statusTextView: TextView? = null
    private var statusImageView: ImageView? = null

    private var previewTitleTextView: TextView? = null
    private var previewDescTextView: TextView? = null
    /**
     * Assigned in bindViews and shown by bindStatus for type 50, so bindViews must run before
     * bindStatus.
     */
    private lateinit var mPreviewTv: TextView

    open lateinit var mRvAttachments: RecyclerView
    private var stepGroupHintTextView: TextView? = null

    /**
     * Built in bindViews with this fragment as its click listener; updateAttachments does not pass
     * it the file list.
     */
    private lateinit var mAttachmentsAdapter: ActionFileAdapter
    private lateinit var mCustomLayout: ViewStub

    /**
     * Read only in onCreateOptionsMenu, so changing it takes effect the next time the menu is
     * built.
     */
    private var sendEnabled = true
    private var sendMenuItem: MenuItem? = null

    /**
     * Set only by newInstance; some branches cast it to AcknowledgementViewModel,
     * ScheduleViewModel or TransactionViewModel according to the action type.
     */
    lateinit var viewModel: ActionViewModel<*>
    private var previewLayout: View? = null
    private var stepListLayout: LinearLayout? = null

    open var attachmentsLayout: LinearLayout? = null

    private var deadlineTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var descriptionTextView: TextView? = null
    private var progressView: TransactionProgressView? = null
    private var progressTextView: TextView? = null

    /**
     * Works out the step list, sets the progress indicator to zero of that many steps, adds a row
     * per step to stepListLayout and shows buttons for the first step; nothing is drawn when the
     * step list is null.
     */
    private fun populateSteps() {
        // Action type 200 shows one default step with a single "mark completed" button
        val steps = if (viewModel.actionData.type == 200) {
            // The one synthetic step has order 1 and the first assignee as its member; with no
            // assignees the member keeps the StepDraft default.
            val defaultFromMe = StepDraft().apply {
                order = 1
                if (viewModel.assignees.isNotEmpty()) {
                    member = viewModel.assignees[0].user
                }
            }

            // Style "branding" makes showStepActions inflate the branding button layout, and the
            // type string selects the mark-completed label there.
            val approveAction = BinderTransaction.StepAction(
                "1",
                "branding",
                getString(StringRes.action_mark_completed),
                "",
                "",
                false,
                false,
                false,
                "ACTION_TYPE_TODO_MARK_COMPLETED"
            )
            val actionButtonsForFrom = ArrayList<BinderTransaction.StepAction>()
            actionButtonsForFrom.add(approveAction)
            defaultFromMe.actions.addAll(actionButtonsForFrom)
            val actionSteps = arrayListOf<StepDraft>()
            actionSteps.add(defaultFromMe)
            actionSteps
        } else {
            viewModel.actionData.steps
        }

        if (steps != null) {
            // Example: three steps set a maximum of 3, a progress number of 1 and the text "0/3";
            // progressView must exist in the layout because of the non-null assertion.
            progressView!!.setMaxNum(steps.size)
            progressView!!.setProgressNum(1)
            progressTextView?.setTextColor(MaterialColors.getColor(progressTextView!!, ColorRes.textColorNormal))
            progressTextView?.setText("0/" + steps.size)

            // 1: status layout for every step, 3: numbered steps when step types differ
            val numberMode = if (steps.size > 1 &&
                !steps.all { it.order == steps.first().order }
            ) {
                // Example: orders 1,1,2 are not all equal and there is more than one step, so mode
                // 3; a single step or orders 1,1 give mode 1.
                3
            } else {
                1
            }

            var i = 0

            // i is the 1-based number shown in mode 3; fromOthers is true only when there is no
            // current binder and a step is selected, which makes rows use the inactive layout and
            // the Not Started label.
            for (item in steps) {
                i++
                this@ActionPreviewFragment.addStepView(
                    numberMode,
                    item,
                    i,
                    stepListLayout,
                    !viewModel.hasCurrentBinder() && viewModel.selectedStep != null
                )
            }

            // Only the first step gets action buttons, even when several steps are listed.
            if (steps.isNotEmpty()) {
                showStepActions(steps[0])
            }
        }
    }

    /**
     * Hides the action area and removes old buttons first, so calling it again never leaves
     * buttons from an earlier step behind.
     */
    private fun showStepActions(step: StepDraft) {
        actionsLayout?.visibility = View.GONE
        actionButtonsLayout?.removeAllViews()

        val actions = step.actions
        if (actions == null || actions.isEmpty()) {
            actionsLayout?.visibility = View.GONE
            return
        }
        actionsLayout?.visibility = View.VISIBLE

        //horizontal layout if max size is 2, vertical layout if more than 2
        val horizontal = actions.size <= 2
        // The count includes decline actions even though they get no button; example: APPROVE plus
        // DECLINE gives size 2, a horizontal row, and a single weighted button that fills the
        // width.
        actionButtonsLayout?.orientation =
            if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        for ((k, action) in actions.withIndex()) {
            if ("ACTION_TYPE_DECLINE" == action.type) { // decline actions get no button
                continue
            }

            // Each button is inflated from its own layout without a parent and then looked up by
            // id, so both layouts must contain mxBtnAction.
            val layoutId =
                if (TextUtils.equals(action.style, "branding")) LayoutRes.action_button_branding else LayoutRes.action_button
            val group =
                LayoutInflater.from(requireContext()).inflate(layoutId, null, false)
            val mButton = group.findViewById<Button>(IdRes.mxBtnAction)
            // 8 dp converted to pixels; horizontal buttons get side margins only with width 0 and
            // weight 1 so they share the row equally, and vertical buttons fill the width with
            // margins on all sides.
            val margin = UiUtils.dpToPx(ApplicationDelegate.getContext(), 8f)
            val layoutParams =
                if (horizontal) LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
                    it.setMargins(margin.toInt(), 0, margin.toInt(), 0)

                } else {
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply {
                            setMargins(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())
                        }
                }

            mButton.layoutParams = layoutParams
            // Every button is created disabled and carries its StepAction in the tag, so in this
            // preview they show labels but don't react to taps.
            mButton.isEnabled = false
            mButton.tag = action
            when (action.type) {
                "ACTION_TYPE_START_VERIFICATION" -> {
                    mButton.setText(StringRes.action_start_verification)
                }

                "ACTION_TYPE_APPROVE" -> {
                    mButton.setText(StringRes.action_approve)
                }

                "ACTION_TYPE_FILL_FORM" -> {
                    mButton.setText(StringRes.action_fill_form)
                }

                "ACTION_TYPE_TODO_MARK_COMPLETED" -> {
                    mButton.setText(StringRes.action_mark_completed)
                }

                "ACTION_TYPE_CONFIRM" -> {
                    mButton.setText(StringRes.action_confirm)
                }

                "ACTION_TYPE_DONE" ->
                    mButton.setText(StringRes.action_mark_completed)

                "ACTION_TYPE_SIGN" -> {
                    mButton.setText(StringRes.action_sign)
                }

                "ACTION_TYPE_DECLINE" ->
                    mButton.setText(StringRes.action_decline)

                "ACTION_TYPE_REOPEN" ->
                    mButton.setText(StringRes.action_reopen)

                "ACTION_TYPE_UPLOAD" ->
                    mButton.setText(StringRes.mx_Task_Action_Upload)

                "ACTION_TYPE_ACKNOWLEDGE" -> {
                    // Assumes the view model is an AcknowledgementViewModel whenever an
                    // acknowledge action appears; the reading label is used only when reading is
                    // forced and uploads are pending.
                    mButton.setText(if ((viewModel as AcknowledgementViewModel).forceReading && viewModel.hasPendingUploads()) StringRes.action_acknowledge_reading else StringRes.action_acknowledge)
                }

                else -> {
                    // For unknown types the label comes from action.text, and an empty text keeps
                    // whatever label the inflated layout already has.
                    if (!TextUtils.isEmpty(action.text)) {
                        mButton.text = action.text
                    }
                }
            }

            actionButtonsLayout?.addView(group)

            // A secondary, disabled "more" button follows the upload button only when the action
            // has more than one step and no pending files; actionData.steps must be non-null at
            // this point.
            if (action.type == "ACTION_TYPE_UPLOAD" && viewModel.actionData.steps!!.size > 1 && viewModel.pendingFiles.size == 0) {
                val groupUploadOneFile =
                    LayoutInflater.from(requireContext()).inflate(LayoutRes.action_button_more, null, false)
                val mButtonUploadOne = groupUploadOneFile.findViewById<Button>(IdRes.btn_action_more)
                if (mButtonUploadOne != null) {
                    val uploadOneParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    // 4 dp on the right only, sized to its content so it sits beside the upload
                    // button.
                    uploadOneParams.setMargins(0, 0, UiUtils.dpToPx(requireContext(), 4f).toInt(), 0)
                    mButtonUploadOne.layoutParams = uploadOneParams
                    mButtonUploadOne.isEnabled = false
                }
                actionButtonsLayout?.addView(groupUploadOneFile)
            }
        }

        actionButtonsLayout?.visibility = View.VISIBLE
    }

    /**
     * Enables or disables the MenuButton set as the send item's action view, not the MenuItem
     * itself; before the menu exists sendMenuItem is null and nothing happens.
     */
    private fun updateSendMenu(enable: Boolean) {
        Log.d("ActionPreviewFragment", "updateSendMenu: enabled=$enable")
        sendMenuItem?.actionView?.isEnabled = enable
    }

    /**
     * Inflates one step row, fills avatar, name, verified badge and status pill, and appends it to
     * layout; type is the order of the first step in actionData.steps, or 1 when that list is null
     * or empty, as it is for the synthetic type 200 step.
     */
    private fun addStepView(
        numberMode: Int,
        stepInfo: StepDraft,
        count: Int,
        layout: ViewGroup?,
        fromOthers: Boolean
    ) {
        val type = if (viewModel.actionData.steps?.isNotEmpty() == true) {
            viewModel.actionData.steps!![0].order
        } else {
            1
        }

        // In mode 1 the layout depends only on fromOthers and the connector line is hidden; in
        // mode 3 a row is active only when its order matches the first step's order and it is not
        // fromOthers.
        val itemLayout: View = if (numberMode == 1) {
            (if (fromOthers) {
                LayoutInflater.from(context).inflate(LayoutRes.step_item_inactive, null, false)
            } else {
                LayoutInflater.from(context)
                    .inflate(LayoutRes.step_item_active, null, false)
            }).also { view ->
                view.findViewById<View>(IdRes.line).visibility = View.GONE
            }
        } else {
            // Example: orders 1,1,2 make the first two rows active and the third inactive.
            if (type == stepInfo.order && !fromOthers) {
                LayoutInflater.from(context)
                    .inflate(LayoutRes.step_item_active, null, false)
            } else {
                LayoutInflater.from(context)
                    .inflate(LayoutRes.step_item_inactive, null, false)
            }
        }

        val count_view = itemLayout.findViewById<TextView>(IdRes.tvStepNum)
        val cover_view = itemLayout.findViewById<MXCoverView>(IdRes.iv_avatar)
        val mActionName = itemLayout.findViewById<TextView>(IdRes.mActionName)
        val mRoleName = itemLayout.findViewById<TextView>(IdRes.mRoleName)
        val dot_view = itemLayout.findViewById<TextView>(IdRes.mCount)
        val status_view = itemLayout.findViewById<ImageView>(IdRes.mStatusVersion)
        val groupStepsView = itemLayout.findViewById<MXGroupStepsProgressView>(IdRes.trans_group_step_progress)
        val verify_view = itemLayout.findViewById<ImageView>(IdRes.ivVerified)

        // The step number is highlighted only on active rows.
        if (type == stepInfo.order && !fromOthers) {
            count_view.setTextColor(MaterialColors.getColor(count_view, ColorRes.colorHighlight))
        }

        // The verified badge appears only when the member is a GroupMembership with isVerified
        // true; any other member type hides it.
        verify_view.visibility =
            if ((stepInfo.member as? GroupMembership)?.isVerified == true) View.VISIBLE else View.GONE
        mActionName.text =
            if (stepInfo.member != null) ActorNameUtils.getDisplayName(stepInfo.member) else getString(
                StringRes.no_assignee
            )

        // Only visibility is set here; the role text comes from the layout or elsewhere.
        mRoleName.visibility = if (stepInfo.member != null && stepInfo.member!!.hasRole()) View.VISIBLE else View.GONE

        // Default pill colours are the status text colour for the drawable and the status
        // background for the text; the branches below may replace them.
        var deadlineDrawableColor = MaterialColors.getColor(requireContext(), ColorRes.textColorStatus, 0)
        var deadlineTextColor = requireContext().resources.getColor(ColorResources.status_background)
        if (numberMode == 1) {
            cover_view.visibility = View.VISIBLE
            CoverImageHelper.bindUser(cover_view, stepInfo.member, false)
            if (fromOthers) {
                val who = getString(StringRes.Not_Started)
                TransactionViews.applyPillStyleWithBackground(
                    dot_view, who, deadlineTextColor, deadlineDrawableColor
                )
            } else {
                // Type 75 uses its own in-progress wording; all other types share the generic one.
                val to: String = if (viewModel.actionData.type == 75) getString(StringRes.in_progress_status_75) else getString(StringRes.in_progress_status)
                TransactionViews.applyPill(dot_view, to, MaterialColors.getColor(dot_view, ColorRes.colorHighlight))
            }

            status_view?.visibility = View.GONE
            groupStepsView.visibility = View.GONE
        } else {
            cover_view.visibility = View.VISIBLE
            count_view?.text = count.toString()
            CoverImageHelper.bindUser(cover_view, stepInfo.member, false)
            status_view?.visibility = View.GONE
            // Mode 3 label: fromOthers gives Not Started, the active order gives the in-progress
            // text in the highlight colour, and any later order gives a pending text chosen by
            // action type 30, 75 or the default.
            var mStateMsg = ""
            if (fromOthers) {
                mStateMsg = getString(StringRes.Not_Started)
            } else {
                if (type == stepInfo.order) {
                    mStateMsg = if (viewModel.actionData.type == 75) getString(StringRes.in_progress_status_75) else getString(StringRes.in_progress_status)
                    deadlineDrawableColor = MaterialColors.getColor(dot_view, ColorRes.colorHighlight)
                    deadlineTextColor = Color.TRANSPARENT

                } else {
                    mStateMsg = if (viewModel.actionData.type == 30) {
                        requireContext().getString(StringRes.mx_Task_State_Pending_Sign)
                    } else if (viewModel.actionData.type == 75) {
                        requireContext().getString(StringRes.mx_Task_State_Pending_Form)
                    } else {
                        requireContext().getString(StringRes.mx_Task_State_Pending)
                    }
                }
            }
            // A transparent text colour is set only for the active step, and it marks that the
            // plain pill should be used instead of the pill with background.
            if (dot_view != null && deadlineTextColor == Color.TRANSPARENT) {
                TransactionViews.applyPill(dot_view, mStateMsg, deadlineDrawableColor)
            } else {
                TransactionViews.applyPillStyleWithBackground(
                    dot_view,
                    mStateMsg,
                    deadlineTextColor,
                    deadlineDrawableColor
                )
            }
        }
        // Rows are appended without clearing the layout, so each call of populateSteps adds
        // another full set.
        layout?.addView(itemLayout)
    }

    /**
     * Fills the header, deadline and texts from actionData, then runs the attachment, step and
     * hint updates; bindViews must have run first because several views here are used with
     * non-null assertions.
     */
    private fun bindStatus() {
        var binderTransaction: BinderTransaction?
        when (viewModel.actionData.type) {
            // Type 30 shows the preview block with its own title and description;
            // updateAttachments also hides attachments for this type.
            30 -> {
                statusTextView?.text = BinderActionUtil.getTypeDisplayName(viewModel.actionData.type, null)
                statusImageView?.setImageResource(
                    BinderActionUtil.getTypeIconRes(
                        viewModel.actionData.type
                    )
                )
                previewLayout?.visibility = View.VISIBLE
                previewTitleTextView?.setText(StringRes.preview_title_30)
                previewDescTextView?.setText(StringRes.preview_description_30)
            }

            // Type 50 also reveals mPreviewTv, whose click handler in bindViews opens the form
            // preview.
            50 -> {
                statusTextView?.setText(StringRes.action_title_50)
                statusImageView?.setImageResource(DrawableResources.ic_action_50)
                previewLayout?.visibility = View.VISIBLE
                previewTitleTextView?.setText(StringRes.preview_title_50)
                previewDescTextView?.setText(StringRes.preview_description_50)
                mPreviewTv.visibility = View.VISIBLE
            }

            78 -> {
                // A type 78 action with an existing transaction, whose subtype is not "Ixrerex",
                // shows that transaction's own name and logo. Otherwise it falls back to the
                // generic name and icon. `statusImageView` must exist in this branch.
                if (viewModel.hasCurrentBinder() && viewModel.currentBinder != null &&
                    (viewModel.currentBinder as BinderTransaction).subType != "Ixrerex"
                ) {
                    statusTextView?.text = BinderActionUtil.getTransactionDisplayName(viewModel.currentBinder!! as BinderTransaction)
                    binderTransaction = viewModel.currentBinder as BinderTransaction
                    ActivityTextFactory.loadLogo(
                        requireContext(),
                        binderTransaction,
                        statusImageView!!,
                        IconKind.ACTION_ICON
                    )
                } else {
                    statusTextView?.text = BinderActionUtil.getTypeDisplayName(
                        viewModel.actionData.type,
                        viewModel.actionData.subType
                    )
                    statusImageView?.setImageResource(
                        BinderActionUtil.getTypeIconRes(
                            viewModel.actionData.type,
                            viewModel.actionData.subType
                        )
                    )
                }
            }

            // Type 200 gets a fixed title and icon without a subtype lookup.
            200 -> {
                statusTextView?.setText(StringRes.action_title_200)
                statusImageView?.setImageResource(DrawableResources.ic_action_200)
                // The link mask is set before the description text is assigned below, because
                // linkify runs when the text is set.
                descriptionTextView?.autoLinkMask = Linkify.WEB_URLS
            }

            else -> {
                statusTextView?.text = BinderActionUtil.getTypeDisplayName(
                    viewModel.actionData.type,
                    viewModel.actionData.subType
                )
                statusImageView?.setImageResource(
                    BinderActionUtil.getTypeIconRes(
                        viewModel.actionData.type,
                        viewModel.actionData.subType
                    )
                )
            }
        }

        // A value of 0 or less means there is no deadline, and the deadline view is hidden.
        val endAt: Long = viewModel.actionData.expirationDate
        deadlineTextView?.visibility = if (endAt > 0) View.VISIBLE else View.GONE
        if (endAt > 0) {
            // With a commit target the deadline is shown as a relative duration in the normal
            // colour, and no overdue check is made.
            if (viewModel.hasCommitTarget()) {
                deadlineTextView?.let {
                    it.setTextColor(MaterialColors.getColor(it, ColorRes.textColorNormal))
                    it.text = requireContext().resources.getString(
                        StringRes.due_with_duration,
                        DateTimeUtils.formatDuration(context, endAt)
                    )
                }
            } else {
                deadlineTextView?.text = DateTimeUtils.formatLastSeen(context, endAt, false)
                // Example: a time earlier today and any time yesterday both get the warning colour
                // through the today and past branches, while tomorrow stays normal.
                if (DateTimeUtils.isToday(endAt)) {
                    deadlineTextView?.let { it.setTextColor(MaterialColors.getColor(it, ColorRes.textColorWarning)) }
                } else if (endAt < System.currentTimeMillis()) {
                    deadlineTextView?.let { it.setTextColor(MaterialColors.getColor(it, ColorRes.textColorWarning)) }
                } else {
                    deadlineTextView?.let { it.setTextColor(MaterialColors.getColor(it, ColorRes.textColorNormal)) }
                }
            }
        }
        titleTextView?.text = viewModel.actionData.title
        descriptionTextView?.text = viewModel.actionData.description
        descriptionTextView?.visibility =
            if (TextUtils.isEmpty(viewModel.actionData.description)) View.GONE else View.VISIBLE

        titleTextView?.text = viewModel.actionData.title
        // Shows or hides the attachment section from the files still waiting to upload.
        updateAttachments(viewModel.pendingFiles)
        populateSteps()
        updateStepGroupHint()
    }

    /**
     * Reads the completion type of the first step group only; when the group list is empty the
     * hint keeps the visibility it has in the layout.
     */
    private fun updateStepGroupHint() {
        val steps = viewModel.actionData.stepGroups

        if (!steps.isEmpty()) {
            // Example: completion type 10 with action type 20 shows the any-one signing hint, and
            // completion type 20 with action type 20 shows the plain signing hint; other action
            // types hide it.
            when (steps[0].completionType) {
                10 -> {
                    stepGroupHintTextView?.visibility = View.VISIBLE
                    when (viewModel.actionData.type) {
                        10 -> {
                            stepGroupHintTextView?.text = getString(StringRes.mx_Task_Step_Status_Forms_AnyOne)
                        }

                        20 -> {
                            stepGroupHintTextView?.text = getString(StringRes.mx_Task_Step_Status_Sign_AnyOne)
                        }

                        79 -> {
                            stepGroupHintTextView?.text = getString(StringRes.mx_Task_Step_Status_E_Sign_AnyOne)
                        }

                        else -> {
                            stepGroupHintTextView?.visibility = View.GONE
                        }
                    }
                }

                20 -> {
                    stepGroupHintTextView?.visibility = View.VISIBLE
                    when (viewModel.actionData.type) {
                        10 -> {
                            stepGroupHintTextView?.text =
                                getString(StringRes.mx_Task_Step_Status_Form)
                        }

                        20 -> {
                            stepGroupHintTextView?.text =
                                getString(StringRes.mx_Task_Step_Status_Sign)
                        }

                        79 -> {
                            stepGroupHintTextView?.text =
                                getString(StringRes.mx_Task_Step_Status_E_Sign)
                        }

                        else -> {
                            stepGroupHintTextView?.visibility = View.GONE
                        }
                    }
                }

                else -> {
                    stepGroupHintTextView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Open so subclasses can change it; attachmentsLayout must already be bound because of the
     * non-null assertions.
     */
    open fun updateAttachments(attachments: List<FileInfo>) {
        // the attachments section is shown only when there are files and the action type is not 30
        if (!attachments.isEmpty() && viewModel.actionData.type != 30) {
            attachmentsLayout!!.visibility = View.VISIBLE
        } else {
            attachmentsLayout!!.visibility = View.GONE
        }
    }

    /**
     * Finds the uploaded file by the clicked file's uuid; a uuid missing from the map gives null,
     * which is passed on unchanged.
     */
    override fun onFileClicked(fileInfo: FileInfo) {
        val binderFileTemp = viewModel.uploadedFilesMap[fileInfo.uuid]
        FileItemViewHolder.Companion.openAttachment(
            requireContext(),
            binderFileTemp
        )
    }

    /**
     * Clears any inherited items, inflates the preview menu and replaces the send item with a
     * MenuButton.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuRes.menu_action_preview, menu)

        sendMenuItem = menu.findItem(IdRes.action_send)
        sendMenuItem?.let {
            val button = MenuButton(requireContext())
            // Label: Add when a step is selected, otherwise Save when editing an existing binder,
            // otherwise Send.
            if (viewModel.selectedStep != null) {
                val okTxt = getString(StringRes.Add)
                button.setText(okTxt)

            } else {
                val okTxt = if (viewModel.hasCurrentBinder()) {
                    getString(StringRes.Save)
                } else {
                    getString(StringRes.Send)
                }
                button.setText(okTxt)
            }

            // The button forwards to onOptionsItemSelected so a tap takes the same commit path as
            // choosing the menu item.
            button.setOnClickListener { onOptionsItemSelected(sendMenuItem!!) }
            it.setActionView(button)
        }

        // Applies the stored enabled flag to the new button each time the menu is rebuilt.
        updateSendMenu(sendEnabled)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Any selection with the send id starts the commit; the result still comes from the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.action_send) {
            viewModel.commit()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Options menu is requested before super, and observers are registered before bindViews and
     * bindStatus fill the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        viewModel.commitStateLiveData.observe(viewLifecycleOwner) {
            when (it) {
                CommitStatus.COMMITTING -> {
                    // While committing, the send button is replaced by a progress view until the
                    // menu is rebuilt.
                    sendMenuItem?.setActionView(LayoutRes.menu_item_progress)
                }

                CommitStatus.COMMITTED -> {
                    // Bus event 213 is posted only when a source object exists; 234 is posted in
                    // every case before the activity finishes.
                    if (viewModel.sourceObject != null) {
                        EventBus.getDefault().post(BusEvent(this, 213))
                    }

                    EventBus.getDefault().post(BusEvent(this, 234))
                    (requireActivity().finish())
                }

                // Invalidating the menu makes onCreateOptionsMenu run again, which restores the
                // button in place of the progress view.
                CommitStatus.FAILED -> {
                    getBaseActivity()?.let {
                        it.invalidateOptionsMenu()
                    }
                }

                else -> {
                    Log.d("ActionPreviewFragment", "onViewCreated: unknown status!")
                }
            }
        }
        // Each upload failure shows the commit error dialog, and its callback finishes the
        // activity.
        viewModel.uploadFailureLiveData.observe(viewLifecycleOwner) {
            showCommitErrorDialog(it, requireContext(), viewModel) {
                requireActivity().finish()
            }
        }
        bindViews(view)
        bindStatus()
    }

    /**
     * Open so subclasses can bind extra views; lookups cast with as throw when the view is
     * missing.
     */
    open fun bindViews(itemView: View) {
        attachmentsLayout = itemView.findViewById<View>(IdRes.attachments_layout) as LinearLayout
        stepGroupHintTextView = itemView.findViewById(IdRes.group_desc_text_view)
        deadlineTextView = itemView.findViewById<View>(IdRes.deadline_text_view) as TextView
        stepListLayout = itemView.findViewById<View>(IdRes.step_list_layout) as LinearLayout
        titleTextView = itemView.findViewById(IdRes.title_text_view)
        descriptionTextView = itemView.findViewById(IdRes.description_text_view)
        progressTextView = itemView.findViewById(IdRes.progress_text_view)
        progressView = itemView.findViewById(IdRes.progress_view)
        actionsLayout = itemView.findViewById(IdRes.ll_actions)
        actionButtonsLayout = itemView.findViewById(IdRes.ll_action_buttons)
        processingView = itemView.findViewById(IdRes.processing_view)

        mPreviewTv = itemView.findViewById(IdRes.tv_preview_form)
        // Works only when the view model is a TransactionViewModel; it previews the current binder
        // when one exists, otherwise the result object, and that object must be non-null.
        mPreviewTv.setOnClickListener {
            (viewModel as? TransactionViewModel)?.let {
                startActivity(
                    FormActivity.newIntent(
                        requireContext(),
                        FormViewType.FORM_PREVIEW,
                        form = (if (it.hasCurrentBinder()) it.currentBinder else it.resultObject)!!
                    )
                )
            }
        }

        statusTextView = itemView.findViewById(IdRes.status_text_view)
        statusImageView = itemView.findViewById(IdRes.status_boxed_image_view)
        previewLayout = itemView.findViewById(IdRes.preview_layout)
        previewTitleTextView = itemView.findViewById(IdRes.tvPreviewTitle)
        previewDescTextView = itemView.findViewById(IdRes.tvPreviewDesc)
        // The adapter gets the view model and this fragment as listener; both trailing flags are
        // passed as false.
        mRvAttachments = itemView.findViewById(IdRes.rv_attachments)
        mRvAttachments.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        mAttachmentsAdapter =
            ActionFileAdapter(requireContext(), viewModel, false, this, false)
        mRvAttachments.setAdapter(mAttachmentsAdapter)
        mCustomLayout = itemView.findViewById(IdRes.custom_layout)

        // Action type 40 shows the meeting request details in the custom layout
        if (viewModel.actionData.type == 40) {
            // The stub is replaced by the meeting preview layout, so the lookups below must come
            // after inflate.
            mCustomLayout.setLayoutResource(LayoutRes.meet_request_preview)
            mCustomLayout.inflate()

            // Shows busy slots read from the schedule view model without allowing a selection; it
            // uses childFragmentManager so any fragments it shows belong to this fragment.
            val calendar = itemView.findViewById<MrDatePickerView>(IdRes.calendar)
            calendar.fragmentManager = childFragmentManager
            calendar.availabilities = (viewModel as ScheduleViewModel).busySlots
            calendar.setSelectable(false)


            val tvPlace = itemView.findViewById<TextView>(IdRes.tvPlace)
            val tvTo = itemView.findViewById<TextView>(IdRes.tvTo)
            val coverHolder = itemView.findViewById<MXCoverView>(IdRes.coverHolder)

            // Example: with a duration of 30, the meeting info string is formatted with that
            // value.
            tvPlace.text =
                getString(StringRes.meet_info_format, (viewModel as ScheduleViewModel).inputData.duration)

            // The plural form and the number shown both use the participant count; example: 3
            // participants choose the plural form with 3.
            val size = (viewModel as ScheduleViewModel).inputData.participantsWithAssignee.size
            tvTo.text = ApplicationDelegate.getQuantityString(
                PluralRes.participant_count,
                size,
                size
            )

            // Values that are not UserProfile become empty profiles, so the avatar strip keeps one
            // entry per participant.
            val participants: List<UserProfile> =
                (viewModel as ScheduleViewModel).inputData.participantsWithAssignee.map { it ->
                    val value = it.value
                    if (value is UserProfile) {
                        value
                    } else {
                        UserProfile()
                    }
                }
            CoverImageHelper.bindUsers(coverHolder, participants)

            // Opens the full participant list and passes the host and assignee ids, which may be
            // null.
            itemView.findViewById<View>(IdRes.rl_to_layout).setOnClickListener {

                startActivity(
                    FenvaRiaParticipantActivity.createIntent(
                        requireContext(),
                        (viewModel as ScheduleViewModel).inputData.participantsWithAssignee.toList(),
                        (viewModel as ScheduleViewModel).inputData.host?.userId,
                        (viewModel as ScheduleViewModel).inputData.assignee?.userId
                    )
                )
            }
        }
    }

    /**
     * Inflated without attaching to container; the fragment manager attaches it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_action_preview, container, false)
    }

    /**
     * Only stores the flag; it reaches the button the next time onCreateOptionsMenu runs.
     */
    fun setSendButtonEnabled(enabled: Boolean) {
        sendEnabled = enabled
    }

    companion object {
        /**
         * Assigns the view model directly on the new instance rather than through arguments, so
         * only instances built here have it set.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return ActionPreviewFragment().also {
                it.viewModel = viewModel
            }
        }
    }
}
