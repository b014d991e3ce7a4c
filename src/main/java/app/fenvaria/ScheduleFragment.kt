/*
 * Builds the screen for setting up a scheduled meeting request: participants, duration, how many
 * days to search, security mode and session switches, all stored in the view model's inputData.
 * Any edit that affects availability calls viewModel.queryFenvaRiaTimeSlots(). The view model's
 * loadState then drives the result banner and whether the Next action is enabled. The view model
 * must be assigned through create() before the view is built, because onViewCreated reads it at
 * once. Next asks the view model to build the request and stacks ActionPreviewFragment, which
 * works on the same view model.
 */
package app.fenvaria

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.ContactInfo
import app.kit.ApplicationDelegate
import app.meet.ui.OptionAdapter
import app.meet.ui.SecuritySettingsFragment
import app.meet3.MyProfileInteractorImpl
import app.model.UserProfile
import app.res.ColorResources
import app.res.DrawableResources
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.PluralRes
import app.res.StringRes
import res.StyleRes
import app.sync.SessionManager
import app.ui.base.BaseViewFragment
import app.util4.ActorNameUtils
import app.util4.PhoneFormatter
import app.util4.SnackbarUtils
import app.util4.UserCapUtil
import app.util5.SessionDisplayUtil
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.result.contract.ContactPickerContract
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import theme.ThemeUtils
import kotlin.math.min
import com.belrazo.binder.ui.meetingrequest.FenvaRiaViewModel as ScheduleViewModel

/**
 * Acts as its own click listener, but onClick only reacts to the security row; the other rows get
 * lambdas in onViewCreated.
 */
class ScheduleFragment : BaseViewFragment(), View.OnClickListener {

    /**
     * Must be set before onViewCreated, which create() does; being lateinit, reading it earlier
     * throws. It is shared with ActionPreviewFragment, which onViewCreated points back at this
     * instance after recreation.
     */
    lateinit var viewModel: ScheduleViewModel

