/*
 * Keeps a time-sorted cache of chat wrappers built from user binders and relays binder changes to
 * chat listeners. The first addListener subscribes an internal binder listener through the
 * subclass's subscribe. For each added, loaded or updated binder, takeChatFor removes the old
 * wrapper, and a new wrapper is inserted only if shouldDisplay allows it. The new wrappers are
 * then forwarded to every listener. Removing the last listener, or detaching the current owner,
 * unsubscribes and clears both the listeners and the cache.
 */
package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.model.UserBinder
import app.res.FeatureConfig
import app.sync.PagedChangeListener
import java.util.TreeSet

abstract class ChatListManager {
    companion object {
        /**
         * Sorts newest first: descending lastUpdateTime, then board createdTime, then session
         * updatedTime. For example, o1 at 200 and o2 at 100 gives 100.compareTo(200) < 0, so o1
         * comes first.
         */
        @JvmField
        val chatOrder = Comparator { o1: ChatWrapper, o2: ChatWrapper -> compareChats(o1, o2) }

        private fun compareChats(o1: ChatWrapper, o2: ChatWrapper): Int {
            var ans = o2.lastUpdateTime.compareTo(o1.lastUpdateTime)
            if (ans == 0) {
                ans = o2.session.board.createdTime.compareTo(o1.session.board.createdTime)
            }
            if (ans == 0) {
                ans = o2.session.updatedTime.compareTo(o1.session.updatedTime)
            }
            // Never report two chats as equal, so the sorted set keeps both
            if (ans == 0) {
                ans = -1
            }
            return ans
        }

        /**
         * When FeatureConfig.isInactiveRelationChatHidden() is true, inactive binders are not
         * wrapped; otherwise every binder is shown.
         */
        private fun shouldDisplay(userBinder: UserBinder): Boolean {
            return if (FeatureConfig.isInactiveRelationChatHidden()) {
                !userBinder.isInactive
            } else {
                true
            }
        }
    }

    /**
     * The set is ordered by time, not by binder, so finding a binder's wrapper needs the linear
     * scan in takeChatFor.
     */
    private val sortedChats = TreeSet(chatOrder)

    abstract fun subscribe(listener: PagedChangeListener<UserBinder>)
    abstract fun unsubscribe(listener: PagedChangeListener<UserBinder>)

    /**
     * One owner at a time, compared with ==.
     */
    private var owner: Any? = null

    private val userBinderListener = object : PagedChangeListener<UserBinder> {
        override fun onItemsAdded(userBinders: Collection<UserBinder>) {
            val list = ArrayList<ChatWrapper>(userBinders.size)
            for (userBinder in userBinders) {
                // The stale wrapper is removed even if the new one is hidden, so a binder that
                // became inactive drops out of the cache.
                takeChatFor(userBinder)
                if (shouldDisplay(userBinder)) {
                    val chatWrapper = ChatWrapper.from(userBinder, true)
                    sortedChats.add(chatWrapper)
                    list.add(chatWrapper)
                }
            }
            // Added events are sent only when something is shown, while loaded and updated events
            // are sent even with an empty list.
            if (list.isNotEmpty()) {
                // Iterating a copy lets a listener add or remove listeners during its callback
                // without changing the set being looped over.
                for (listener in listeners.toList()) {
                    listener.onItemsAdded(list)
                }
            }
        }

        override fun onItemsLoaded(userBinders: Collection<UserBinder>) {
            val list = ArrayList<ChatWrapper>(userBinders.size)
            userBinders.forEachIndexed { index, userBinder ->
                takeChatFor(userBinder)
                if (shouldDisplay(userBinder)) {
                    val chat = ChatWrapper.from(userBinder, (index < 128))
                    sortedChats.add(chat)
                    list.add(chat)
                }
            }
            for (listener in listeners.toList()) {
                listener.onItemsLoaded(list)
            }
        }

        override fun onItemsUpdated(userBinders: Collection<UserBinder>) {
            val list = ArrayList<ChatWrapper>(userBinders.size)
            for (userBinder in userBinders) {
                // As in onItemsAdded, the old wrapper for the binder goes first, so the sorted set
                // holds one wrapper per binder.
                takeChatFor(userBinder)
                if (shouldDisplay(userBinder)) {
                    val chatWrapper = ChatWrapper.from(userBinder, true)
                    sortedChats.add(chatWrapper)
                    list.add(chatWrapper)
                }
            }
            for (listener in listeners.toList()) {
                listener.onItemsUpdated(list)
            }
        }

        override fun onItemsRemoved(userBinders: Collection<UserBinder>) {
            val list = ArrayList<ChatWrapper>(userBinders.size)
            for (userBinder in userBinders) {
                // A removal forwards the cached wrapper if present, or else a fresh one with
                // false, so listeners get one entry per binder.
                val chatWrapper = takeChatFor(userBinder)
                if (chatWrapper != null) {
                    list.add(chatWrapper)
                } else {
                    list.add(ChatWrapper.from(userBinder, false))
                }
            }
            for (listener in listeners.toList()) {
                listener.onItemsRemoved(list)
            }
        }
    }

    private val listeners = ArraySet<PagedChangeListener<ChatWrapper>>()

    /**
     * Calls from any owner other than the current one are ignored.
     */
    fun detachOwner(owner: Any) {
        if (this.owner == owner) {
            unsubscribe(userBinderListener)
            listeners.clear()
            sortedChats.clear()
            this.owner = null
        }
    }

    /**
     * Attaching a different owner first tears down the previous one's subscription, listeners and
     * cache. Attaching the same owner again does nothing, and attaching never subscribes.
     */
    fun attachOwner(owner: Any) {
        if (this.owner != owner) {
            if (this.owner != null) {
                detachOwner(this.owner!!)
            }
            this.owner = owner
        }
    }

    /**
     * A duplicate add is ignored because ArraySet.add returns false. The first listener starts the
     * binder subscription, and later ones immediately get onItemsLoaded with a snapshot of the
     * cache.
     */
    fun addListener(listener: PagedChangeListener<ChatWrapper>) {
        val hadListeners = hasListeners()
        if (listeners.add(listener)) {
            if (hadListeners) {
                listener.onItemsLoaded(getChatList())
            } else {
                subscribe(userBinderListener)
            }
        }
    }

    /**
     * Once no listeners remain, even after removing an unknown listener, the binder subscription
     * stops and the cache is cleared.
     */
    fun removeListener(listener: PagedChangeListener<ChatWrapper>) {
        listeners.remove(listener)
        if (!hasListeners()) {
            unsubscribe(userBinderListener)
            listeners.clear()
            sortedChats.clear()
        }
    }

    /**
     * Removes and returns the first cached wrapper whose matches accepts the binder, or returns
     * null when none does.
     */
    private fun takeChatFor(userBinder: UserBinder): ChatWrapper? {
        val iterator = sortedChats.iterator()
        while (iterator.hasNext()) {
            val chat = iterator.next()
            if (chat.matches(userBinder)) {
                iterator.remove()
                return chat
            }
        }
        return null
    }

    /**
     * Returns a copy in chatOrder order, so changes to it leave the cache untouched.
     */
    fun getChatList(): ArrayList<ChatWrapper> {
        return ArrayList<ChatWrapper>(sortedChats)
    }

    private fun hasListeners(): Boolean {
        return listeners.isNotEmpty()
    }
}
