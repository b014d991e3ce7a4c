/*
 * Connects the co-browse provider to the tab screen. It reads the non-hidden tabs, removes tabs on
 * close or select, and quits co-browse while showing progress. EventBus events from the meeting
 * and from co-browse can finish the view or trigger a reload. The view reference is nullable and
 * cleared on detach, so any callback arriving while detached is dropped.
 */
package com.belrazo.binder.ui.meet

import app.model.SessionRoster
import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.ListItem
import com.belrazo.meetsdk.MeetView
import com.belrazo.mxcb.MxItem
import com.belrazo.util.Log

class CoBrowseTabsPresenter(private val provider: MeetView) :
    CoBrowseTabsView {
    private var view: CoBrowseProgressView? = null

    override fun getTabs(): List<MxItem> {
        // Hidden items are never shown; if all items are hidden, the result is an empty list.
        return provider.items.filter { item -> !item.isHidden }
    }

    override fun onTabClose(tab: MxItem) {
        provider.removeItem(tab)
    }

    override fun onTabSelected(tab: MxItem) {
        // Selecting removes the item in the same way as closing it, then closes the screen.
        provider.removeItem(tab)
        view?.finishView()
    }

    /**
     * Progress is hidden on both success and error; this method never finishes the view itself.
     */
    override fun refreshTabs() {
        view?.showProgress()
        MeetManager.getInst().quitCoBrowse(object : Callback<Void?> {
            override fun onCompleted(ret: Void?) {
                view?.hideProgress()
            }

            override fun onError(item: ListItem) {
                // Logs the error item's index and label as the code and message.
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", item.index, item.label)
                view?.hideProgress()
            }
        })
    }

    override fun attachView(view: CoBrowseProgressView) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * The argument is ignored; this only subscribes to the default EventBus until destroy().
     */
    override fun bindModel(data: Void?) {
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun destroy() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(event: MeetEventBus.QuadEvent) {
        when (event.type) {
            // On this event type the view is finished; every other type is ignored.
            529 -> {
                Log.d(TAG, "CoBrowse stopped")
                view?.finishView()
            }
            else -> {
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(value: CoBrowseEvent) {
        when (value.type) {
            1 -> {
                // Type 1 carries a SessionRoster; the screen closes when that roster is not the
                // host.
                val roster = value.value as SessionRoster
                Log.d(TAG, "controller updated: {}", roster.isHost)
                if (!roster.isHost) {
                    view?.finishView()
                }
            }
            2 -> {
                Log.d(TAG, "tabs updated")
                // Type 2 makes the fragment re-read getTabs() and rebind its grid.
                view?.onTabsUpdated()
            }
            else -> {
            }
        }
    }

    companion object {
        private val TAG = CoBrowseTabsPresenter::class.java.simpleName
    }
}
