/*
 * Adapts a co-browse provider to the MeetView contract, relaying provider callbacks to one
 * attached MeetListener and posting some as CoBrowseEvent on the default EventBus. Roster data
 * comes from MeetManager, filtered to joined rosters and sorted, and the current page is found by
 * matching the provider title against display names. Calls are meant to run in order: bindModel
 * registers on MeetEventBus, attachView starts provider callbacks, detachView stops them and
 * destroy unregisters. A participant event can push control back to the meeting presenter through
 * the currentPage setter.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.MeetView as CoBrowseProvider
import com.belrazo.meetsdk.ListItem
import app.model.SessionRoster
import app.util4.ActorNameUtils

class DefaultMeetPresenter(private val mProvider: CoBrowseProvider) : MeetView {

    /**
     * Read once at construction and returned by every getView call, so the same view is reused
     * across fragment view recreation.
     */
    private val contentView: View = mProvider.view

    /**
     * Null between detachView and the next attachView; callbacks use null-checked calls, so events
     * arriving then are dropped.
     */
    private var listener: MeetListener? = null

    private val providerListener = object : CoBrowseProvider.MeetViewListener {
        // Ignores rosterId and re-resolves the current roster from the provider title, then posts
        // it and notifies the listener with notify true.
        override fun onTitleChanged(rosterId: String) {
            val current = currentPage
            org.greenrobot.eventbus.EventBus.getDefault().post(CoBrowseEvent(1, current))
            listener?.onPageUpdated(current, true)
        }

        override fun onReady() {
            org.greenrobot.eventbus.EventBus.getDefault().post(CoBrowseEvent(2, null))
        }

        override fun onPageChanged(page: Int) {
            listener?.onPageSelected(page)
        }

        override fun onClosed() {
            listener?.onDataRefresh()
        }
    }

    /**
     * Read once when the presenter is built; later changes in MeetManager are not seen.
     */
    override val isActive: Boolean = MeetManager.getInstance().isPresenter

    override fun bindModel(model: Void?) {
        MeetEventBus.register(this)
    }

    override fun destroy() {
        // Passing null clears the provider's listener.
        mProvider.addListener(null)
        MeetEventBus.unregister(this)
    }

    override fun attachView(view: MeetListener) {
        listener = view
        // The listener is set before the provider listener is added, so callbacks fired right away
        // already reach it.
        mProvider.addListener(providerListener)

        listener?.onPageUpdated(currentPage, false)
        // The value getPageCount reports is forwarded as the page to select; on failure nothing is
        // selected.
        mProvider.getPageCount(object : Callback<Int> {
            override fun onSuccess(result: Int?) {
                val value = result as Number
                listener?.onPageSelected(value.toInt())
            }

            override fun onFailure(error: ListItem) {}
        })
    }

    override fun detachView() {
        mProvider.addListener(null)
        listener = null
    }

    override fun getView(): View {
        return contentView
    }

    override val pages: List<SessionRoster>
        get() {
            // Builds a new list on each read: only JOINED rosters, sorted by rosterComparator.
            val rosters = MeetManager.getInstance().rosters
            val accepted = rosters.filter { (it as SessionRoster).inviteResponse == SessionRoster.InviteResponse.JOINED
            }.map { it as SessionRoster }.toMutableList()

            accepted.sortWith(rosterComparator)
            return accepted
        }

    // Falls back to the meeting presenter when no joined roster matches the provider.
    override var currentPage: SessionRoster
        get() {
            // The first joined roster whose display name equals the provider title wins.
            val title = mProvider.title
            val rosters = pages
            for (roster in rosters) {
                if (title == roster.displayName) {
                    return roster
                }
            }
            return MeetManager.getInstance().presenterRoster
        }
        set(roster) {
            // Setting only sends the display name to the provider; the getter keeps reading the
            // provider's title.
            mProvider.sendText(roster.displayName, null)
        }

    // Orders by the three role flags in turn, then by full name.
    private val rosterComparator: Comparator<SessionRoster> = Comparator { first, second ->
        when {
            first.isHost && !second.isHost -> {
                -1
            }
            !first.isHost && second.isHost -> {
                1
            }
            first.isHost2 && !second.isHost2 -> {
                -1
            }
            !first.isHost2 && second.isHost2 -> {
                1
            }
            first.isPresenter && !second.isPresenter -> {
                -1
            }
            !first.isPresenter && second.isPresenter -> {
                1
            }
            else -> {
                // Example: two rosters with no role flags compare with String.compareTo, which is
                // case-sensitive, so "Zoe" sorts before "adam".
                val firstName = ActorNameUtils.getFallbackName(first)
                val secondName = ActorNameUtils.getFallbackName(second)
                firstName.compareTo(secondName)
            }
        }
    }

    override fun setSelectedIndex(index: Int) {
        // Index 0 is what the fragment sends to turn a control off.
        mProvider.gotoPage(index, null)
    }

    // Hands control back to the presenter when the event concerns the current controller.
    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(event: MeetEventBus.ParticipantEvent) {
        // Only type 1027 events are handled, and only when the participant's display name equals
        // the provider title.
        if (1027 == event.type) {
            val participant = event.roster
            if (participant?.displayName == mProvider.title) {
                val manager = MeetManager.getInstance()
                val presenterRoster = manager.presenterRoster
                // Assigning currentPage sends the presenter's display name to the provider.
                currentPage = presenterRoster
            }
        }
    }
}