    private lateinit var inviteText: TextView
    private lateinit var securityText: TextView
    private lateinit var recordSwitch: MaterialSwitch
    private lateinit var hostVideoSwitch: MaterialSwitch
    private lateinit var participantAdapter: ParticipantAdapter
    private lateinit var participantRecycler: RecyclerView
    private lateinit var securityLayout: View
    private lateinit var participantVideoSwitch: MaterialSwitch
    /**
     * Nullable because they are found in onViewCreated; updateDurationText,
     * updateScheduleWindowText and the dialogs force-unwrap them, so call those only once the view
     * exists.
     */
    private var durationText: TextView? = null
    private var scheduleWindowText: TextView? = null
    /**
     * Created on the first picker opening and then reused, so its selectedIndex keeps the last
     * choice across later dialogs.
     */
    private var durationPicker: OptionAdapter? = null
    /**
     * Minute values in adapter row order, so the adapter's selectedIndex indexes straight back
     * into this list; for example, a stored duration of 45 preselects index 2.
     */
    private val durationOptions: List<Int> = listOf(15, 30, 45, 60, 90, 120)

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started; the picked contacts arrive under the "contacts" extra.
     */
    private val inviteLauncher =
        registerForActivityResult(
            ContactPickerContract()
        ) { result: ActivityResult ->
            Log.d("AbsSchedulerFragment", "mInviteContactsLauncher result={}", result)
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val data = result.data
                val contacts =
                    data!!.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                if (contacts != null) {
                    viewModel.removeDuplicateContacts(contacts)
                    viewModel.inputData.participants?.addAll(contacts)
                    viewModel.updateUserInfos(contacts)
                    participantAdapter.notifyDataSetChanged()
                    // A new availability query runs when any picked contact is an app user, or
                    // when the list including the assignee now has exactly two entries; for
                    // example, adding one guest to three entries gives four and no query.
                    val anyUser = contacts.any { it.value is UserProfile }
                    val participantCount =
                        viewModel.inputData.participantsWithAssignee.size
                    if (anyUser || participantCount == 2) {
                        viewModel.queryFenvaRiaTimeSlots()
                    }
                }
                // Runs on any OK result, even without a contacts list, so the count label and
                // invite enabling always match the current total.
                updateInviteState()
            }
        }

    /**
     * Uses the system display metrics, not the fragment's context; for example, 8dp at density 2.0
     * gives 16px.
     */
    fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

    /**
     * Disables invite once the total, counting the assignee, reaches the cap. The cap is the
     * server user maximum limited to 10, and a maximum of 0 falls back to 10. For example, a
     * maximum of 25 gives 10, and a maximum of 6 disables invite at 6 entries.
     */
    private fun updateInviteState() {
        val total = viewModel.inputData.participantsWithAssignee.size
        var maxUsers = UserCapUtil.getSessionUsersMax().toInt()
        if (maxUsers != 0) {
            maxUsers = min(10, maxUsers)
        } else {
            maxUsers = 10
        }

        inviteText.isEnabled = total < maxUsers
        participantCountText.text = ApplicationDelegate.getQuantityString2(
            PluralRes.participant_count,
            total,
            total
        )
    }

    // Security types: 1 = none, 2 = waiting room, 3 = password, 4 = private
    private fun applySecurityType(securityType: Int) {
        // Does nothing when there is no session. Types 2 to 4 leave exactly one flag true and type
        // 1 clears all three; any other value leaves the flags as they were.
        viewModel.inputData.session?.let { session ->
            when (securityType) {
                4 -> {
                    session.isPrivate = true
                    session.passwordProtected = false
                    session.enableWaitingRoom = false
                }
                3 -> {
                    session.isPrivate = false
                    session.passwordProtected = true
                    session.enableWaitingRoom = false
                }
                2 -> {
                    session.isPrivate = false
                    session.passwordProtected = false
                    session.enableWaitingRoom = true
                }
                1 -> {
                    session.isPrivate = false
                    session.passwordProtected = false
                    session.enableWaitingRoom = false
                }
            }
        }
    }

    /**
     * The dialog view is inflated afresh each time, but the one OptionAdapter is reused. Its
     * listener is reassigned on every opening so that it dismisses the dialog now showing, not an
     * earlier one.
     */
    private fun showDurationPicker() {
        val dialogView = requireActivity().layoutInflater.inflate(
            LayoutRes.dialog_duration_picker,
            null
        )
        val options = durationOptions.map { getString(StringRes.duration_minutes_option, it) }
        val recycler = dialogView.findViewById<RecyclerView>(IdRes.recycler_view)
        recycler.layoutManager = LinearLayoutManager(getHostContext())
        recycler.setPadding(
            0,
            dpToPx(8f).toInt(),
            0,
            dpToPx(8f).toInt()
        )
        // The option labels and first selection are set only when the adapter is created. A
        // duration not in the list makes indexOf return -1, which falls back to index 1, the
        // 30-minute row.
        if (durationPicker == null) {
            durationPicker = OptionAdapter().apply {
                this.options = options
                this.selectedIndex = durationOptions.indexOf(viewModel.inputData.duration)
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 1
                }
            }
        }
        val dialog = MaterialAlertDialogBuilder(requireContext()).setView(dialogView).show()
        durationPicker!!.setOnOptionSelectedListener {
            dialog.dismiss()
            val duration = durationOptions[durationPicker!!.selectedIndex]
            // Only a real change updates the label and re-queries availability; picking the
            // current row again just closes the dialog.
            if (viewModel.inputData.duration != duration) {
                viewModel.inputData.duration = duration
                updateDurationText()
                viewModel.queryFenvaRiaTimeSlots()
            }
        }
        recycler.adapter = durationPicker
    }

    /**
     * dialog is declared before it is built so the text watcher can reach the Confirm button;
     * until show() returns it is null, and the safe calls skip the button toggling.
     */
    private fun showScheduleWindowDialog() {
        var dialog: AlertDialog? = null
        val dialogView = requireActivity().layoutInflater.inflate(LayoutRes.dialog_schedule_window, null)
        val editText = dialogView.findViewById<TextInputEditText>(IdRes.text_input_edit_text)
        editText.setText(viewModel.inputData.scheduleWindow.toString())
        // The watcher is added after the initial setText, so filling in the stored value does not
        // run it.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(seq: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val empty = editable == null || editable.isEmpty()
                var positive: Button?
                if (!empty) {
                    // Out-of-range input is clamped by rewriting the text, which runs this watcher
                    // again with the clamped value, and the cursor is moved to the end. For
                    // example, typing 120 becomes 90 and typing 0 becomes 1.
                    val value = editable.toString().toInt()
                    // Keep the value within 1..90 days
                    if (value > 90) {
                        editText.setText(90.toString())
                        editText.setSelection(editText.text.toString().length)
                    } else if (value <= 0) {
                        editText.setText(1.toString())
                        editText.setSelection(editText.text.toString().length)
                    }
                    positive = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                    positive?.isEnabled = true
                } else {
                    positive = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                    positive?.isEnabled = false
                }
            }
        })

        dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.schedule_window_title)
            .setView(dialogView)
            .setPositiveButton(getString(StringRes.confirm)) { _, _ ->
                val text = editText.text.toString()
                if (text.isNotEmpty()) {
                    val days = text.toInt()
                    // Only a changed day count updates the label and reruns the slot query.
                    if (viewModel.inputData.scheduleWindow != days) {
                        viewModel.inputData.scheduleWindow = days
                        scheduleWindowText!!.text = getString(
                            StringRes.schedule_window_days, viewModel.inputData.scheduleWindow
                        )
                        viewModel.queryFenvaRiaTimeSlots()
                    }
                }
                // Keyboard hiding is posted with a 500 ms delay on the screen's label view, so it
                // runs after the click handler has returned.
                scheduleWindowText!!.postDelayed({
                    UiUtils.hideKeyboardForView(getHostContext(), editText)
                }, 500L)
            }
            .show()
    }

    /**
     * Hides the keyboard and clears focus, lets the view model assemble the request from
     * inputData, then adds the preview with add rather than replace, so this fragment's view stays
     * underneath. The tag is the one onViewCreated looks up, and the back stack entry lets Back
     * return here.
     */
    private fun openPreview() {
        UiUtils.hideKeyboard(requireActivity())
        contentView.clearFocus()
        viewModel.buildFenvaRia()
        parentFragmentManager.beginTransaction()
            .add(IdRes.fragment_container, ActionPreviewFragment.newInstance(viewModel), "action_preview_fragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Set in onCreateOptionsMenu; until then it is null, and updateNextButton changes nothing.
     */
    private var nextMenuItem: MenuItem? = null

    /**
     * Reads rows straight from participantsWithAssignee on each bind and keeps no copy, so callers
     * must call notifyDataSetChanged after changing the list, the host or the assignee.
     */
    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(LayoutRes.item_schedule_participant, parent, false)
            return ParticipantViewHolder(view)
        }

        /**
         * Sets the subtitle, the long-press menu and the flag that blocks Remove according to the
         * row's role. App users get their name and presence avatar, while email and phone contacts
         * get a generic Guest title with the email or formatted phone as subtitle.
         */
        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val info = viewModel.inputData.participantsWithAssignee[position]
            val value = info.value
            holder.subtitleText.visibility = View.VISIBLE
            var showLongPress = true
            val isHostOrAssignee: Boolean
            if (value is UserProfile) {
                holder.titleText.text = ActorNameUtils.getNameOrEmpty(value)
                holder.externalIndicator.visibility =
                    if (SessionDisplayUtil.isOwnedByOtherHost(value)) View.VISIBLE else View.GONE
                // Presence is drawn on the avatar only when presence is enabled, the ShowOooOnly
                // flag is off and the user is not a member.
                val presenceEnabled = FeatureConfig.isUserPresenceEnabled()
                val showOooOnly = FeatureConfig.isShowOooOnly()
                CoverImageHelper.setMemberCover(
                    holder.avatarView,
                    value,
                    presenceEnabled && !showOooOnly && !value.isMember
                )

                // The host gets no long-press menu; the assignee cannot be removed
                val isHostOrHost = value.userId == viewModel.inputData.host?.userId
                // Binding assumes inputData.assignee is set, since it is force-unwrapped here and
                // below.
                val assigneeUserId2 = viewModel.inputData.assignee!!.userId
                // isHostOrHost is true for the host's row; together with an assignee match it
                // means one person holds both roles, so both labels are shown.
                if (isHostOrHost && value.userId == assigneeUserId2) {
                    holder.subtitleText.text = String.format(
                        "%s | %s",
                        getString(StringRes.host), getString(StringRes.assignee)
                    )
                    isHostOrAssignee = false
                    showLongPress = false
                } else {
                    if (value.userId == viewModel.inputData.host?.userId) {
                        holder.subtitleText.text = getString(StringRes.host)
                        isHostOrAssignee = false
                        showLongPress = false
                    } else if (viewModel.inputData.assignee!!.userId == value.userId) {
                        holder.subtitleText.text = getString(StringRes.assignee)
                        isHostOrAssignee = true
                    } else {
                        holder.subtitleText.text = SessionDisplayUtil.resolveFallbackName(value)
                        isHostOrAssignee = false
                    }
                }

                // A deactivated user's label replaces any role subtitle set above, and the row is
                // dimmed to half opacity; otherwise alpha is reset because holders are recycled.
                if (value.isDisabled) {
                    holder.subtitleText.text = getString(StringRes.deactivated)
                    holder.itemRoot.alpha = 0.5f
                } else {
                    holder.itemRoot.alpha = 1f
                }
            } else {
                if (value is GoogleContact) {
                    CoverImageHelper.setUriCover(holder.avatarView, null)
                    holder.subtitleText.text = value.email
                    holder.titleText.text = getString(StringRes.Guest)
                    holder.externalIndicator.visibility = View.GONE
                } else if (value is LocalContact) {
                    CoverImageHelper.setUriCover(holder.avatarView, null)
                    holder.subtitleText.text = PhoneFormatter.formatContactPhone(info)
                    holder.titleText.text = getString(StringRes.Guest)
                    holder.externalIndicator.visibility = View.GONE
                }
                // Non-user rows are never treated as host or assignee, so their menu always offers
                // Remove.
                isHostOrAssignee = false
                holder.itemRoot.alpha = 1f
            }

            // The listener is cleared explicitly because a recycled holder may still carry one
            // from an earlier row.
            if (showLongPress) {
                bindLongClick(holder.layoutRoot, position, isHostOrAssignee)
            } else {
                holder.layoutRoot.setOnLongClickListener(null)
            }
        }

        override fun getItemCount(): Int = viewModel.inputData.participantsWithAssignee.size

        /**
         * Captures the row's contact at bind time. Menu ids are 1 for make host (active users
         * only), 2 for view profile (users only) and 3 for remove (not for the assignee). With no
         * items, no popup is shown, but the long press is still consumed by returning true.
         */
        private fun bindLongClick(itemView: View, position: Int, isHostOrAssignee: Boolean) {
            val info = viewModel.inputData.participantsWithAssignee[position]
            val profile = info.value
            itemView.setOnLongClickListener { view ->
                val popup = PopupMenu(requireContext(), itemView)
                if (profile is UserProfile) {
                    if (!profile.isDisabled) {
                        popup.menu.add(0, 1, 1, StringRes.make_host)
                    }
                    popup.menu.add(0, 2, 1, StringRes.view_profile)
                }
                if (!isHostOrAssignee) {
                    popup.menu.add(0, 3, 1, StringRes.remove_from_list)
                }
                if (popup.menu.size() > 0) {
                    popup.setOnMenuItemClickListener { menuItem ->
                        val itemId = menuItem.itemId
                        // A restricted user must confirm through showAddParticipantDialog;
                        // otherwise the host changes at once. The user is appended only if no
                        // entry has a matching userId2, so making an existing participant host
                        // adds no second row.
                        if (itemId == 1) {
                            val userProfile = profile as UserProfile
                            if (userProfile.isRestricted) {
                                showAddParticipantDialog(userProfile)
                            } else {
                                viewModel.inputData.host = userProfile
                                viewModel.inputData.participants?.let { participants ->
                                    val alreadyAdded = participants.any {
                                        it.userId2 == userProfile.userId
                                    }
                                    if (!alreadyAdded) {
                                        participants.add(ContactInfo.ofUser(userProfile))
                                    }
                                }
                                participantAdapter.notifyDataSetChanged()
                                refreshNextButton()
                                showToast()
                            }
                        } else if (itemId == 2) {
                            val userProfile = profile as UserProfile
                            // Users with an empty id are skipped, and no profile screen opens.
                            if (userProfile.userId.isNotEmpty()) {
                                startActivity(
                                    ProfileDetailsActivity.newIntentWithChatFlags(
                                        requireContext(), userProfile, true, true
                                    )
                                )
                            }
                        } else if (itemId == 3) {
                            showRemoveParticipantDialog(info)
                        }
                        true
                    }
                    popup.show()
                }
                true
            }
        }
    }

    /**
     * itemRoot is the whole item and carries the dimming alpha; layoutRoot is the inner view that
     * takes long presses.
     */
    inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: View = itemView
        val itemRoot: View = itemView
        val layoutRoot: View = itemView.findViewById(IdRes.layout_root)
        val titleText: TextView = itemView.findViewById(IdRes.tv_title)
        val subtitleText: TextView = itemView.findViewById(IdRes.tv_subtitle)
        val externalIndicator: ImageView = itemView.findViewById(IdRes.external_indicator)
        val avatarView: MXCoverView = itemView.findViewById(IdRes.user_avatar)
    }

    /**
     * Removes from participants, not from participantsWithAssignee. Only removing an app user
     * re-queries slots; removing a guest leaves the last result showing.
     */
    private fun showRemoveParticipantDialog(info: ContactInfo<*>) {
        val value = info.value
        var isNonUser = false
        var name = ""
        if (value is UserProfile) {
            name = ActorNameUtils.getNameOrEmpty(value)
        } else {
            isNonUser = true
            name = getString(StringRes.Guest)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(StringRes.remove_participant_message, name))
            .setPositiveButton(StringRes.remove) { _, _ ->
                viewModel.inputData.participants?.remove(info)
                participantAdapter.notifyDataSetChanged()
                updateInviteState()
                if (!isNonUser) {
                    viewModel.queryFenvaRiaTimeSlots()
                }
            }
            .setNegativeButton(StringRes.cancel, null)
            .show()
    }

    /**
     * Maps a status code to the banner: 401 shows the checking spinner, 402 success with a slot
     * count, 403 no slots, and 404 hides it; other codes change nothing. Counts above 99 show as
     * "99+", so 150 gives 99+ and 42 gives 42.
     */
    private fun showResult(status: Int, availableCount: Int = 0) {
        when (status) {
            401 -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.VISIBLE
                resultIcon.visibility = View.GONE
                resultText.text = getString(StringRes.checking_availability)
                resultText.setTextColor(ThemeUtils.getColor(resultText, StyleRes.checking_text_color))
                resultLayout.setBackgroundColor(ThemeUtils.getColor(resultLayout, StyleRes.checking_background_color))
            }

            402 -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.GONE
                resultIcon.visibility = View.VISIBLE
                resultIcon.setImageResource(DrawableResources.ic_result_success)
                val countText = if (availableCount > 99) "99+" else availableCount.toString()
                resultText.text = getString(StringRes.available_time_slots, countText)
                resultText.setTextColor(ThemeUtils.getColor(resultText, StyleRes.result_text_color))
                resultLayout.setBackgroundColor(resources.getColor(ColorResources.result_success_background))
            }

            403 -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.GONE
                resultIcon.visibility = View.VISIBLE
                resultIcon.setImageResource(DrawableResources.ic_result_failed)
                resultText.text = getString(StringRes.no_available_time_slots)
                resultText.setTextColor(ThemeUtils.getColor(resultText, StyleRes.result_text_color))
                resultLayout.setBackgroundColor(resources.getColor(ColorResources.result_failed_background))
            }

            404 -> {
                resultLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Found in onViewCreated after the loadState observer is registered; this works because
     * LiveData delivers to a new observer only once the view lifecycle is STARTED, after
     * onViewCreated has returned.
     */
    private lateinit var resultIcon: ImageView
    private lateinit var resultText: TextView
    private lateinit var resultLayout: View
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var participantCountText: TextView

    /**
     * With no host, Next is always disabled, whatever the argument.
     */
    private fun updateNextButton(enabled: Boolean) {
        val actionView = nextMenuItem?.actionView
        if (viewModel.inputData.host == null) {
            actionView?.isEnabled = false
        } else {
            actionView?.isEnabled = enabled
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // After recreation a preview may already be stacked; pointing it at this view model keeps
        // both screens on the same data.
        val previewFragment =
            parentFragmentManager.findFragmentByTag("action_preview_fragment") as? ActionPreviewFragment
        previewFragment?.viewModel = viewModel

        // Runs before any inputData read below, so the fields and switches are seeded from the
        // initialized data.
        viewModel.initFenvaRiaData()
        viewModel.loadState.observe(viewLifecycleOwner) { status ->
            when (status) {
                QueryStatus.QUERYING -> {
                    updateNextButton(false)
                    showResult(401)
                }

                // Sums the slots of every entry in busySlots, treating null as 0, and passes the
                // total to the banner. Success enables Next as long as a host is set.
                QueryStatus.SUCCESS -> {
                    updateNextButton(true)
                    var slotCount = 0
                    viewModel.busySlots?.forEach { match ->
                        slotCount += match.slots.size
                    }
                    showResult(402, slotCount)
                }

                QueryStatus.FAILED -> {
                    updateNextButton(false)
                    showResult(403)
                }

                QueryStatus.HIDE -> {
                    updateNextButton(false)
                    showResult(404)
                }
            }
        }

        resultIcon = view.findViewById(IdRes.iv_result)
        resultText = view.findViewById(IdRes.tv_result)
        resultLayout = view.findViewById(IdRes.layout_check_result)
        progressIndicator = view.findViewById(IdRes.progressBar_action)
        participantCountText = view.findViewById(IdRes.tv_participant_count)
        val listDescription = view.findViewById<TextView>(IdRes.tv_participant_limit)

        // Same cap rule as updateInviteState: at most 10, and 0 means 10.
        val maxParticipants = UserCapUtil.getSessionUsersMax().toInt().let {
            if (it != 0) min(it, 10) else 10
        }
        listDescription.text = getString(StringRes.participant_limit, maxParticipants)

        durationText = view.findViewById(IdRes.tv_duration)
        scheduleWindowText = view.findViewById(IdRes.tv_days)
        scheduleWindowText!!.text = getString(
            StringRes.schedule_window_days, viewModel.inputData.scheduleWindow
        )

        view.findViewById<View>(IdRes.layout_duration)
            .setOnClickListener { showDurationPicker() }
        view.findViewById<View>(IdRes.layout_days)
            .setOnClickListener { showScheduleWindowDialog() }

        securityLayout = view.findViewById(IdRes.layout_security)
        securityLayout.setOnClickListener(this)
        securityText = view.findViewById(IdRes.tv_security_type)
        hostVideoSwitch = view.findViewById(IdRes.switch_host_video_on)
        recordSwitch = view.findViewById(IdRes.switch_auto_record)
        participantVideoSwitch = view.findViewById(IdRes.switch_participant_video_on)
        hostMuteSwitch = view.findViewById(IdRes.switch_host_mute_participant_on)

        val recordLayout = view.findViewById<View>(IdRes.layout_auto_record)
        // Rows for features that are off are hidden here, and the matching session flags are
        // forced off further down.
        recordLayout.visibility =
            if (viewModel.isRecordingEnabled) View.VISIBLE else View.GONE
        view.findViewById<View>(IdRes.layout_host_video).visibility =
            if (SessionManager.getInstance().messageManager.isMeetEnabled) View.VISIBLE else View.GONE
        view.findViewById<View>(IdRes.layout_participant_video).visibility =
            if (SessionManager.getInstance().messageManager.isMeetEnabled) View.VISIBLE else View.GONE

        inviteText = view.findViewById(IdRes.tv_invite)
        inviteText.setOnClickListener {
            // The picker gets the current list, including the assignee, so it can show who is
            // already invited; the extras turn on the user limit and say the list contains the
            // current user.
            val intent = InviteActivity.buildIntent(
                getHostContext(),
                viewModel.inputData.participantsWithAssignee,
                true,
                SessionManager.getInstance().messageCache.orgConfig.isPrivateMeetEnabled,
                24
            ).apply {
                putExtra("session_users_limitation_enabled", true)
                putExtra("arg_contains_myself", true)
                putExtra(
                    "contact_type",
                    if (MyProfileInteractorImpl.getInstance().config.isGoogleContactsEnabled) 2 else 3
                )
            }
            inviteLauncher.launch(intent)
        }

        participantRecycler = view.findViewById(IdRes.recyclerview_participant)
        participantRecycler.layoutManager = FixedLinearLayoutManager(requireContext())
        participantAdapter = ParticipantAdapter()
        participantRecycler.adapter = participantAdapter
        // Each emission refreshes the count, the invite enabling and the list.
        viewModel.progress.observe(viewLifecycleOwner) {
            updateInviteState()
            participantAdapter.notifyDataSetChanged()
        }

        // The banner starts in the checking state until loadState reports otherwise.
        showResult(401)
        updateInviteState()
        updateSecurityText()
        updateDurationText()
        updateScheduleWindowText()

        // Normalizes the session before seeding the switches. Required recording is checked after
        // the recording-disabled check, so if both hold, autoRecording ends up true, and the
        // switch is locked.
        viewModel.inputData.session?.let { session ->
            if (!viewModel.isRecordingEnabled) {
                session.autoRecording = false
            }
            if (!SessionManager.getInstance().messageManager.isMeetEnabled) {
                session.hostVideoOn = false
                session.participantVideoOn = false
            }
            if (viewModel.isRecordingRequired) {
                session.autoRecording = true
            }
            // Comparing with true maps a null flag to unchecked.
            recordSwitch.isChecked = session.autoRecording == true
            recordSwitch.isEnabled = !viewModel.isRecordingRequired
            hostVideoSwitch.isChecked = session.hostVideoOn == true
            participantVideoSwitch.isChecked = session.participantVideoOn == true
            hostMuteSwitch.isChecked = session.muteUponEntry == true
        }

        // Listeners are attached after the checked states are seeded, so seeding does not write
        // back into the session through them.
        recordSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.inputData.session?.let {
                it.autoRecording = isChecked
            }
        }
        hostVideoSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.inputData.session?.let {
                it.hostVideoOn = isChecked
            }
        }
        participantVideoSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.inputData.session?.let {
                it.participantVideoOn = isChecked
            }
        }
        hostMuteSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.inputData.session?.let {
                it.muteUponEntry = isChecked
            }
        }
    }

    /**
     * Stores the root as contentView, which openPreview and showToast use.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(LayoutRes.fragment_schedule, container, false).also {
        contentView = it
    }

    /**
     * The chosen type comes back under "arg_security_type"; it is applied to the session flags and
     * the row label is refreshed.
     */
    private val securityLauncher =
        registerForActivityResult(
            ContactPickerContract()
        ) { result: ActivityResult ->
            Log.d("AbsSchedulerFragment", "mSecurityLauncher result={}", result)
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val extras = result.data!!.getExtras()
                val securityType = extras!!.getInt("arg_security_type")
                applySecurityType(securityType)
                updateSecurityText()
            }
        }

    private lateinit var hostMuteSwitch: MaterialSwitch

    /**
     * Org settings come first: private meetings, then password, force their type onto the session
     * whatever the user chose. Only otherwise is the label read from the session flags; with no
     * session the label is left as it was.
     */
    private fun updateSecurityText() {
        val settings = SessionManager.getInstance().messageCache.orgConfig
        if (settings.isPrivateMeetEnabled) {
            securityText.setText(resources.getString(StringRes.security_private))
            applySecurityType(4)
        } else if (settings.isMeetPasswordEnabled) {
            securityText.setText(resources.getString(StringRes.security_password))
            applySecurityType(3)
        } else {
            val session = viewModel.inputData.session
            if (session != null) {
                if (session.enableWaitingRoom == true) {
                    securityText.setText(StringRes.security_waiting_room)
                } else if (session.passwordProtected == true) {
                    securityText.setText(StringRes.security_password)
                } else if (session.isPrivate == true) {
                    securityText.setText(StringRes.security_private)
                } else {
                    securityText.setText(resources.getString(StringRes.security_none))
                }
            }
        }
    }

    /**
     * Confirmation path for making a restricted user host. It cannot be cancelled, so a button
     * must be pressed. Confirm does the same host change and one-time list insertion as the direct
     * menu path.
     */
    fun showAddParticipantDialog(user: UserProfile) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.change_host_title)
            .setCancelable(false)
            .setMessage(StringRes.change_host_message)
            .setNegativeButton(getString(StringRes.change_host_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(getString(StringRes.change_host_confirm)) { dialog, _ ->
                viewModel.inputData.host = user
                val participants = viewModel.inputData.participants
                participants?.let { list ->
                    val alreadyAdded = list.any { it.userId2 == user.userId }
                    if (!alreadyAdded) {
                        list.add(ContactInfo.ofUser(user))
                    }
                }
                participantAdapter.notifyDataSetChanged()
                // The enabling rule is reapplied because the host just changed.
                refreshNextButton()
                showToast()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Derives the current type from the session flags in the order private, password, waiting
     * room, so the settings screen opens on the active mode; with no session it opens on type 1.
     * The result returns through securityLauncher.
     */
    override fun onClick(v: View) {
        if (v.id == IdRes.layout_security) {
            val args = Bundle()
            var securityType = 1
            viewModel.inputData.session?.let { session ->
                if (session.isPrivate == true) {
                    securityType = 4
                } else if (session.passwordProtected == true) {
                    securityType = 3
                } else if (session.enableWaitingRoom == true) {
                    securityType = 2
                }
            }
            args.putInt("arg_security_type", securityType)
            args.putBoolean("has_popped_up_waiting_room_recommended", false)
            args.putBoolean("is_recurrent_meeting", false)
            UiUtils.launchStackActivity(
                requireContext(),
                securityLauncher,
                MXStackActivity::class.java,
                SecuritySettingsFragment::class.java.name,
                args
            )
        }
    }

    /**
     * The menu is cleared so Next is its only item. A MenuButton action view lets updateNextButton
     * enable or disable the button itself. Setting contentDescription on a menu item needs API 26,
     * hence the version check.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val menuItem = menu.add(2023, 316, 0, StringRes.Next)
        if (Build.VERSION.SDK_INT >= 26) {
            menuItem.contentDescription = getString(StringRes.next_description)
        }
        menuItem.setShowAsAction(2)
        val menuButton = MenuButton(requireContext())
        menuButton.setText(getString(StringRes.Next))
        menuButton.setOnClickListener { proceedToPreview() }
        menuItem.setActionView(menuButton)
        nextMenuItem = menuItem
        refreshNextButton()
    }

    /**
     * Next needs at least one availability entry and more than one list entry, counting the
     * assignee; updateNextButton still forces it off without a host. For example, the assignee
     * alone gives a total of 1, so Next stays disabled.
     */
    private fun refreshNextButton() {
        val total = viewModel.inputData.participantsWithAssignee.size
        val availabilities = viewModel.busySlots
        updateNextButton(
            availabilities != null && availabilities.isNotEmpty() && total > 1
        )
    }

    private fun proceedToPreview() {
        openPreview()
    }

    private fun updateDurationText() {
        durationText!!.text = getString(
            StringRes.duration_minutes, viewModel.inputData.duration
        )
    }

    private fun updateScheduleWindowText() {
        scheduleWindowText!!.text = getString(
            StringRes.schedule_window_days, viewModel.inputData.scheduleWindow
        )
    }

    /**
     * Shows the host-changed message as a snackbar at the bottom of contentView.
     */
    fun showToast() {
        SnackbarUtils.showStringResAtBottom(contentView, StringRes.host_changed, -1)
    }

    companion object {
        private val TAG: String = ScheduleFragment::class.java.simpleName

        /**
         * The way to build this fragment: it attaches the view model before any lifecycle callback
         * reads it.
         */
        fun create(vm: ScheduleViewModel): ScheduleFragment {
            return ScheduleFragment().apply {
                viewModel = vm
            }
        }

        fun getTag(): String = TAG
    }
}
