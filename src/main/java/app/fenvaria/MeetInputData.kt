/*
 * Holds the inputs of a meeting request being composed: duration, schedule window, session, and
 * the creator, host, assignee and participant list. participantsWithAssignee builds a fresh list
 * from participants and appends the assignee when that user is not already in it. It then sorts
 * the list with a comparator bound to this instance, so the order follows the host and assignee
 * set at the time of the call. equals, hashCode and toString are written out over all seven
 * constructor properties.
 */
package app.fenvaria

import app.chat.item.ContactInfo
import app.model.UserProfile
import app.meet3.MyProfileInteractorImpl

data class MeetInputData(
    var duration: Int = 0,
    var scheduleWindow: Int = 0,
    var session: CreateFenvaRia.Session? = null,
    var creator: UserProfile? = null,
    var host: UserProfile? = null,
    var assignee: UserProfile? = null,
    var participants: MutableList<ContactInfo<*>>? = null
) {

    companion object {

        /**
         * Compare two ContactInfo
         * 1. the host comes first
         * 2. then the assignee
         * 3. then the current user
         * 4. the rest by displayName, a null displayName goes last
         */
        private fun compareParticipants(meetInput: MeetInputData, c1: ContactInfo<*>, c2: ContactInfo<*>): Int {
            // The signed-in user's id is read on every comparison and decides the third rank.
            val u = MyProfileInteractorImpl.getInstance().config.userId
            // Each rank is checked in both directions. When both entries match the same rank, for
            // example two entries carrying the host's id, the check falls through to the next
            // rule.
            if (c1.userId2 == meetInput.host?.userId && c2.userId2 != meetInput.host?.userId) {
                return -1
            }
            if (c2.userId2 == meetInput.host?.userId && c1.userId2 != meetInput.host?.userId) {
                return 1
            }
            if (c1.userId2 == meetInput.assignee?.userId && c2.userId2 != meetInput.assignee?.userId) {
                return -1
            }
            if (c2.userId2 == meetInput.assignee?.userId && c1.userId2 != meetInput.assignee?.userId) {
                return 1
            }
            if (c1.userId2 == u && c2.userId2 != u) {
                return -1
            }
            if (c2.userId2 == u && c1.userId2 != u) {
                return 1
            }
            val d1 = c1.displayName
            val d2 = c2.displayName
            // Example: names "Bo" and null give -1, so "Bo" sorts before the unnamed entry; two
            // nulls tie at 0.
            return if (d1 == null || d2 == null) {
                // null will be put to last
                if (d1 == null && d2 == null) 0 else if (d1 == null) 1 else -1
            } else {
                // String.compareTo is case-sensitive, so "bob" sorts after "Zed".
                d1.compareTo(d2)
            }
        }
    }

    /**
     * Captures this instance, so each sort reads the host and assignee as they are when the getter
     * runs.
     */
    private val comparator: Comparator<ContactInfo<*>> = Comparator { p1, p2 ->
        compareParticipants(this, p1, p2)
    }

    /**
     * return participants + assignee(when selected)
     */
    val participantsWithAssignee: List<ContactInfo<*>>
        get() {
            // A new list is built on every call, so sorting never reorders the participants list
            // itself.
            val contactInfos: MutableList<ContactInfo<*>> = ArrayList()
            // if participants is not null, copy to new ArrayList
            if (participants != null) {
                contactInfos.addAll(participants!!)
            }
            if (assignee != null) {
                // find any participants is assignee?
                val found = contactInfos.firstOrNull { p -> p.userId2 == assignee?.userId }
                // Matching is by user id only, so an assignee already among the participants is
                // not added a second time.
                if (found == null) {
                    // no assignee in participants list, add one ContactInfo for assignee
                    val info = ContactInfo.ofUser(assignee)
                    contactInfos.add(info)
                }
            }
            contactInfos.sortWith(comparator)
            return contactInfos
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeetInputData) return false
        if (duration != other.duration) return false
        if (scheduleWindow != other.scheduleWindow) return false
        if (session != other.session) return false
        if (creator != other.creator) return false
        if (host != other.host) return false
        if (assignee != other.assignee) return false
        // Lists are compared element by element, following List.equals.
        if (participants != other.participants) return false
        return true
    }

    override fun hashCode(): Int {
        var result = duration
        result = 31 * result + scheduleWindow
        result = 31 * result + (session?.hashCode() ?: 0)
        result = 31 * result + (creator?.hashCode() ?: 0)
        result = 31 * result + (host?.hashCode() ?: 0)
        result = 31 * result + (assignee?.hashCode() ?: 0)
        result = 31 * result + (participants?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MeetInputData(duration=$duration, scheduleWindow=$scheduleWindow, session=$session, creator=$creator, host=$host, assignee=$assignee, participants=$participants)"
    }
}
