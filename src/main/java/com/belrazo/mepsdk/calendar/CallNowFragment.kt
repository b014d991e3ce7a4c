/*
 * The fragment reads its default topic and invitees from the arguments in onCreate and binds the
 * invitees to a MeetRosterPresenter. onViewCreated then sets up the toolbar call item, the topic
 * field, the record row and a MemberListController over the invitees layout, and finally attaches
 * itself to the presenter. The presenter calls back through RosterView for members, loading,
 * navigation and errors, while the controller reports invite taps and removals through its
 * Listener. Contacts from the picker are merged into the controller and also passed to the
 * presenter. The call button reads the topic field, the switch and the controller, so it needs the
 * view to exist.
 */
package com.belrazo.mepsdk.calendar

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import android.content.Intent
import androidx.appcompat.widget.SwitchCompat
import app.calendar.EntitySelectView
import app.calendar.MeetRosterPresenter
import app.calendar.RosterView
import app.chat.item.ContactInfo
import app.core.UserItem
import app.model.UserBinder
import app.model.UserProfile
import app.model.docs.OAuthClientTokens
import app.repository.Fetcher
import app.res.IdRes
import app.res.MenuRes
import app.res.StringRes
import app.result.contract.ContactPickerContract
import app.ui.base.BaseViewFragment
import app.util4.UserCapUtil
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.util.Log
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.pestdaily.R
import org.parceler.Parcels
import java.util.Locale

/**
 * Starts a meet right away with the invitees passed in "invitees": an optional topic, the
 * recording switch, the invitee list and a call button in the toolbar. The call button hands
 * topic and invitees to the roster presenter; subclasses may start the call another way and turn
 * the optional parts off.
 */
open class CallNowFragment : BaseViewFragment(), RosterView, MemberListController.Listener {
    companion object {
        const val TAG = "CallNowFragment"
    }

    /**
     * Set in onViewCreated, like the two below. Reading any of them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var toolbar: MaterialToolbar
    protected lateinit var topicInput: EditText
    protected lateinit var memberListController: MemberListController
    /**
     * Created in onCreate, so it outlives each view: onDestroyView only detaches it and onDestroy
     * destroys it.
     */
    protected lateinit var presenter: EntitySelectView
    /**
     * It is empty when the key is missing. It serves both as the topic field's hint and as the
     * topic used when the field is left empty.
     */
    protected var defaultTopic: String = ""
    /**
     * Nullable so that a layout without these ids leaves them null; every use goes through a safe
     * call.
     */
    private var recordSwitch: SwitchCompat? = null
    private var memberLimitText: TextView? = null

