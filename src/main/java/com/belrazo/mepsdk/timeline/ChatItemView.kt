/*
 * Renders one chat row of a timeline list. `bind` takes a ChatWrapper and fills in the cover,
 * title, unread count, flow tag, message line, time and an optional selected border, then wires
 * click and long-click to the given listeners. When a search query is passed, the title and the
 * member list shown as the message are highlighted, and members matching the query move to the
 * front. A long-click opens a popup menu whose entries depend on the unread count and a feature
 * flag; its clicks go to the action listener unless the session is read-only. Every lateinit view
 * is looked up in the constructor, so `bind` can be called any time after construction.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.belrazo.binder.ui.widget.BadgeView
import com.belrazo.binder.ui.widget.HighlightBuilder
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import app.timeline.filter.ChatActionListener
import app.timeline.filter.ChatSelectListener
import app.model.GroupMembership
import app.res.ColorRes
import app.res.DrawableResources
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util5.SessionDisplayUtil
import theme.ThemeUtils
import app.util4.ActorNameUtils
import app.util4.BoardMeetUtil
import app.util4.DateTimeUtils
import app.util4.WorkflowUtil
import java.util.Locale

class ChatItemView(
    context: Context,
    attrs: AttributeSet?,
) : ConstraintLayout(context, attrs) {
    /**
     * Only one of coverView and flowCoverView is visible at a time: bind shows flowCoverView for
     * active chats and coverView otherwise.
     */
    private lateinit var coverView: MXCoverView
    private lateinit var flowCoverView: MXCoverView
    private lateinit var extBadgeView: View
    private lateinit var titleView: TextView
    private lateinit var unreadBadgeView: BadgeView
    private lateinit var flowTagView: FlowTagTextView
    private lateinit var messageView: TextView
    private lateinit var timeView: TextView
    private lateinit var contentLayout: View

    private lateinit var textHighLighter: HighlightBuilder

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the layout's children directly to this view, so the
        // findViewById calls below search its own hierarchy.
        LayoutInflater.from(context).inflate(LayoutRes.layout_timeline_chat_item, this)
        coverView = findViewById(IdRes.iv_timeline_chat_cover)
        flowCoverView = findViewById(IdRes.iv_timeline_flow_chat_cover)
        extBadgeView = findViewById(IdRes.iv_timeline_chat_ext_badge)
        titleView = findViewById(IdRes.tv_timeline_chat_title)
        unreadBadgeView = findViewById(IdRes.tv_timeline_chat_unread_badge)
        flowTagView = findViewById(IdRes.tv_timeline_flow_chat_tag)
        messageView = findViewById(IdRes.tv_timeline_chat_msg)
        timeView = findViewById(IdRes.tv_timeline_chat_msg_time)
        contentLayout = findViewById(IdRes.layout_content)
        // One highlighter, configured once here with a transparent background and the theme's
        // colorPrimaryInvert text color, serves both the title and the message.
        textHighLighter = HighlightBuilder().apply {
            setBackgroundColor(Color.TRANSPARENT)
                .setTextColor(ThemeUtils.getColor(context, ColorRes.colorPrimaryInvert, 0))
        }
    }

    private fun setMessageText(chat: ChatWrapper, query: String?) {
        // Without a query, or when the chat has no selected conversations, plain text is shown and
        // nothing is highlighted.
        if (query.isNullOrEmpty() || chat.selectedConversations.isEmpty()) {
            messageView.text = chat.tenantId
        } else {
            val sorted = arrayListOf<GroupMembership>()
            val matches = arrayListOf<GroupMembership>()
            val members = buildList<GroupMembership> {
                addAll(chat.members)
                addAll(chat.teams)
            }
            // Members and teams that match the query go into sorted and the rest into matches, so
            // the joined list below starts with the hits. Within each group, members come before
            // teams in their original order. Example: members A and B plus team C, where only C
            // matches, give "C, A, B".
            members.forEach {
                if (matchesMember(it, query)) {
                    sorted.add(it)
                } else {
                    matches.add(it)
                }
            }
            val text = StringBuilder()
            val conversations = buildList<GroupMembership> {
                addAll(sorted)
                addAll(matches)
            }
            // Names are joined with ", ", for example "Ann, Bob", and the highlighter then marks
            // the query within that whole string.
            conversations.forEachIndexed { index, it ->
                if (index != 0) text.append(", ")
                text.append(ActorNameUtils.getDisplayName(it))
            }
            textHighLighter.highlight(text.toString(), query, true).into(messageView)
        }
    }

    private fun setTitleText(chat: ChatWrapper, query: String?) {
        if (query.isNullOrEmpty()) {
            titleView.text = chat.name
        } else {
            textHighLighter.highlight(chat.name, query).into(titleView)
        }
    }

    /**
     * The menu is built fresh on each long-press, so its items reflect the chat's current unread
     * count and feature flag.
     */
    private fun showChatMenu(chat: ChatWrapper, listener: ChatActionListener) {
        val popup = PopupMenu(context, this)
        // The mark-as-read entry is offered only while something is unread.
        if (chat.unreadCount > 0) {
            popup.menu.add(
                Menu.NONE,
                2023,
                Menu.NONE,
                StringRes.mark_as_read
            )
        }
        if (!FeatureConfig.isMeetFilesBlocked()) {
            popup.menu.add(
                Menu.NONE,
                413,
                Menu.NONE,
                StringRes.open_chat
            )
        }
        // For a read-only binder every click is consumed and nothing reaches the listener.
        // Otherwise item 413 goes to onChatClicked and item 2023 to onChatLongClicked. Every
        // branch returns true, so the click always counts as handled.
        popup.setOnMenuItemClickListener { item ->
            if (BoardMeetUtil.isReadOnlyBinder(chat.session)) {
                true
            } else {
                when (item.itemId) {
                    413 -> {
                        listener.onChatClicked(chat)
                        true
                    }

                    2023 -> {
                        listener.onChatLongClicked(chat)
                        true
                    }

                    else -> true
                }
            }
        }
        // If both entries were left out the menu is empty and no popup appears.
        if (popup.menu.hasVisibleItems()) {
            popup.show()
        }
    }

    /**
     * At most one tag state is shown, checked in priority order: overdue, then due today, then the
     * user's turn. Sessions without a workflow hide the tag.
     */
    private fun setFlowTagView(chat: ChatWrapper) {
        val flow = chat.session.getWorkflow()
        if (flow == null) {
            flowTagView.visibility = View.GONE
            return
        }

        val flowDueDate = WorkflowUtil.getFlowDueDate(flow)
        // A due date of 0 or less means none is set, so both flags stay false. Example: a date
        // earlier today is today but not past, giving the normal state; a date from yesterday is
        // past, giving the secondary state.
        val isDueToday = 0L < flowDueDate && DateTimeUtils.isToday(flowDueDate)
        val isDueByPast =
            0L < flowDueDate && flowDueDate <= System.currentTimeMillis() && !isDueToday

        when {
            isDueByPast -> {
                flowTagView.visibility = View.VISIBLE
                flowTagView.setSecondaryState()
            }

            isDueToday -> {
                flowTagView.visibility = View.VISIBLE
                flowTagView.setNormalState()
            }

            // Reached only with no due date or one later than now on another day; the tag then
            // appears only when a step is the user's turn.
            WorkflowUtil.hasStepYourTurn(flow) -> {
                flowTagView.visibility = View.VISIBLE
                flowTagView.setHighlightState()
            }

            else -> {
                flowTagView.visibility = View.GONE
            }
        }
    }

    /**
     * Each view property bind touches is set on every path, so binding another chat to the same
     * view leaves nothing from the previous one. A non-null query turns on highlighting, and null
     * listeners clear the click and long-click handlers.
     */
    fun bind(
        chat: ChatWrapper,
        query: String? = null,
        selectListener: ChatSelectListener? = null,
        actionListener: ChatActionListener? = null,
        showBorder: Boolean = false,
    ) {
        if (chat.isActive) {
            coverView.visibility = View.GONE
            flowCoverView.visibility = View.VISIBLE
            CoverImageHelper.setBinderCoverBadged(flowCoverView, chat.session)
        } else {
            coverView.visibility = View.VISIBLE
            flowCoverView.visibility = View.GONE
            CoverImageHelper.setBinderCoverDefault(coverView, chat.session)
        }
        extBadgeView.visibility =
            if (SessionDisplayUtil.canEditItem(chat.session)) View.VISIBLE else View.GONE
        setTitleText(chat, query)
        unreadBadgeView.setBadgeCount(chat.unreadCount)
        // A blocked session dims the content and replaces the message with a fixed notice. The
        // time is hidden with INVISIBLE, which keeps its space in the layout, while the flow tag
        // uses GONE.
        if (BoardMeetUtil.isMeetBlocked(chat.session)) {
            contentLayout.alpha = 0.5f
            flowTagView.visibility = View.GONE
            messageView.setText(StringRes.chat_blocked_message)
            timeView.visibility = View.INVISIBLE
        } else {
            contentLayout.alpha = 1f
            setFlowTagView(chat)
            setMessageText(chat, query)
            timeView.visibility = View.VISIBLE
            timeView.text = chat.chatKey
        }
        // Passing null removes any earlier listener, so no old selection callback fires for a row
        // bound without selectListener.
        setOnClickListener(selectListener?.let { View.OnClickListener { selectListener.onChatSelected(chat) } })
        // The handler returns true, so the long press is consumed and no click follows it.
        setOnLongClickListener(actionListener?.let {
            View.OnLongClickListener {
                showChatMenu(chat, actionListener)
                true
            }
        })
        if (showBorder) {
            val border = ContextCompat.getDrawable(
                context,
                DrawableResources.bg_timeline_chat_selected
            ) as GradientDrawable
            // Alpha 31 out of 255 draws the selected border at about 12% opacity.
            border.alpha = 31
            background = border
        } else {
            background = null
        }
    }

    companion object {
        /**
         * The receiver is the needle and the argument is the haystack, so "keyword
         * containsIgnoreCase email" asks whether email contains keyword. Case is ignored on both
         * sides. An empty or null
         * haystack never matches.
         */
        private infix fun CharSequence.containsIgnoreCase(s: CharSequence?): Boolean =
            !s.isNullOrEmpty() && s.contains(this, ignoreCase = true)

        /**
         * Checks the display name first, lowercased on both sides with Locale.ROOT so the result
         * does not depend on the device language; for example, the query "Jo" matches "John Doe".
         * If the name misses, it falls back to email, display email, both phone numbers and both
         * ids.
         */
        private fun matchesMember(member: GroupMembership, text: String): Boolean {
            val name = ActorNameUtils.getDisplayName(member).lowercase(Locale.ROOT)
            val t = text.lowercase(Locale.ROOT)
            if (name.contains(t)) return true

            // Spaces are stripped so a query such as "555 1234" can match a stored number without
            // spaces. Case is ignored when the keyword is compared with each field.
            val keyword = text.replace(" ", "")
            with(member) {
                return keyword containsIgnoreCase email.lowercase(Locale.ROOT) ||
                        keyword containsIgnoreCase displayEmail.lowercase(Locale.ROOT) ||
                        keyword containsIgnoreCase phoneNumber ||
                        keyword containsIgnoreCase displayPhoneNumber ||
                        keyword containsIgnoreCase uniqueId ||
                        keyword containsIgnoreCase displayId
            }
        }
    }
}
