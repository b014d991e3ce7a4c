package com.belrazo.mepsdk.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import app.chat.item.ContactInfo
import app.model.UserBinder
import app.model.UserProfile
import app.model.docs.OAuthClientTokens
import app.res.IdRes
import app.res.StringRes
import app.sync.SessionManager
import app.ui.base.BaseFragment2
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.google.android.material.appbar.MaterialToolbar
import org.parceler.Parcels

/**
 * Screen that starts a call at once: a toolbar whose button places the call, a topic input
 * prefilled from arg_default_meet_topic (shown when is_show_call_topic is set) and the invitees
 * passed in "invitees". Subclasses turn parts off through the is... flags and place the call
 * their own way in onCallButtonClicked.
 */
open class CallNowFragment : BaseFragment2(), MemberListController.Listener {

    protected lateinit var toolbar: MaterialToolbar
    protected lateinit var topicInput: EditText
    protected lateinit var memberListController: MemberListController
    private lateinit var membersView: LinearLayout
    protected val presenter = Presenter()
    protected val defaultTopic: String
        get() = arguments?.getString("arg_default_meet_topic") ?: ""

    protected val clientToken: OAuthClientTokens.Item?
        get() = arguments?.getParcelable("client_token")

    protected val userBinder: UserBinder?
        get() = arguments?.getParcelable<android.os.Parcelable>("UserBinderVO")
            ?.let { Parcels.unwrap<UserBinderVO>(it)?.toUserBinder() }

    open val isTopicHidden: Boolean
        get() = arguments?.getBoolean("is_show_call_topic") != true

    open val isRecordEnabled: Boolean
        get() = true

    open val isSessionLimitEnabled: Boolean
        get() = true

    open val isMemberListVisible: Boolean
        get() = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        toolbar = MaterialToolbar(context)
        toolbar.menu.add(Menu.NONE, IdRes.menu_item_btn, 0, StringRes.start)
            .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
        root.addView(toolbar)
        topicInput = EditText(context)
        topicInput.hint = defaultTopic
        root.addView(topicInput)
        membersView = LinearLayout(context)
        membersView.orientation = LinearLayout.VERTICAL
        root.addView(membersView)
        memberListController = MemberListController(context, 0, false, this)
        memberListController.setContainer(membersView)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setNavigationOnClickListener { requireActivity().finish() }
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == IdRes.menu_item_btn) {
                onCallButtonClicked()
                true
            } else false
        }
        topicInput.setText(defaultTopic)
        topicInput.visibility = if (isTopicHidden) View.GONE else View.VISIBLE
        val invitees = arguments?.getParcelable<android.os.Parcelable>("invitees")
            ?.let { Parcels.unwrap<List<UserObjectVO>>(it) }
        memberListController.setMembers(invitees?.map { ContactInfo<UserProfile>(it.toUserObject()) }, true)
        memberListController.setCheckable(false)
        membersView.visibility = if (isMemberListVisible) View.VISIBLE else View.GONE
        updateMemberCount()
    }

    /** Starts the live meet with this screen's arguments, the topic as entered, and closes. */
    open fun onCallButtonClicked() {
        val bundle = Bundle(arguments ?: Bundle())
        val topic = topicInput.text.toString()
        bundle.putString("arg_default_meet_topic", if (topic.isEmpty()) defaultTopic else topic)
        Navigator.startLiveMeetKindZero(requireContext(), bundle, 0)
        requireActivity().finish()
    }

    /** Shows the number of members to call in the toolbar. */
    open fun updateMemberCount() {
        toolbar.subtitle = memberListController.members.size.toString()
    }

    override fun onInviteClick(v: View?) {
    }

    override fun onMemberRemoved(contact: ContactInfo<*>?) {
        updateMemberCount()
    }

    /** Finds the chat to send the call's invitation to. */
    class Presenter {
        /** True when the call has exactly one member, whose one-to-one chat then holds the call. */
        fun onMemberRemoved(members: List<ContactInfo<*>>): Boolean = members.size == 1

        /** The relation chat whose other side is the given user, if any. */
        fun findBinder(user: UserProfile?): UserBinder? =
            user?.let { SessionManager.getInstance().syncManager.findBinderByUserId(it.userId) }
    }

    companion object {
        const val TAG = "CallNowFragment"
    }
}