    /**
     * Registered as a property initializer so that registration happens before the fragment
     * starts, which the result API requires; results go to onInviteContactsResult.
     */
    private val inviteContactsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ContactPickerContract()) { result -> onInviteContactsResult(result) }

    /**
     * Read from the arguments on each access; null when there are no arguments or no
     * "client_token" entry.
     */
    protected val clientToken: OAuthClientTokens.Item?
        get() = arguments?.getParcelable("client_token")

    /** The binder the call is made from, when the caller passed one as "UserBinderVO". */
    protected val userBinder: UserBinder?
        get() {
            // A missing entry gives null. A present entry is unwrapped and cast, so it must hold a
            // UserBinderVO or the cast throws.
            val wrapped = arguments?.getParcelable<Parcelable>("UserBinderVO") ?: return null
            return (Parcels.unwrap<Any>(wrapped) as UserBinderVO).toUserBinder()
        }

    /**
     * The topic shows only when "is_show_call_topic" is true. Missing arguments give null, which
     * is not true, so the topic is hidden then too.
     */
    open val isTopicHidden: Boolean
        get() = arguments?.getBoolean("is_show_call_topic", false) != true

    /**
     * Subclasses that return false hide the record row and make onCallButtonClicked send persist
     * false whatever the switch shows.
     */
    open val isRecordEnabled: Boolean
        get() = true

    /** Whether the invite picker enforces the session user limit. */
    open val isSessionLimitEnabled: Boolean
        get() = true

    /**
     * Returning false only hides the layout; the controller still holds the members and they are
     * still sent with the call.
     */
    open val isMemberListVisible: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultTopic = arguments?.getString("arg_default_meet_topic") ?: ""
        // Null when there is no "invitees" entry, and the presenter receives that null as is.
        val invitees: List<EntityVO>? =
            arguments?.getParcelable<Parcelable>("invitees")?.let { Parcels.unwrap<List<EntityVO>>(it) }
        presenter = MeetRosterPresenter()
        presenter.bindModel(invitees)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_call_now, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(IdRes.toolbar)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        // The shared action-button menu is reused, with its one item retitled to the call string
        // and forced visible.
        toolbar.inflateMenu(MenuRes.menu_action_button)
        val callItem = toolbar.menu.findItem(IdRes.menu_item_btn)
        callItem.setTitle(StringRes.call)
        callItem.isVisible = true
        // Only the call item is consumed; any other item returns false and stays unhandled here.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == IdRes.menu_item_btn) {
                onCallButtonClicked()
                true
            } else {
                false
            }
        }

        topicInput = view.findViewById(IdRes.meet_name_input)
        // The default shows as a hint, not as text, so an untouched field reads empty and
        // onCallButtonClicked substitutes the default.
        topicInput.hint = defaultTopic
        topicInput.visibility = if (isTopicHidden) View.GONE else View.VISIBLE

        recordSwitch = view.findViewById(IdRes.auto_record_switch)
        // The row and the switch share one visibility, so a disabled record option shows neither.
        val recordVisibility = if (isRecordEnabled) View.VISIBLE else View.GONE
        view.findViewById<View>(IdRes.auto_record_layout).visibility = recordVisibility
        recordSwitch?.visibility = recordVisibility

        memberLimitText = view.findViewById(IdRes.member_limit_text)
        val inviteesLayout = view.findViewById<ViewGroup>(IdRes.invitees_layout)
        inviteesLayout.visibility = if (isMemberListVisible) View.VISIBLE else View.GONE
        // A new controller for each view. Its list starts empty and fills through setMembers and
        // the invite picker.
        memberListController = MemberListController(requireContext(), 3, false, this)
        // setContainer draws right away, so only the invite row appears until members arrive.
        memberListController.setContainer(inviteesLayout)

        // Attaching hands the presenter's members to setMembers.
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated, so a recreated view attaches to the same
        // presenter.
        presenter.detachView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    /** Starts the meet titled with the topic (or the default topic) and invites the members. */
    open fun onCallButtonClicked() {
        var topic = topicInput.text.toString()
        // isEmpty does not trim. An empty field falls back to defaultTopic, but a field holding
        // only spaces is sent as typed.
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic
        }
        UiUtils.hideKeyboardForView(activity, topicInput)
        val options = Fetcher.RequestOptions()
        // True only when recording is enabled and the switch exists and is checked. For example, a
        // layout without the switch gives false.
        options.persist = isRecordEnabled && recordSwitch?.isChecked == true
        Log.d(TAG, "onCallButtonClicked: topic={}, persist={}", topic, options.persist)
        // getMembers returns a copy, so the presenter gets the list as it stood at the click.
        presenter.sendInvitation(topic, userBinder, options, memberListController.members)
    }

    /** Shows the over-limit note when the invitees and the current user exceed the session limit. */
    open fun updateMemberCount() {
        // The +1 counts the current user. For example, 4 invitees with a limit of 4 gives 5/4 and
        // shows the note.
        val count = memberListController.members.size + 1
        val limit = UserCapUtil.getSessionUsersMax()
        // A limit of 0 or less counts as no limit and always hides the note.
        if (isSessionLimitEnabled && limit > 0 && count > limit) {
            memberLimitText?.text = String.format(Locale.getDefault(), "%s (%d/%d)",
                getString(StringRes.session_users_over_limit), count, limit)
            memberLimitText?.visibility = View.VISIBLE
        } else {
            memberLimitText?.visibility = View.GONE
        }
    }

    override fun onInviteClick(v: View) {
        val intent = InviteActivity.buildIntent(requireActivity(), memberListController.members, true, false, 7)
        // The limit flag goes to the picker as an extra, so a subclass that turns the limit off
        // passes false.
        intent.putExtra("session_users_limitation_enabled", isSessionLimitEnabled)
        inviteContactsLauncher.launch(intent)
    }

    private fun onInviteContactsResult(result: ActivityResult) {
        // A cancelled picker or a result without data changes nothing, not even the count note.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val contacts = result.data!!.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            if (contacts != null) {
                // The controller skips contacts it already lists, but the presenter is handed the
                // whole returned list.
                memberListController.addContacts(contacts)
                presenter.showEntities(contacts)
            }
            // Runs even when the "contacts" extra is missing, refreshing the note for the current
            // list.
            updateMemberCount()
        }
    }

    override fun onMemberRemoved(contact: ContactInfo<*>) {
        // The controller has already dropped the member and redrawn before calling this, so the
        // count includes the removal.
        updateMemberCount()
    }

    override fun setMembers(list: List<ContactInfo<*>>) {
        // Replaces the whole list and marks it editable, so rows can be tapped to remove and the
        // invite row is shown.
        memberListController.setMembers(list, true)
        presenter.showEntities(list)
        updateMemberCount()
    }

    override fun refreshMembers(list: List<ContactInfo<*>>) {
        memberListController.refresh()
    }

    override fun showLoading() {
        showProgress()
    }

    override fun hideLoading() {
        hideProgress()
    }

    override fun onInvitesSent() {
        Navigator.navigateToLiveMeet(requireContext(), null)
    }

    override fun onMeetStarted(userProfile: UserProfile) {
        val bundle = Bundle()
        bundle.putParcelable("call_peer_user", UserItem(userProfile))
        Navigator.navigateToAudioCall(requireContext(), null, bundle)
    }

    override fun closeRoster() {
        // Does nothing when the fragment is detached, because activity is null then.
        activity?.finish()
    }

    override fun showSessionFullError() {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(StringRes.alert_message)
            .setPositiveButton(StringRes.button_ok, null)
            .show()
    }
}
